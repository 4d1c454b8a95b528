/*
 * An InputField around an SWT radio button that registers itself with a RadioGroup on creation.
 * Selection state is read from the button itself, but selecting goes through the group.
 */
package norterex;

import com.syntevo.q.gui.RadioGroup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/** A radio button of a {@link RadioGroup}. */
final class RadioButton extends InputField {
    private final RadioGroup group;

    RadioButton(String text, RadioGroup group, Composite parent) {
        this.group = group;
        Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        control = button;
        group.add(button);
    }

    boolean isSelected() {
        return ((Button) control).getSelection();
    }

    void select() {
        group.select((Button) control);
    }
}
