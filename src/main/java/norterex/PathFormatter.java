/*
 * Abbreviates paths inside the user's home directory to begin with "~".
 */
package norterex;

/** Shows paths with the home directory as "~". */
final class PathFormatter {
    private static final PathFormatter INSTANCE = new PathFormatter();
    private final String home = System.getProperty("user.home");

    static PathFormatter getInstance() {
        return INSTANCE;
    }

    String format(String path) {
        // Requiring the separator keeps "/home/ab" unchanged when home is "/home/a", while
        // "/home/a/x" becomes "~/x".
        return path.equals(home) || path.startsWith(home + java.io.File.separator) ? "~" + path.substring(home.length()) : path;
    }
}
