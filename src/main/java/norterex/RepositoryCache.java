/*
 * Keeps one entry per absolute repository directory, holding the displayed NodeInfo and the values
 * a poll stages. Pollers call addRemotePoll and setBranchInfo. Then release moves the staged
 * values into NodeInfo and the published branch fields, resets them and notifies listeners with
 * the directory. Staged and published fields are read and written under the entry's monitor.
 */
package norterex;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Update results per repository directory: staged by a poll, published by {@link #release}. */
public final class RepositoryCache {
    private final Map<File, Entry> entries = new ConcurrentHashMap<>();
    private final List<RepositoryListener> listeners = new CopyOnWriteArrayList<>();

    private static final class Entry {
        final NodeInfo info = new NodeInfo();
        Branch branch;
        BranchInfo branchInfo;
        int changed;
        boolean upChanged;
        Branch stagedBranch;
        BranchInfo stagedInfo;
    }

    private Entry entry(File dir) {
        // Keyed by absolute file so relative and absolute spellings share one entry.
        return entries.computeIfAbsent(dir.getAbsoluteFile(), k -> new Entry());
    }

    public NodeInfo getInfo(Repository repository, boolean create) {
        // With create false no entry is added for a repository never touched, and null is
        // returned.
        Entry entry = create ? entry(repository.getDir()) : entries.get(repository.getDir());
        return entry != null ? entry.info : null;
    }

    public void setUpdating(File dir, boolean updating) {
        entry(dir).info.setActive(updating);
        notify(dir);
    }

    public void release(File dir) {
        Entry e = entry(dir);
        synchronized (e) {
            // The commit count is the size of the first staged commit list; it is 0 when this
            // round staged no branch info.
            int commitCount = e.stagedInfo != null ? e.stagedInfo.getAhead().size() : 0;
            // The upstream flag is passed on only together with such commits. Example: changed 2,
            // upstream changed, no commits gives a false flag.
            e.info.setPolled(System.currentTimeMillis(), commitCount, e.changed, e.upChanged && commitCount > 0);
            // When this round staged nothing, the published branch and info become null, dropping
            // the previous values.
            e.branch = e.stagedBranch;
            e.branchInfo = e.stagedInfo;
            e.changed = 0;
            e.upChanged = false;
            e.stagedBranch = null;
            e.stagedInfo = null;
        }
        // Listeners are called after the lock is released.
        notify(dir);
    }

    public BranchInfo getBranchInfo(RepositoryState state) {
        Entry e = entries.get(state.getLocation().getDirectory().getAbsoluteFile());
        if (e == null) {
            return null;
        }
        synchronized (e) {
            // Info is returned only for the branch it was computed on; after a checkout to another
            // branch the result is null until the next release.
            return e.branch != null && e.branch.equals(state.getBranch()) ? e.branchInfo : null;
        }
    }

    public void addListener(RepositoryListener listener) {
        listeners.add(listener);
    }

    void addRemotePoll(File dir, int changed, boolean upChanged) {
        Entry e = entry(dir);
        synchronized (e) {
            // Summed over calls, so each remote of one poll adds its count.
            e.changed += changed;
            e.upChanged |= upChanged;
        }
    }

    void setBranchInfo(File dir, Branch branch, BranchInfo info) {
        Entry e = entry(dir);
        synchronized (e) {
            e.stagedBranch = branch;
            e.stagedInfo = info;
        }
    }

    void setFetched(File dir) {
        entry(dir).info.setFetched(System.currentTimeMillis());
    }

    private void notify(File dir) {
        for (RepositoryListener listener : listeners) {
            listener.changed(dir);
        }
    }
}
