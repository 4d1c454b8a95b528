/*
 * Wraps a list of users so that every next call first posts a progress message to the request
 * options, such as "Adding users (2/5)".
 */
package norterex;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates users in order and reports the progress before each one.
 */
public final class UserIterable implements Iterable<ReviewUser> {
    private final List users;
    private final RequestOptions options;

    public UserIterable(List users, RequestOptions options) {
        this.users = users;
        this.options = options;
    }

    @Override
    public Iterator<ReviewUser> iterator() {
        Iterator<ReviewUser> iterator = ((List<ReviewUser>) users).iterator();
        return new Iterator<ReviewUser>() {
            private int index;

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public ReviewUser next() {
                // The pre-increment makes the count start at one: with three users, the first call
                // reports "(1/3)" and the last "(3/3)".
                options.setMessage("Adding users (" + ++index + "/" + users.size() + ")");
                return iterator.next();
            }
        };
    }
}
