package norterex;

/**
 * The remote configuration passed along to the integration dialog; no caller reads a member.
 */
public final class ActionList {
}
