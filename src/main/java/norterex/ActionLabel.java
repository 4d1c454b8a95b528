package norterex;

/**
 * The name of a queued job: its status text and the title of its error box.
 */
public final class ActionLabel {

    private final String text;

    public ActionLabel(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
