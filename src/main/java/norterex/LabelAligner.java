/*
 * Collects labels through add. apply then measures each label's preferred width and sets the
 * largest width as the widthHint of every label, so all of them take the same column width.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;

/** Gives labels the width of the widest one. */
public final class LabelAligner {
    private final List<Label> labels = new ArrayList<>();

    private LabelAligner() {
    }

    public static LabelAligner create() {
        return new LabelAligner();
    }

    void add(Label label) {
        labels.add(label);
    }

    public void apply() {
        int width = 0;
        for (Label label : labels) {
            width = Math.max(width, label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        }
        for (Label label : labels) {
            // Existing GridData keeps its other settings and only the width hint changes. Any
            // other kind of layout data is replaced by a new GridData.
            GridData data = label.getLayoutData() instanceof GridData ? (GridData) label.getLayoutData() : new GridData();
            data.widthHint = width;
            label.setLayoutData(data);
        }
    }
}
