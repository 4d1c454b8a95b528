package norterex;

/** Asks whether a git-flow operation goes on with a branch. */
public interface BranchConfirmation {
    /** Null cancels, FALSE skips the branch, TRUE proceeds. */
    Boolean confirm(Branch b);
}
