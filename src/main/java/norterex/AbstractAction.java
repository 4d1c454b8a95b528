package norterex;

/**
 * Base of every action and callback: a label, an enabled state and the hook {@link #perform()}.
 */
public abstract class AbstractAction {

    private String label;
    private boolean enabled = true;

    protected AbstractAction() {
    }

    protected AbstractAction(String label) {
        this.label = label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected abstract void perform();

    public final void invoke() {
        perform();
    }
}
