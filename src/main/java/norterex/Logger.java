/*
 * Maps debug, info, warn and error onto the java.util.logging levels FINE, INFO, WARNING and
 * SEVERE of a logger looked up by name. Each level has a plain variant and a variant that takes a
 * Throwable.
 */
package norterex;

import java.util.logging.Level;

/**
 * A named log channel over java.util.logging.
 */
public final class Logger {

    private final java.util.logging.Logger log;

    /**
     * Instances come from LoggerFactory. java.util.logging returns the same underlying logger for
     * the same name.
     */
    Logger(String name) {
        log = java.util.logging.Logger.getLogger(name);
    }

    /**
     * Lets callers skip building a debug message when FINE is not loggable.
     */
    public boolean isDebugEnabled() {
        return log.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        log.log(Level.FINE, message);
    }

    public void debug(String message, Throwable t) {
        log.log(Level.FINE, message, t);
    }

    public void info(String message) {
        log.log(Level.INFO, message);
    }

    public void info(String message, Throwable t) {
        log.log(Level.INFO, message, t);
    }

    public void warn(String message) {
        log.log(Level.WARNING, message);
    }

    public void warn(String message, Throwable t) {
        log.log(Level.WARNING, message, t);
    }

    public void error(String message) {
        log.log(Level.SEVERE, message);
    }

    public void error(String message, Throwable t) {
        log.log(Level.SEVERE, message, t);
    }
}
