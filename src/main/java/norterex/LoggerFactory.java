/*
 * Creates a new wrapper on each call, over the java.util.logging logger of that name.
 */
package norterex;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
