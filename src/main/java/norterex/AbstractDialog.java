/*
 * Builds a modal SWT shell with a header (image label spanning two rows, bold heading, wrapping
 * message), a content area the subclass fills in createControl, and an OK/Cancel row. open()
 * drives it: it creates the content, runs every validator so OK starts in the right state, sizes
 * the shell, then runs an event loop until the shell is disposed. The Binder reports back through
 * showStatus and the OK button's enabled state. OK saves state, sets confirmed and disposes the
 * shell; Cancel or the window close leaves confirmed false, so open() returns false.
 */
package norterex;

import com.syntevo.common.gui.FontStyle;
import com.syntevo.q.gui.DialogSizes;
import com.syntevo.q.gui.Icon;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A modal dialog: a header (image, heading, message line), the subclass's content, OK and Cancel.
 * OK is enabled while every registered field is valid.
 */
public abstract class AbstractDialog {
    final Shell shell;
    final Label imageLabel;
    private final Label messageLabel;
    private final String message;
    private final Composite content;
    private final Button okButton;
    /**
     * Built during field initialisation; the Binder only keeps this reference until fields
     * register, by which time okButton and messageLabel exist.
     */
    private final Binder validation = new Binder(this);
    private DialogSizes.Entry size;
    private boolean confirmed;

    protected AbstractDialog(int style, String heading, String message, TaskListener listener) {
        this(style, listener.getShell(), heading, message);
    }

    protected AbstractDialog(int style, Shell parent, String heading, String message) {
        this.message = message;
        // APPLICATION_MODAL is always added, so whatever style the caller passes, the dialog
        // blocks input to the rest of the application.
        shell = new Shell(parent, style | SWT.APPLICATION_MODAL);
        shell.setLayout(new GridLayout());
        Composite header = new Composite(shell, SWT.NONE);
        header.setLayout(new GridLayout(2, false));
        header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        imageLabel = new Label(header, SWT.NONE);
        // Spanning two rows keeps the image to the left of both the heading and the message below
        // it.
        imageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 2));
        Label headingLabel = new Label(header, SWT.NONE);
        headingLabel.setText(heading);
        headingLabel.setFont(FontStyle.HEADER.getFont(headingLabel.getFont()));
        messageLabel = new Label(header, SWT.WRAP);
        messageLabel.setText(message);
        GridData messageData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // The width hint gives the wrapping label a width to wrap at; without it a long message or
        // error would widen the shell instead.
        messageData.widthHint = 300;
        messageLabel.setLayoutData(messageData);
        content = new Composite(shell, SWT.NONE);
        content.setLayout(new GridLayout());
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Composite buttons = new Composite(shell, SWT.NONE);
        buttons.setLayout(new GridLayout(2, true));
        buttons.setLayoutData(new GridData(SWT.END, SWT.BOTTOM, true, false));
        okButton = new Button(buttons, SWT.PUSH);
        okButton.setText("OK");
        okButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button cancel = new Button(buttons, SWT.PUSH);
        cancel.setText("Cancel");
        cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Enter in the dialog presses OK, which does nothing while the Binder keeps OK disabled.
        shell.setDefaultButton(okButton);
        // State is saved before dispose because the widgets must still exist to be read; confirmed
        // is set here and read by open() once its loop ends.
        okButton.addListener(SWT.Selection, e -> {
            saveState();
            confirmed = true;
            shell.dispose();
        });
        // Closing disposes the shell as the window's close box does, so both end open()'s loop
        // with confirmed still false.
        cancel.addListener(SWT.Selection, e -> shell.close());
    }

    protected abstract Control createControl(Composite parent);

    /** Remembers the dialog size; subclasses save their values first, then call this. */
    protected void saveState() {
        // Without a size entry from setSize, nothing is remembered.
        if (size != null) {
            size.remember(shell.getSize());
        }
    }

    protected void focusInitial() {
        // The Binder keeps registration order, so focus goes to the first field the subclass
        // registered, else to OK.
        InputField first = validation.firstField();
        if (first != null) {
            first.setFocus();
        } else {
            okButton.setFocus();
        }
    }

    void createContent(Composite parent) {
        createControl(parent);
    }

    void showStatus(String error) {
        // A null error restores the original message and the default colour; any other text is
        // shown in red.
        messageLabel.setText(error == null ? message : error);
        messageLabel.setForeground(error == null ? null : shell.getDisplay().getSystemColor(SWT.COLOR_RED));
    }

    public Button getOkButton() {
        return okButton;
    }

    public Binder getValidation() {
        return validation;
    }

    public void setTitle(String title) {
        shell.setText(title);
    }

    public void setImage(Icon icon) {
        imageLabel.setImage(icon.getImage(shell.getDisplay()));
    }

    public void setSize(DialogSizes.Entry entry) {
        size = entry;
    }

    /** Shows the dialog and waits; on OK runs onOk (if any) and returns true. */
    public boolean open(AbstractAction onOk) {
        createContent(content);
        // Runs after createContent so the fields registered there are checked at once and OK is
        // disabled if an initial value is invalid.
        validation.validateAll();
        if (size == null) {
            shell.pack();
        } else {
            // A negative remembered height means only the width counts: with width 500 and height
            // -1 the shell gets 500 by the height its layout needs at 500.
            int height = size.getHeight() >= 0 ? size.getHeight() : shell.computeSize(size.getWidth(), SWT.DEFAULT).y;
            shell.setSize(size.getWidth(), height);
        }
        shell.open();
        focusInitial();
        Display display = shell.getDisplay();
        // This nested loop returns only once OK disposes the shell or Cancel or the close box
        // closes it.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // onOk runs after the shell is disposed, so it must not use this dialog's widgets.
        if (confirmed && onOk != null) {
            onOk.invoke();
        }
        return confirmed;
    }
}
