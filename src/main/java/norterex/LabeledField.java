/*
 * Creates three widgets in the parent, in this order: a label with a trailing colon, a bordered
 * text control, and a dark-red hint label. A grid layout therefore places them as consecutive
 * cells. getValue passes the text through Tokenizer.trimToNull. getText returns the raw text for
 * single-line fields and that trimmed value for multi-line fields.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** A labelled text field with a hint line for its error. */
final class LabeledField extends InputField implements TextInput {
    private final boolean multiLine;

    LabeledField(String labelText, boolean multiLine, Composite parent) {
        this.multiLine = multiLine;
        label = new Label(parent, SWT.NONE);
        label.setText(labelText + ":");
        // Multi-line fields wrap and scroll vertically. Single-line fields do neither.
        control = new Text(parent, SWT.BORDER | (multiLine ? SWT.MULTI | SWT.WRAP | SWT.V_SCROLL : SWT.SINGLE));
        hint = new Label(parent, SWT.NONE);
        hint.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
    }

    static LabeledField create(String labelText, Composite parent) {
        return new LabeledField(labelText, false, parent);
    }

    @Override
    public Text getControl() {
        // The cast holds because the constructor stores a Text in control.
        return (Text) control;
    }

    void setText(String text) {
        // A null text clears the field, because SWT's Text.setText rejects null.
        getControl().setText(text == null ? "" : text);
    }

    void setPreferredSize(Point size) {
        // A new GridData replaces any earlier layout data, so only the two size hints are set.
        GridData data = new GridData();
        data.widthHint = size.x;
        data.heightHint = size.y;
        control.setLayoutData(data);
    }

    /** Single-line: as typed; multi-line: trimmed, null when blank. */
    String getText() {
        return multiLine ? getValue() : getControl().getText();
    }

    @Override
    public String getValue() {
        return Tokenizer.trimToNull(getControl().getText());
    }
}
