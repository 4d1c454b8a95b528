/*
 * Ties an action's enabled state to a repository location: as a change listener, onChange sets
 * enabled from the subclass's isApplicable and isEnabled checks on the changed location. perform
 * passes the location given at construction to handleItem, and only while isApplicable holds for
 * it.
 */
package norterex;

import com.syntevo.common.gui.ChangeListener;

/**
 * An action on a repository location: enabled while its item is applicable and enabled.
 */
public abstract class AbstractRepositoryAction extends AbstractAction implements ChangeListener<RepoLocation> {

    protected final ActionExecutor actions;
    private final RepoLocation location;

    protected AbstractRepositoryAction(RepoLocation location, ActionExecutor actions) {
        this.location = location;
        this.actions = actions;
    }

    protected abstract boolean isApplicable(Object item);

    protected abstract boolean isEnabled(Object item);

    protected abstract void handleItem(Object item);

    @Override
    public void onChange(RepoLocation l) {
        setEnabled(isApplicable(l) && isEnabled(l));
    }

    @Override
    protected void perform() {
        if (isApplicable(location)) {
            handleItem(location);
        }
    }
}
