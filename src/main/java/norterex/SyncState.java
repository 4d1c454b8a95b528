/*
 * An enum of three states: clean, modified or conflicted.
 */
package norterex;

public enum SyncState {
    CLEAN, MODIFIED, CONFLICTED
}
