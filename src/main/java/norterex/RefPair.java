package norterex;

import java.util.Objects;

/**
 * Two values as one key, e.g. the source and target branch of a pull request.
 */
public final class RefPair {

    private final Object first;
    private final Object second;

    public RefPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RefPair && Objects.equals(first, ((RefPair) o).first) && Objects.equals(second, ((RefPair) o).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
