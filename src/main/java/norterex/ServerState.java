/*
 * The states repositories.background.state can name, upper-cased.
 */
package norterex;

public enum ServerState {
    RUNNING, PAUSED, STOPPED, DISABLED
}
