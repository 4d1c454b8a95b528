package norterex;

/**
 * The pull request a review-tree item belongs to.
 */
public final class ReviewSource {

    private final PullRequestRecord review;

    public ReviewSource(PullRequestRecord review) {
        this.review = review;
    }

    public PullRequestRecord getReview() {
        return review;
    }
}
