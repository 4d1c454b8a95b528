/*
 * Serializes a window's background jobs. submit wraps each factory in a runnable on a blocking
 * queue, and one daemon worker takes and runs them in turn. For each job, runJob installs a fresh
 * ResponseHandler, starts a new monitor section, sets the status line, and calls the factory with
 * the shared SessionHandle. A returned follow-up is then shown on the UI thread. Failures become
 * error boxes, except cancellations, which are only logged. dispose sets a flag that both the
 * worker loop and show check, then queues an empty job so a worker blocked in take wakes up and
 * sees the flag.
 */
package norterex;

import com.syntevo.q.gui.UiThread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs a window's jobs in order on one daemon worker thread; the follow-up of each job runs on the
 * UI thread.
 */
public final class TaskQueue {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.tasks");

    private final TaskListener listener;
    /**
     * Shared by every job; it is only touched by the single worker, one job at a time.
     */
    private final SessionHandle session = new SessionHandle();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Thread worker;
    /**
     * Volatile because cancel is called from other threads while the worker replaces the handler
     * for each job.
     */
    private volatile ResponseHandler handler = new ResponseHandler();
    private volatile boolean disposed;

    public TaskQueue(TaskListener listener) {
        this.listener = listener;
        worker = new Thread(() -> {
            // The flag is checked only between jobs, so a job in progress runs to its end.
            while (!disposed) {
                try {
                    jobs.take().run();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "norterex-tasks");
        worker.setDaemon(true);
        worker.start();
    }

    public void submit(TaskFactoryBase<SessionHandle> work, ActionLabel label) {
        jobs.add(() -> runJob(work, label));
    }

    public void submit(TaskFactoryBase<SessionHandle> work) {
        submit(work, null);
    }

    /**
     * A ready follow-up bypasses the worker and is shown on the UI thread; on failure its error
     * box gets the plain "Error" title.
     */
    public void submit(TaskExecutable next) {
        UiThread.invokeLater(() -> show(next, null));
    }

    /** Cancels the running job. */
    public void cancel() {
        handler.cancel();
    }

    /** Cancels the running job and stops the worker after it; follow-ups not shown yet are dropped. */
    public void dispose() {
        disposed = true;
        cancel();
        // Wakes the worker if it is waiting in take, so the loop re-checks the disposed flag and
        // ends.
        jobs.add(() -> { });
    }

    private void runJob(TaskFactoryBase<SessionHandle> work, ActionLabel label) {
        // Replaced before the factory runs, so a cancel from now on reaches this job's handler.
        handler = new ResponseHandler();
        listener.getMonitor().newSection();
        listener.setStatus(label == null ? "" : label.getText());
        try {
            TaskExecutable next = work.create(session, new RequestOptions(listener), handler, listener);
            if (next != null) {
                // The label goes along so that a failing follow-up's error box gets the job's
                // title.
                UiThread.invokeLater(() -> show(next, label));
            }
        } catch (OperationCancelledException e) {
            // A cancelled job is only logged; no box is shown.
            LOG.info(e.getMessage());
        } catch (OperationException e) {
            listener.showError(title(label), e.getMessage(), e.getDetails());
        } catch (RuntimeException e) {
            LOG.error(e.getMessage(), e);
            listener.showError(title(label), "Unexpected error", e.toString());
        } finally {
            // The status line is cleared after success, failure and cancellation alike.
            listener.setStatus("");
        }
    }

    private void show(TaskExecutable next, ActionLabel label) {
        // After dispose, follow-ups that have not been shown yet are dropped here.
        if (disposed) {
            return;
        }
        try {
            next.show(listener);
        } catch (RuntimeException e) {
            LOG.error(e.getMessage(), e);
            listener.showError(title(label), "Unexpected error", e.toString());
        }
    }

    private static String title(ActionLabel label) {
        // Example: a null label gives "Error"; otherwise the label's text is the box title.
        return label == null ? "Error" : label.getText();
    }
}
