/*
 * List helpers that sort, filter, map, join or snapshot without changing the input collection,
 * plus setContents, which replaces a target's contents in place.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * List helpers; each returns a new list.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * The unchecked cast lets natural ordering be used for any T; elements that are not mutually
     * Comparable make the sort throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> sorted(Collection<? extends T> items) {
        return sorted(items, (Comparator<? super T>) Comparator.naturalOrder());
    }

    public static <T> List<T> sorted(Collection<? extends T> items, Comparator<? super T> order) {
        // Copying first leaves the caller's collection unchanged, and List.sort is stable, so
        // equal elements keep their iteration order.
        List<T> list = new ArrayList<>(items);
        list.sort(order);
        return list;
    }

    public static <T> List<T> filter(Collection<T> items, Predicate<? super T> test) {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            if (test.test(item)) {
                list.add(item);
            }
        }
        return list;
    }

    public static <T, R> List<R> map(Collection<T> items, Function<? super T, ? extends R> f) {
        List<R> list = new ArrayList<>();
        for (T item : items) {
            list.add(f.apply(item));
        }
        return list;
    }

    public static <T> List<T> immutable(List<? extends T> items) {
        // The copy makes the view a snapshot, so later changes to items do not show through.
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    public static <T> void setContents(Collection<T> target, Collection<? extends T> items) {
        // Clearing comes before adding, so passing the target itself as items leaves it empty.
        target.clear();
        target.addAll(items);
    }

    /**
     * An empty array gives an empty list; the lists are appended in array order and duplicates are
     * kept.
     */
    public static <T> List<T> join(List<? extends T>[] lists) {
        List<T> all = new ArrayList<>();
        for (List<? extends T> list : lists) {
            all.addAll(list);
        }
        return all;
    }
}
