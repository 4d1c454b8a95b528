/*
 * Orders tree items by commit date and breaks ties by commit id, so distinct commits with equal
 * dates still get a fixed order.
 */
package norterex;

import java.util.Comparator;

/**
 * Oldest commit first, then by id.
 */
final class TreeItemComparator implements Comparator<TreeItem> {

    static final TreeItemComparator INSTANCE = new TreeItemComparator();

    @Override
    public int compare(TreeItem a, TreeItem b) {
        int result = ObjectUtils.compare(a.getCommit().getDate(), b.getCommit().getDate());
        return result != 0 ? result : a.getCommit().getId().compareTo(b.getCommit().getId());
    }
}
