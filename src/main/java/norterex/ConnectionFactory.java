/*
 * Reopens a connection's repository up to attempts times, pausing 100 ms after each failed open.
 * If the thread is interrupted, the interrupt flag is restored and retrying stops. When every
 * attempt fails, or attempts is zero or less, it returns a placeholder whose isOk is false.
 */
package norterex;

import java.io.IOException;

/** Reopens the repository of a connection, retrying a few times. */
public final class ConnectionFactory {
    public Connection create(Connection c, int attempts) {
        for (int i = 0; i < attempts; i++) {
            try {
                return Connection.open(c.getLocation());
            } catch (IOException e) {
                try {
                    // The pause also follows the last failed attempt, before the placeholder is
                    // returned.
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return Connection.placeholder(c.getLocation());
    }
}
