package norterex;

/** Owner of the repository jobs: where they are queued and under which label. */
public final class JobOwner {
    final ActionExecutor taskRunner;
    private final ActionLabel context;

    public JobOwner(ActionExecutor taskRunner, ActionLabel context) {
        this.taskRunner = taskRunner;
        this.context = context;
    }

    public ActionLabel getContext() {
        return context;
    }
}
