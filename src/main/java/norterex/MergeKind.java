package norterex;

/** How a pull request is integrated. */
public enum MergeKind {
    MERGE, REBASE
}
