/*
 * Dialog that gathers a new pull request's target branch, message and assignees. createControl
 * registers all three inputs with this dialog as their validator. validate accepts a non-null
 * message, a target that has no existing pull request from the source branch, and assignee text
 * that parseAssignees accepts. saveState then stores the message, the target and the parsed
 * assignees, which the three getters return. parseAssignees and createAssigneesField are static
 * and need no dialog instance.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.syntevo.q.gui.DialogSizes;
import com.syntevo.base.gui.GuiFactory;
import com.syntevo.base.gui.HintLabel;
import com.syntevo.base.gui.Theme;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CreatePullRequestDialog
extends AbstractDialog
implements InputValidator {
    @NotNull
    private final Branch sourceBranch;
    /**
     * May be null. When its default target branch is among the candidates, createControl
     * preselects that branch.
     */
    @Nullable
    private final FlowConfig existingRequest;
    /**
     * Despite its name, this set holds the candidate target branches offered in the combo. It is a
     * copy of the constructor argument without the source branch.
     */
    @NotNull
    private final Set assignees;
    /**
     * Used by validate to refuse a target that already has a pull request from the source branch.
     */
    @NotNull
    private final PullRequestIndex pullRequestDatabase;
    /**
     * May be null. In that case assignee tokens are taken as raw email addresses instead of user
     * lookups, and completion offers nothing.
     */
    @Nullable
    private final UserList userDatabase;
    /**
     * Filled by saveState with the parsed assignees and exposed read-only by getAssignees.
     */
    @NotNull
    private final List selectedAssignees = new ArrayList();
    private TargetBranchCombo targetBranchField;
    private LabeledField messageField;
    private LabeledField assigneesField;
    private Branch targetBranch;
    private String message;

    public static List parseAssignees(@NotNull String string, @Nullable UserList userList) throws ValidationException {
        if (string == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        ArrayList<String> arrayList = new ArrayList<String>();
        Iterator iterator = Tokenizer.split(string, ";, ", false).iterator();
        while (iterator.hasNext()) {
            String token = (String)iterator.next();
            if (null == (token = Tokenizer.trimToNull(token))) continue;
            if (userList != null) {
                ReviewUser reviewUser = userList.findUser(token);
                if (reviewUser == null) {
                    throw new ValidationException("Unknown user '" + token + "'.");
                }
                String email = reviewUser.getEmail();
                if (arrayList.contains(email)) {
                    throw new ValidationException("User '" + token + "' occurs multiple times.");
                }
                arrayList.add(email);
                continue;
            }
            if (!token.contains("@")) {
                throw new ValidationException("'" + token + "' is no valid email address.");
            }
            if (arrayList.contains(token)) {
                throw new ValidationException("User '" + token + "' occurs multiple times.");
            }
            arrayList.add(token);
        }
        return arrayList;
    }

    /**
     * Completion in the returned field comes from an AssigneeCompletionProvider over the same user
     * list, which may be null.
     */
    public static LabeledField createAssigneesField(@Nullable UserList userList, Composite composite) {
        LabeledField autocompleteField = new LabeledField("Assignees", false, composite);
        AutoCompletion.install(autocompleteField.getControl(), new AssigneeCompletionProvider(userList));
        return autocompleteField;
    }

    @Override
    protected Control createControl(@NotNull Composite composite) {
        if (composite == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        Composite panel = GuiFactory.createComposite(composite);
        Composite targetRow = GuiFactory.createComposite(panel);
        // The combo's label is the source branch's short name followed by a double arrow.
        this.targetBranchField = new TargetBranchCombo(this, "" + this.sourceBranch.getShortName() + " " + "\u21d2", targetRow);
        GridBuilder.configure(this.targetBranchField.getField());
        // Candidates are shown sorted with BranchComparator, and the preselection below walks this
        // same sorted list.
        List list = CollectionUtils.sorted(this.assignees, BranchComparator.INSTANCE);
        this.targetBranchField.setItems(list);
        // Preselection order: first the existing request's default target if it is a candidate;
        // otherwise, if Branch.DEFAULT is not a candidate, the first sorted candidate; otherwise
        // Branch.DEFAULT.
        if (this.existingRequest != null && this.existingRequest.getDefaultTargetBranch() != null && this.assignees.contains(this.existingRequest.getDefaultTargetBranch())) {
            this.targetBranchField.select(this.existingRequest.getDefaultTargetBranch());
        } else if (!this.assignees.contains(Branch.DEFAULT)) {
            // preselect the first branch other than the source branch
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Branch branch = (Branch)iterator.next();
                if (ObjectUtils.areEqual(branch, this.sourceBranch)) continue;
                this.targetBranchField.select(branch);
                break;
            }
        } else {
            this.targetBranchField.select(Branch.DEFAULT);
        }
        this.messageField = new LabeledField("Message", true, panel);
        this.messageField.setPreferredSize(new Point(300, 75));
        this.assigneesField = CreatePullRequestDialog.createAssigneesField(this.userDatabase, panel);
        // The three registrations route every field check to validate, which tells the fields
        // apart by identity.
        this.getValidation().register(this.targetBranchField.getField(), this);
        this.getValidation().register(this.messageField, this);
        this.getValidation().register(this.assigneesField, this);
        LabelAligner labelAligner = LabelAligner.create();
        this.targetBranchField.alignLabel(labelAligner);
        this.messageField.alignLabel(labelAligner);
        this.assigneesField.alignLabel(labelAligner);
        labelAligner.apply();
        // Three columns: labels, a gap, then a filling column. The target row, the message, the
        // message hint and the general hint each span all three columns.
        GridBuilder gridBuilder = GridBuilder.create(panel);
        gridBuilder.addColumn();
        gridBuilder.addGapColumn();
        gridBuilder.addFillColumn();
        gridBuilder.placeSpanning(targetRow, gridBuilder.addRow(), 0, 1, 3);
        gridBuilder.addLargeGap();
        gridBuilder.placeSpanningFilled(this.messageField.getControl(), gridBuilder.addRow(), 0, 1, 3, true, true, true, false);
        gridBuilder.addSmallGap();
        gridBuilder.placeSpanning(this.messageField.getHint(), gridBuilder.addGrowingRow(), 0, 1, 3);
        gridBuilder.addSmallGap();
        gridBuilder.placeSpanning(HintLabel.create("The message will be displayed for the pull request node and will be the default commit message when integrating the pull request.", Theme.getInstance().getHintStyle(), 400, panel), gridBuilder.addRow(), 0, 1, 3);
        gridBuilder.addLargeGap();
        // The assignees field goes in column 0, while its hint below it is placed in column 2
        // alone, the filling column.
        gridBuilder.add(this.assigneesField, gridBuilder.addRow(), 0);
        gridBuilder.addSmallGap();
        gridBuilder.placeSpanning(HintLabel.create("The pull request will be highlighted to those users which are listed as assignees.", Theme.getInstance().getHintStyle(), 400, panel), gridBuilder.addRow(), 2, 1, 1);
        if (panel == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return panel;
    }

    /**
     * Fields other than the three registered ones pass without checks. The message only needs
     * non-null text, and its ValidationException carries no text.
     */
    @Override
    public void validate(@NotNull InputField inputField) throws ValidationException {
        if (inputField == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (inputField == this.messageField) {
            if (this.messageField.getText() == null) {
                throw new ValidationException();
            }
        } else if (inputField == this.targetBranchField.getField()) {
            Branch branch = this.targetBranchField.getSelection();
            // A non-null result from find for the source and the chosen target means such a pull
            // request exists, so the target is refused with both full names in the message.
            if (this.pullRequestDatabase.find(this.sourceBranch, branch) != null) {
                throw new ValidationException("There already exists a pull requests from '" + this.sourceBranch.getFullName() + "' to '" + branch.getFullName() + "'.");
            }
        } else if (inputField == this.assigneesField) {
            // The parsed list is discarded here; only a thrown ValidationException matters.
            CreatePullRequestDialog.parseAssignees(this.assigneesField.getText(), this.userDatabase);
        }
    }

    /**
     * Copies the inputs into the fields the getters read. Before this runs, getMessage and
     * getTargetBranch throw IllegalStateException and getAssignees is empty.
     */
    @Override
    protected void saveState() {
        this.message = Checks.notNull(this.messageField.getText());
        this.targetBranch = this.targetBranchField.getSelection();
        try {
            this.selectedAssignees.addAll(CreatePullRequestDialog.parseAssignees(this.assigneesField.getText(), this.userDatabase));
        }
        catch (ValidationException validationException) {
            throw new UnexpectedException(validationException);
        }
        super.saveState();
    }

    /**
     * Focus starts in the message field rather than in the target combo.
     */
    @Override
    protected void focusInitial() {
        this.messageField.setFocus();
    }

    @NotNull
    public String getMessage() {
        String string = this.message;
        if (string == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return string;
    }

    @NotNull
    public Branch getTargetBranch() {
        Branch branch = this.targetBranch;
        if (branch == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return branch;
    }

    /**
     * A read-only view of selectedAssignees, which is empty until saveState has run.
     */
    @NotNull
    public List getAssignees() {
        List list = Collections.unmodifiableList(this.selectedAssignees);
        if (list == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return list;
    }

    /**
     * The non-null parameters are checked by position, while userList and flowConfig, at positions
     * 3 and 4, may be null. The window size is looked up under "review.createPullRequest", with
     * 500 passed as the default.
     */
    public CreatePullRequestDialog(@NotNull Set set, @NotNull PullRequestIndex pullRequestIndex, @NotNull Branch branch, @Nullable UserList userList, @Nullable FlowConfig flowConfig, @NotNull DialogSizes settingsStore, @NotNull TaskListener taskListener) {
        super(268437616, "Create a Pull Request", "A Pull Request suggests the integration of one branch into another.", taskListener);
        if (set == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (pullRequestIndex == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (branch == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        if (settingsStore == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "5"));
        }
        if (taskListener == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "6"));
        }
        this.pullRequestDatabase = pullRequestIndex;
        this.userDatabase = userList;
        // The source branch is removed from the caller's set before the copy is taken, so it is
        // no candidate here.
        set.remove(branch);
        this.assignees = new HashSet(set);
        this.sourceBranch = branch;
        this.existingRequest = flowConfig;
        this.setImage(ReviewImages.getCreatePullRequestImage());
        this.getOkButton().setText("Create");
        this.setSize(settingsStore.get("review.createPullRequest", 500));
    }
}
