package norterex;

/**
 * Receives the user a user dialog has read from its fields.
 */
public interface UserSink {
    void accept(ReviewUser user);
}
