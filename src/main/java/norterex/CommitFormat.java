/*
 * Shortens commit ids for display to at most seven leading characters.
 */
package norterex;

/** Short forms of commit ids. */
public final class CommitFormat {
    private CommitFormat() {
    }

    public static String format(String id) {
        // Math.min keeps short input in range: "abc" is returned whole, while a 40-character id
        // gives its first seven characters.
        return id.substring(0, Math.min(7, id.length()));
    }

    public static String format(Commit c) {
        return format(c.getId());
    }
}
