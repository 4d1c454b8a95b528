package norterex;

/**
 * The cancel flag of the running job.
 */
public final class ResponseHandler {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
