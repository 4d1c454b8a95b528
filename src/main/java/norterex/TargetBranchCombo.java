/*
 * Read-only combo that shows branches by short name. It keeps the Branch objects in a list whose
 * indices match the combo's items, so an index maps both ways between row and branch.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** A labelled read-only combo of branches, shown by short name. */
final class TargetBranchCombo extends InputField {
    /**
     * Indexed like the combo's items; setItems clears and refills both together to keep them
     * aligned.
     */
    private final List<Branch> branches = new ArrayList<>();

    TargetBranchCombo(AbstractDialog owner, String labelText, Composite parent) {
        label = new Label(parent, SWT.NONE);
        label.setText(labelText);
        control = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
    }

    /**
     * Every item must be a Branch, since each one is cast on the way in.
     */
    void setItems(List items) {
        branches.clear();
        Combo combo = (Combo) control;
        combo.removeAll();
        for (Object item : items) {
            branches.add((Branch) item);
            combo.add(((Branch) item).getShortName());
        }
    }

    /**
     * A branch that isn't listed gives index -1, which SWT's Combo ignores, so the current
     * selection stays.
     */
    void select(Branch branch) {
        ((Combo) control).select(branches.indexOf(branch));
    }

    Branch getSelection() {
        // With no selection the index is -1, which gives null.
        int index = ((Combo) control).getSelectionIndex();
        return index < 0 ? null : branches.get(index);
    }

    InputField getField() {
        return this;
    }
}
