/*
 * Modal dialog for choosing the users a pull request is assigned to, with an optional Markdown
 * comment. createControl builds a user field, prefilled from the current assignees, and a comment
 * editor, and registers this dialog as the validator for both. validate rejects user text that
 * CreatePullRequestDialog.parseAssignees cannot parse. On confirmation, saveState parses the same
 * text again into selectedUsers and captures the comment. getAssignees and getCommentText return
 * these captured values only after saveState has run; before that the list is empty and the
 * comment is null.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.syntevo.base.gui.GuiFactory;
import com.syntevo.q.gui.DialogSizes;
import com.syntevo.sc.markdown.MarkdownEditor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AssigneeDialog extends AbstractDialog implements InputValidator {

    /**
     * Current assignee names, used only to prefill the user field.
     */
    private final List assignees;
    /**
     * May be null; then names are shown as given, and null is passed to parseAssignees unchanged.
     */
    private final UserList users;
    /**
     * Filled by saveState and exposed read-only through getAssignees.
     */
    private final List selectedUsers = new ArrayList();
    private final MarkdownEditor commentEditor = new MarkdownEditor();
    private LabeledField userPicker;
    private String commentText;

    public AssigneeDialog(
        @NotNull String title,
        @NotNull String summary,
        @NotNull List assignees,
        @Nullable UserList users,
        @NotNull DialogSizes dialogSizes,
        @NotNull TaskListener realm
    ) {
        super(268437616, summary, "Enter the user(s) to which the Pull Request should be assigned to.", realm);
        this.assignees = assignees;
        this.users = users;

        setTitle(title);
        setSize(dialogSizes.get("review.changeState", 450));
        getOkButton().setText(title);
    }

    @Override
    public void validate(@NotNull InputField field) throws ValidationException {
        // Only the user field is checked; the comment editor also reports to this validator but
        // passes without a check.
        if (field == userPicker) {
            String text = userPicker.getText();
            // The result is discarded: the call is made only so that an unparsable entry raises
            // ValidationException and blocks the dialog.
            CreatePullRequestDialog.parseAssignees(text, users);
        }
    }

    @Override
    protected void saveState() {
        try {
            String text = userPicker.getText();
            selectedUsers.addAll(CreatePullRequestDialog.parseAssignees(text, users));

            commentText = commentEditor.getText();
        } catch (ValidationException e) {
            // Validation has already accepted this text, so a ValidationException at this point is
            // treated as an unexpected state and rethrown unchecked.
            throw new UnexpectedException(e);
        }

        super.saveState();
    }

    @NotNull
    @Override
    protected Control createControl(@NotNull Composite shell) {
        Composite composite = GuiFactory.createComposite(shell);

        userPicker = CreatePullRequestDialog.createAssigneesField(users, composite);
        StringBuilder assigneeList = new StringBuilder();
        // Builds a comma-separated list, e.g. assignees [a, b] become "a, b"; the separator is
        // appended only while another entry follows.
        for (Iterator iterator = this.assignees.iterator(); iterator.hasNext();) {
            String assignee = (String) iterator.next();
            ReviewUser assigneeUser = users != null ?  users.findUser(assignee) : null;
            // When the user is known and has at least one alias, the first alias is shown instead
            // of the raw name.
            if (assigneeUser != null && assigneeUser.getAliases().size() > 0) {
                assignee = (String)assigneeUser.getAliases().get(0);
            }
            assigneeList.append(assignee);
            if (iterator.hasNext()) {
                assigneeList.append(", ");
            }
        }
        userPicker.setText(assigneeList.toString());
        getValidation().register(userPicker, this);

        Control commentControl = commentEditor.createControl(composite, "Comment");
        commentEditor.addValidator(getValidation(), this);

        FocusOrder registry = FocusOrder.create();
        userPicker.addTo(registry);
        commentEditor.addTo(registry);
        registry.apply();

        GridBuilder layout = GridBuilder.create(composite);
        layout.addColumn();
        layout.addGapColumn();
        layout.addFillColumn();
        layout.add(userPicker, layout.row(), 0);
        layout.addLargeGap();
        // The comment editor spans all three columns in a fixed row of 200 below the user field.
        layout.placeSpanning(commentControl, layout.fixedRow(200), 0, 1, 3);

        return composite;
    }

    @NotNull
    public List getAssignees() {
        return Collections.unmodifiableList(selectedUsers);
    }

    public String getCommentText() {
        return commentText;
    }

}
