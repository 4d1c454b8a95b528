/*
 * Provides a resizable dialog around a markdown editor, and the factories differ only in the
 * heading. Callers set the initial text before the control is created, because createControl
 * copies it into the editor. saveState copies the edited text back, so getText returns the initial
 * text until then. Validation rejects blank text.
 */
package norterex;

import com.syntevo.sc.markdown.MarkdownEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The editor of a comment's (or a pull request's) markdown text.
 */
public final class CommentSource extends AbstractDialog {

    private MarkdownEditor editor;
    /**
     * Starts empty, so a dialog opened without setText shows an empty editor.
     */
    private String text = "";

    private CommentSource(Shell parent, String heading) {
        super(SWT.DIALOG_TRIM | SWT.RESIZE, parent, heading, "The text is written in Markdown.");
    }

    public static CommentSource forNewComment(Shell parent, TaskListener listener) {
        return new CommentSource(parent, "Add Review Comment");
    }

    public static CommentSource forEdit(Shell parent, TaskListener listener) {
        return new CommentSource(parent, "Edit Review Comment");
    }

    public static CommentSource forReply(Shell parent, TaskListener listener) {
        return new CommentSource(parent, "Reply to Review Comment");
    }

    public static CommentSource forPullRequest(Shell parent, TaskListener listener) {
        return new CommentSource(parent, "Edit Pull Request");
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The text as saved when the dialog was confirmed.
     */
    public String getText() {
        return text;
    }

    @Override
    protected Control createControl(Composite parent) {
        editor = new MarkdownEditor();
        Control composite = editor.createControl(parent, "Comment");
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The cast assumes that the editor's control is an SWT Text whose layout data is GridData;
        // both are then used to set the preferred size.
        Text control = (Text) editor.getControl();
        control.setText(text);
        ((GridData) control.getLayoutData()).widthHint = 450;
        ((GridData) control.getLayoutData()).heightHint = 150;
        editor.addValidator(getValidation(), field -> {
            // isBlank also treats text of only whitespace as empty, so a comment made of spaces
            // fails validation.
            if (editor.getText().isBlank()) {
                throw new ValidationException("Enter a comment.");
            }
        });
        return composite;
    }

    @Override
    protected void saveState() {
        // Reads the editor's current text, so a confirmed edit replaces the text given by setText.
        text = editor.getText();
        super.saveState();
    }
}
