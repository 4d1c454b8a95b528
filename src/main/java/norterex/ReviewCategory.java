package norterex;

/**
 * A named category of the review tree.
 */
public final class ReviewCategory {

    private final String name;

    private ReviewCategory(String name) {
        this.name = name;
    }

    /**
     * The uri and the root flag name the category to extensions; no reader uses them.
     */
    public static ReviewCategory create(String name, String uri, boolean root) {
        return new ReviewCategory(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
