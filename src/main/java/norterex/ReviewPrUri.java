package norterex;

/**
 * The review id of a pull request.
 */
final class ReviewPrUri {

    private ReviewPrUri() {
    }

    static RefPair of(PullRequestRecord record) {
        return PullRequestRecord.toPair(record);
    }
}
