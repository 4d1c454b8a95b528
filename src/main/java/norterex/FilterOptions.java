package norterex;

import org.eclipse.jgit.lib.ProgressMonitor;

public final class FilterOptions {
    private final String filter;
    private final TaskScheduler scheduler;
    private final ProgressMonitor progress;

    public FilterOptions(String filter, TaskScheduler scheduler, ProgressMonitor progress) {
        this.filter = filter;
        this.scheduler = scheduler;
        this.progress = progress;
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
}
