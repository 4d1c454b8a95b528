/*
 * Dialog that asks for the comment to log when a pull request is closed, and its OK button reads
 * "Close". createControl lays out one labeled comment field with its hint. saveState copies the
 * field text into comment, where ClosePullRequestOperation later reads it.
 */
package norterex;

import com.syntevo.base.gui.GuiFactory;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class ClosePullRequestDialog
extends AbstractDialog {
    private LabeledField commentField;
    private String comment;

    @Override
    protected Control createControl(@NotNull Composite composite) {
        if (composite == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        Composite panel = GuiFactory.createComposite(composite);
        this.commentField = new LabeledField("Comment", true, panel);
        LabelAligner labelAligner = LabelAligner.create();
        this.commentField.alignLabel(labelAligner);
        labelAligner.apply();
        GridBuilder gridBuilder = GridBuilder.create(panel);
        gridBuilder.addFillColumn();
        gridBuilder.addRow();
        gridBuilder.addSmallGap();
        // The comment field fills row 0 of the single filling column. After a small gap, a fixed
        // row of height 40 at index 2 holds the field's hint.
        gridBuilder.fixedRow(40);
        gridBuilder.placeFilled(this.commentField.getControl(), 0, 0, true, true, true, false);
        gridBuilder.add(this.commentField.getHint(), 2, 0);
        if (panel == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return panel;
    }

    @Override
    protected void saveState() {
        this.comment = this.commentField.getText();
        super.saveState();
    }

    /**
     * Null until saveState has copied the field text; ClosePullRequestOperation adds a comment
     * suffix to the log message only when this is non-null.
     */
    public String getComment() {
        return this.comment;
    }

    public ClosePullRequestDialog(@NotNull TaskListener taskListener) {
        super(268437616, "Close Pull Request", "Enter the comment which will be logged when closing the pull request.", taskListener);
        if (taskListener == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        this.setImage(ReviewImages.getClosePullRequestImage());
        this.getOkButton().setText("Close");
    }
}
