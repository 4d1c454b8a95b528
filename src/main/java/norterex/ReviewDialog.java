/*
 * Dialog in which the user casts, changes or withdraws a review vote and writes a Markdown
 * comment. The constructor receives the user's current vote. createControl uses that vote to
 * preselect a radio button and to word the withdraw option. saveState maps the chosen button back
 * to a ReviewState and captures the comment. ReviewSubmitJob then reads both values through
 * getOutcome and getCommentText.
 */
package norterex;

import com.syntevo.base.gui.GuiFactory;
import com.syntevo.q.gui.DialogSizes;
import com.syntevo.q.gui.RadioGroup;
import com.syntevo.sc.markdown.MarkdownEditor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ReviewDialog extends AbstractDialog {

    private final MarkdownEditor editor = new MarkdownEditor();
    /**
     * Holds the previous vote until saveState replaces it with the selected one.
     */
    private ReviewState outcome;
    private RadioButton approve;
    private RadioButton reject;
    private RadioButton noScore;
    private RadioButton withdraw;
    private String commentText;

    public ReviewDialog(
        @Nullable ReviewState outcome,
        @NotNull DialogSizes tab,
        @NotNull TaskListener realm
    ) {
        super(268437616, "Review Pull Request", "Select the outcome of your review and add an additional comment.", realm);
        this.outcome = outcome;

        setTitle("Review Pull Request");
        setSize(tab.get("review.review", 450));
        getOkButton().setText("Review");
    }

    @Override
    protected void saveState() {
        // Approve, reject and no score map to APPROVED, REJECTED and NEUTRAL; any other selection,
        // which here is withdraw, gives null.
        if (approve.isSelected()) {
            outcome = ReviewState.APPROVED;
        } else if (reject.isSelected()) {
            outcome = ReviewState.REJECTED;
        } else if (noScore.isSelected()) {
            outcome = ReviewState.NEUTRAL;
        } else {
            outcome = null;
        }

        commentText = editor.getText();
        super.saveState();
    }

    @NotNull
    @Override
    protected Control createControl(@NotNull Composite shell) {
        Composite composite = GuiFactory.createComposite(shell);

        // All four buttons share one group, so selecting one deselects the others.
        RadioGroup otherGroup = new RadioGroup();
        approve = new RadioButton("Approve (+1)", otherGroup, composite);
        reject = new RadioButton("Reject (-1)", otherGroup, composite);
        noScore = new RadioButton("No Score (~1)", otherGroup, composite);
        // The label names the vote being withdrawn; for example, a previous APPROVED reads
        // "Withdraw vote (your approval)".
        withdraw = new RadioButton("Withdraw vote (" + describeOutcome(outcome) + ")", otherGroup, composite);

        // Withdraw is never preselected, so confirming without a change keeps the previous vote,
        // except that a null vote becomes NEUTRAL.
        if (outcome == ReviewState.APPROVED) {
            approve.select();
        } else if (outcome == ReviewState.REJECTED) {
            reject.select();
        } else { // No outcome or NEUTRAL.
            noScore.select();
        }

        Control commentControl = editor.createControl(composite, "Comment");

        // Focus moves through the buttons from top to bottom, then to the editor.
        FocusOrder registry = FocusOrder.create();
        approve.addTo(registry);
        reject.addTo(registry);
        noScore.addTo(registry);
        withdraw.addTo(registry);
        editor.addTo(registry);
        registry.apply();

        GridBuilder layout = GridBuilder.create(composite);
        {
            layout.addColumn();
            layout.addGapColumn();
            layout.addFillColumn();
            {
                layout.add(approve, layout.row(), 0);
                layout.nextRow();
                layout.add(reject, layout.row(), 0);
                layout.nextRow();
                layout.add(noScore, layout.row(), 0);
                layout.nextRow();
                layout.add(withdraw, layout.row(), 0);
            }
            layout.addLargeGap();
            // The comment editor spans all three columns in a fixed row of 200 below the buttons.
            layout.placeSpanning(commentControl, layout.fixedRow(200), 0, 1, 3);
        }

        return composite;
    }

    @NotNull
    private static String describeOutcome(@Nullable ReviewState outcome) {
        if (outcome == null)
            return "You haven't reviewed yet";
        else if (outcome == ReviewState.APPROVED)
            return "your approval";
        else if (outcome == ReviewState.REJECTED)
            return "your rejection";
        else {
            // Only the three ReviewState constants can exist, so any non-null vote that reaches
            // this point is NEUTRAL.
            Checks.assertTrue(outcome == ReviewState.NEUTRAL);
            return "your no-score vote";
        }
    }

    @Nullable
    public ReviewState getOutcome() {
        return outcome;
    }

    public String getCommentText() {
        return commentText;
    }

}
