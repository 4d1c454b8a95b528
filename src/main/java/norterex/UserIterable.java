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
        Iterator<ReviewUser> users = ((List<ReviewUser>) this.users).iterator();
        return new Iterator<ReviewUser>() {
            private int index;

            @Override
            public boolean hasNext() {
                return users.hasNext();
            }

            @Override
            public ReviewUser next() {
                options.setMessage("Adding users (" + ++index + "/" + UserIterable.this.users.size() + ")");
                return users.next();
            }
        };
    }
}
