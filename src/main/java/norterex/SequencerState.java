/*
 * Lists NONE and the rebasing, merging and cherry-picking states.
 */
package norterex;

public enum SequencerState {
    NONE, REBASING, MERGING, CHERRY_PICKING
}
