package norterex;

/** Owner of the repository jobs: where they are queued and under which label. */
public final class JobOwner {
    final ActionExecutor taskRunner;
    private final ActionLabel label;

    public JobOwner(ActionExecutor taskRunner, ActionLabel label) {
        this.taskRunner = taskRunner;
        this.label = label;
    }

    public ActionLabel getContext() {
        return label;
    }
}
