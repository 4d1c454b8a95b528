package norterex;

/**
 * The view of a {@link ReviewProvider} that actions ask whether a review session exists.
 */
public final class ReviewController {

    private final ReviewProvider provider;

    public ReviewController(ReviewProvider provider) {
        this.provider = provider;
    }

    public boolean hasSession() {
        return provider.isAvailable();
    }
}
