/*
 * Single-holder permit for background passes, plus a cancel flag that a JVM shutdown hook sets.
 */
package norterex;

/** One permit for background passes; cancelled once the JVM shuts down. */
public final class UpdateSemaphore {
    private volatile boolean cancelled;
    private Thread holder;

    public UpdateSemaphore() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> cancelled = true));
    }

    /**
     * Non-blocking: when the permit is free, claims it for the calling thread and returns null;
     * otherwise returns the holder's thread name.
     */
    public synchronized String holder() {
        if (holder != null) {
            return holder.getName();
        }
        holder = Thread.currentThread();
        return null;
    }

    public synchronized void release() {
        holder = null;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
