/*
 * Orders pull request records for the review list by a chain of keys: the draft, closed, merged
 * and locked flags, then the source and target updated flags, then the name from the first item's
 * details. The first key that differs decides the order. compare only casts its arguments, so any
 * object that is not a PullRequestRecord throws ClassCastException.
 */
package norterex;

import java.util.Comparator;

final class ReviewThreadComparator implements Comparator {

    public int compareReviews(PullRequestRecord first, PullRequestRecord second) {
        int result = ObjectUtils.compare(first.isDraft(), second.isDraft());
        if (result != 0) {
            return result;
        }
        result = ObjectUtils.compare(first.isClosed(), second.isClosed());
        if (result != 0) {
            return result;
        }
        result = ObjectUtils.compare(first.isMerged(), second.isMerged());
        if (result != 0) {
            return result;
        }
        result = ObjectUtils.compare(first.isLocked(), second.isLocked());
        if (result != 0) {
            return result;
        }
        result = ObjectUtils.compare(first.getSourceRepo().isUpdated(), second.getSourceRepo().isUpdated());
        if (result != 0) {
            return result;
        }
        result = ObjectUtils.compare(first.getTargetRepo().isUpdated(), second.getTargetRepo().isUpdated());
        // The name decides only when all six flags match, for example two open, non-draft records
        // that differ only in name.
        return result != 0 ? result : ObjectUtils.compare((Comparable) first.getFirstItem().getDetails().getName(), (Comparable) second.getFirstItem().getDetails().getName());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareReviews((PullRequestRecord) o1, (PullRequestRecord) o2);
    }
}
