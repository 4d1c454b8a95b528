package norterex;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/** A dialog that edits one item (null = a new one), checked against the other items. */
abstract class FormDialog extends AbstractDialog {
    private Object item;
    private Collection others;
    private UserSink sink;

    protected FormDialog(String title, String message, String heading, TaskListener listener) {
        super(SWT.DIALOG_TRIM | SWT.RESIZE, heading, message, listener);
        setTitle(title);
    }

    /** Shows the form; on OK the read item goes to sink. */
    public boolean edit(Object item, Collection others, UserSink sink) {
        this.item = item;
        this.others = others;
        this.sink = sink;
        return open(null);
    }

    @Override
    void createContent(Composite parent) {
        super.createContent(parent);
        if (item != null) {
            fillUser(item);
        }
    }

    @Override
    protected void saveState() {
        readUser(item, sink);
        super.saveState();
    }

    /** Checks the form against every other item; the first failure is the form's error. */
    protected void revalidate() {
        String error = null;
        for (Object other : others) {
            try {
                validateUser(other);
            } catch (ValidationException e) {
                error = e.getMessage() == null ? "" : e.getMessage();
                break;
            }
        }
        getValidation().report(this, error);
    }

    protected abstract void validateUser(Object other) throws ValidationException;

    protected abstract void readUser(Object item, UserSink sink);

    protected abstract void fillUser(Object item);
}
