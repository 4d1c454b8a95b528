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

    public TaskQueue getJobQueue() {
        return getQueue();
    }

    public TaskQueue getTaskQueue() {
        return getQueue();
    }

    public TaskQueue getRunner() {
        return getQueue();
    }

    public TaskQueue getTaskRunner() {
        return getQueue();
    }

    public TaskQueue getExecutor() {
        return getQueue();
    }

    public TaskListener getTaskListener() {
        return listener;
    }
}
