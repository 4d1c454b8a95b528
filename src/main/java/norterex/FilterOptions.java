package norterex;

import org.eclipse.jgit.lib.ProgressMonitor;
import org.jetbrains.annotations.Nullable;

public final class FilterOptions {
    private final String filter;
    private final TaskScheduler scheduler;
    private final ProgressMonitor progress;
    private final Commit commit;

    public FilterOptions(String filter, TaskScheduler scheduler, ProgressMonitor progress) {
        this(filter, scheduler, progress, null);
    }

    /** Options for testing one commit: the hash, path and ref-name matchers look at it. */
    public FilterOptions(String filter, TaskScheduler scheduler, ProgressMonitor progress, @Nullable Commit commit) {
        this.filter = filter;
        this.scheduler = scheduler;
        this.progress = progress;
        this.commit = commit;
    }

    public String getFilter() {
        return filter;
    }

    public TaskScheduler getScheduler() {
        return scheduler;
    }

    public ProgressMonitor getProgress() {
        return progress;
    }

    /** The commit being tested; null when the options filter no single commit. */
    @Nullable
    public Commit getCommit() {
        return commit;
    }
}
