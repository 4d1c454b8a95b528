/*
 * Singleton comparator that orders pull request records by their context dates through
 * ObjectUtils.compare. compare casts both arguments, so any object that is not a PullRequestRecord
 * raises ClassCastException.
 */
package norterex;

import java.util.Comparator;

public class PullRequestDateComparator
implements Comparator {
    public static final PullRequestDateComparator INSTANCE = new PullRequestDateComparator();

    private PullRequestDateComparator() {
    }

    public int compareDates(PullRequestRecord pullRequestRecord, PullRequestRecord pullRequestRecord2) {
        return ObjectUtils.compare(pullRequestRecord.getContext().getDate(), pullRequestRecord2.getContext().getDate());
    }

    @Override
    public int compare(Object object, Object object2) {
        return this.compareDates((PullRequestRecord)object, (PullRequestRecord)object2);
    }
}
