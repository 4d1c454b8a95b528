/*
 * Collects controls in the order given, then sets the tab list of the nearest composite that
 * contains all of them. Each control is replaced by its ancestor that is a direct child of that
 * composite.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** The tab order of some controls, set on their nearest common parent. */
public final class FocusOrder {
    private final List<Control> controls = new ArrayList<>();

    private FocusOrder() {
    }

    public static FocusOrder create() {
        return new FocusOrder();
    }

    void add(Control control) {
        controls.add(control);
    }

    public void apply() {
        if (controls.isEmpty()) {
            return;
        }
        Composite parent = controls.get(0).getParent();
        // Starts at the first control's parent and walks upwards until one composite is an
        // ancestor of every control.
        while (!isCommonParent(parent)) {
            parent = parent.getParent();
        }
        List<Control> order = new ArrayList<>();
        for (Control c : controls) {
            // Controls nested deeper are replaced by their ancestor that sits directly under the
            // common parent.
            while (c.getParent() != parent) {
                c = c.getParent();
            }
            // Several controls in the same child composite give that child only one tab stop, at
            // the position of the first of them.
            if (!order.contains(c)) {
                order.add(c);
            }
        }
        parent.setTabList(order.toArray(new Control[0]));
    }

    private boolean isCommonParent(Composite parent) {
        for (Control control : controls) {
            Control c = control.getParent();
            // A control counts as contained when walking up its parents reaches the candidate
            // composite; reaching null means it is not.
            while (c != null && c != parent) {
                c = c.getParent();
            }
            if (c == null) {
                return false;
            }
        }
        return true;
    }
}
