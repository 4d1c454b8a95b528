package norterex;

/** Blocks background updates for the session once credentials were rejected during a run. */
public final class UpdateState {
    private boolean blocked;
    private boolean running;

    public synchronized boolean isBlocked() {
        return blocked;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    public Runnable token() {
        return () -> {
            synchronized (this) {
                if (running) {
                    blocked = true;
                }
            }
        };
    }
}
