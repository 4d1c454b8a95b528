package norterex;

/**
 * Per-job data slot of the task hooks; no caller reads a member.
 */
public final class ResponseMeta {
}
