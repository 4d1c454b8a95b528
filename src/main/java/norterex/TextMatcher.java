package norterex;

/** Owner of the repository jobs: where they are queued and under which label. */
public final class TextMatcher {
    final ActionList2 taskRunner;
    private final ActionLabel context;

    public TextMatcher(ActionList2 taskRunner, ActionLabel context) {
        this.taskRunner = taskRunner;
        this.context = context;
    }

    public ActionLabel getContext() {
        return context;
    }
}
