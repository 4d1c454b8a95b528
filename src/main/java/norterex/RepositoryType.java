/*
 * Row types of the repositories list; label gives each one's display word, with DEFAULT shown as
 * "Repository".
 */
package norterex;

public enum RepositoryType {
    DEFAULT, DISABLED, MISSING, UNREADABLE;

    public static String label(RepositoryType type) {
        switch (type) {
            case DISABLED: return "Disabled";
            case MISSING: return "Missing";
            case UNREADABLE: return "Unreadable";
            default: return "Repository";
        }
    }
}
