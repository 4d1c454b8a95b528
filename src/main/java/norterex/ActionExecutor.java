package norterex;

/**
 * The window's task session: its queue and its task listener.
 */
public final class ActionExecutor {

    private final TaskQueue queue;
    private final TaskListener listener;

    public ActionExecutor(TaskQueue queue, TaskListener listener) {
        this.queue = queue;
        this.listener = listener;
    }

    public TaskQueue getQueue() {
        return queue;
    }

    public TaskListener getTaskListener() {
        return listener;
    }
}
