/*
 * Holds the label, input control and hint label that subclasses create, and hands the control to a
 * focus order and the label to a label aligner.
 */
package norterex;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** An input control with an optional label and hint label. */
public abstract class InputField {
    protected Label label;
    protected Control control;
    protected Label hint;

    public Control getControl() {
        return control;
    }

    public Label getHint() {
        return hint;
    }

    public void setFocus() {
        control.setFocus();
    }

    public void addTo(FocusOrder order) {
        order.add(control);
    }

    public void alignLabel(LabelAligner aligner) {
        // A field without a label is skipped, so the aligner only sizes labels that exist.
        if (label != null) {
            aligner.add(label);
        }
    }
}
