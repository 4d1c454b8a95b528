/*
 * Tests each ref of an AbstractRefFilter on its own, in one walk session, with progress reporting.
 * It hands the refs that passed to the filter's callback, or the error to its listener.
 */
package norterex;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jgit.lib.ProgressMonitor;

/** Runs a ref filter on the scheduler: each ref passes or not, then the callback gets the passed ones. */
public final class FilterTask implements Runnable {
    private final AbstractRefFilter filter;
    private final ProgressMonitor progress;

    public FilterTask(AbstractRefFilter filter, ProgressMonitor progress) {
        this.filter = filter;
        this.progress = progress;
    }

    @Override
    public void run() {
        // Total work is the number of refs, and each ref advances progress by one.
        progress.beginTask("Filtering refs", filter.refs.size());
        try (WalkSession session = WalkSession.open(filter.repository)) {
            // A LinkedHashSet keeps the passed refs in the filter's iteration order.
            Set<Branch> passed = new LinkedHashSet<>();
            for (Object ref : filter.refs) {
                if (progress.isCancelled()) {
                    // A cancelled run returns early, so neither the callback nor the listener is
                    // called; the finally block still ends the task.
                    return;
                }
                // Each ref is filtered as a one-element set, so a ref passes or fails
                // independently of the others.
                if (filter.accept(filter.filterRefs(Set.of(ref), session))) {
                    passed.add((Branch) ref);
                }
                progress.update(1);
            }
            filter.filter.filtered(passed);
        } catch (IOException | IoRuntimeException e) {
            filter.listener.filterFailed(e);
        } finally {
            progress.endTask();
        }
    }
}
