package norterex;

/** How a {@link CommitWalker} follows parents. */
public enum WalkMode {
    FULL
}
