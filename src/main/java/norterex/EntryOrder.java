package norterex;

import java.util.Comparator;

/**
 * Orders review database entries by their latest change, newest first, then by id.
 */
public final class EntryOrder implements Comparator<PullRequestEntry> {
    public static final EntryOrder INSTANCE = new EntryOrder();

    private EntryOrder() {
    }

    @Override
    public int compare(PullRequestEntry a, PullRequestEntry b) {
        int result = Long.compare(b.getChangeTime(), a.getChangeTime());
        return result != 0 ? result : a.getId().compareTo(b.getId());
    }
}
