/*
 * Closed set of review votes: the private constructor limits instances to NEUTRAL, APPROVED and
 * REJECTED, whose names PullRequestCommentParser writes and looks up.
 */
package norterex;

public class ReviewState extends NamedConstant {
    public static final ReviewState NEUTRAL = new ReviewState("neutral");
    public static final ReviewState APPROVED = new ReviewState("approved");
    public static final ReviewState REJECTED = new ReviewState("rejected");

    private ReviewState(String kind) {
        super(kind);
    }
}
