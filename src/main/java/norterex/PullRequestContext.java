/*
 * Holds a window's shell, repository location and settings, and creates its own formats, render
 * context and dialog sizes once for each instance.
 */
package norterex;

import com.syntevo.q.gui.DialogSizes;
import org.eclipse.swt.widgets.Shell;

/**
 * The application context of a window: its shell, user, date formats, dialog sizes and settings.
 */
public final class PullRequestContext {

    private final Shell shell;
    private final RepoLocation location;
    private final SettingsStore settings;
    private final Formats formats = new Formats();
    /**
     * Built from this instance's formats, so getDateSettings and getRenderContext share one
     * Formats object.
     */
    private final RenderContext renderContext = new RenderContext(formats);
    private final DialogSizes dialogSizes = new DialogSizes();

    public PullRequestContext(Shell shell, RepoLocation location, SettingsStore settings) {
        this.shell = shell;
        this.location = location;
        this.settings = settings;
    }

    /**
     * Account, frame and application all resolve to this same object, so callers asking for any of
     * them get the one context.
     */
    public PullRequestContext getAccount() {
        return this;
    }

    public PullRequestContext getFrame() {
        return this;
    }

    public PullRequestContext getApplication() {
        return this;
    }

    public ItemContext getUser() {
        // Read from the location on each call, not kept in a field.
        return location.getCurrentUser();
    }

    public DialogSizes getDialogSizes() {
        return dialogSizes;
    }

    public Formats getDateSettings() {
        return formats;
    }

    public RenderContext getRenderContext() {
        return renderContext;
    }

    public Shell getWindow() {
        return shell;
    }

    public SettingsStore getSettings() {
        return settings;
    }

    public String getCommitTemplate() {
        // Passes null as the default for the "review.commitTemplate" key.
        return settings.get("review.commitTemplate", null);
    }
}
