/*
 * Builds a confirmation dialog whose OK button carries the given label. It uses the given icon, or
 * else the system warning or question image. createControl adds only an empty composite, so the
 * dialog gets no input controls of its own.
 */
package norterex;

import com.syntevo.q.gui.Icon;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Asks to confirm an action; OK carries the action's label. */
final class ConfirmDialog extends AbstractDialog {
    ConfirmDialog(String title, String summary, String message, String okLabel, boolean warning, Icon icon, TaskListener listener) {
        super(SWT.DIALOG_TRIM, summary, message, listener);
        setTitle(title);
        getOkButton().setText(okLabel);
        if (icon != null) {
            setImage(icon);
        } else {
            // With no icon, warning picks the system warning image over the question image.
            imageLabel.setImage(shell.getDisplay().getSystemImage(warning ? SWT.ICON_WARNING : SWT.ICON_QUESTION));
        }
    }

    @Override
    protected Control createControl(Composite parent) {
        return new Composite(parent, SWT.NONE);
    }
}
