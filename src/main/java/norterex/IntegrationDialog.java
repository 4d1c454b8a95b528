/*
 * Builds a Merge/Squash/Rebase radio group, a squash message box and two check boxes, and
 * preselects them from the rebase flag and the saved defaults. When the dialog closes, saveState
 * copies the widget states into fields, which the getters return, and writes the squash,
 * delete-remote and review-state choices back to the defaults store for the next dialog. run opens
 * the dialog for an action, and the caller reads the choices afterwards. Before saveState has run,
 * the getters return false and null.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Asks how to integrate a pull request: merge, squash or rebase, the squash message, and whether
 * to delete the source branch on the review remote and store the review state.
 */
public final class IntegrationDialog extends AbstractDialog {

    private final boolean hasRemote;
    private final String commitMessage;
    private final boolean rebase;
    private final SettingsStore defaults;
    private Button rebaseButton;
    private Button squashButton;
    private Text messageText;
    private Button deleteRemoteButton;
    private Button updateReviewButton;
    private boolean isRebase;
    private boolean isSquash;
    private String customMessage;
    private boolean isDeleteRemote;
    private boolean isUpdateReview;

    /**
     * Keeps only the flags, the message and the defaults store that createControl reads later. The
     * heading names the pull request's first item and the target repository's display name.
     */
    public IntegrationDialog(PullRequestRecord pullRequest, ActionList remoteConfig, boolean hasRemote, String commitMessage, boolean rebase, SettingsStore monitor, SettingsStore mergeOptions, SettingsStore defaults, TaskListener progress, RepoLocation context) {
        super(SWT.DIALOG_TRIM | SWT.RESIZE, "Integrate Pull Request", "Integrate '" + pullRequest.getFirstItemDetails() + "' into " + pullRequest.getTargetRepo().getDisplayName() + ".", progress);
        this.hasRemote = hasRemote;
        this.commitMessage = commitMessage;
        this.rebase = rebase;
        this.defaults = defaults;
    }

    @Override
    protected Control createControl(Composite parent) {
        Button mergeButton = createButton(parent, SWT.RADIO, "Merge");
        squashButton = createButton(parent, SWT.RADIO, "Squash");
        // The line after this selects exactly one radio: Rebase if the caller asked for it,
        // otherwise Squash when the saved 'squash' default is true, otherwise Merge.
        rebaseButton = createButton(parent, SWT.RADIO, "Rebase");
        (rebase ? rebaseButton : defaults.getBoolean("squash", false) ? squashButton : mergeButton).setSelection(true);
        messageText = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        // The commit message passed to the constructor is the starting text that the user may edit
        // for a squash.
        messageText.setText(commitMessage);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 400;
        data.heightHint = 80;
        messageText.setLayoutData(data);
        // The message box can be edited only while Squash is selected. SWT sends Selection to the
        // radio that loses selection as well as to the one that gains it, so the listener also
        // disables the box when the user switches from Squash to Merge.
        messageText.setEnabled(squashButton.getSelection());
        squashButton.addListener(SWT.Selection, e -> messageText.setEnabled(squashButton.getSelection()));
        deleteRemoteButton = createButton(parent, SWT.CHECK, "Delete source branch on the review remote");
        // Without a review remote the check box is disabled and left unchecked, whatever the saved
        // default says.
        deleteRemoteButton.setEnabled(hasRemote);
        deleteRemoteButton.setSelection(hasRemote && defaults.getBoolean("deleteRemote", false));
        updateReviewButton = createButton(parent, SWT.CHECK, "Store review state");
        // Store review state starts checked when no value has been saved yet, unlike the other two
        // defaults.
        updateReviewButton.setSelection(defaults.getBoolean("updateReview", true));
        // Returns the parent itself, so the controls sit directly in the composite the dialog
        // supplied.
        return parent;
    }

    @Override
    protected void saveState() {
        // The getters read these fields and not the widgets, so the choices stay available after
        // the dialog has closed.
        isRebase = rebaseButton.getSelection();
        isSquash = squashButton.getSelection();
        customMessage = messageText.getText();
        isDeleteRemote = deleteRemoteButton.getSelection();
        isUpdateReview = updateReviewButton.getSelection();
        // The values are stored as "true"/"false" strings, which getBoolean reads back in the next
        // createControl. The rebase choice is not stored because it comes from the constructor
        // each time.
        defaults.put("squash", String.valueOf(isSquash));
        defaults.put("deleteRemote", String.valueOf(isDeleteRemote));
        defaults.put("updateReview", String.valueOf(isUpdateReview));
        super.saveState();
    }

    public boolean isRebase() {
        return isRebase;
    }

    public boolean isSquash() {
        return isSquash;
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public boolean isDeleteRemote() {
        return isDeleteRemote;
    }

    public boolean isUpdateReview() {
        return isUpdateReview;
    }

    /**
     * Returns whatever open returns for the given action. The choices are read through the getters
     * afterwards.
     */
    public boolean run(AbstractAction action) {
        return open(action);
    }

    private static Button createButton(Composite parent, int style, String text) {
        Button button = new Button(parent, style);
        button.setText(text);
        return button;
    }
}
