/*
 * Lays out controls through a GridLayout whose cell order follows the order of the composite's
 * children. Columns and rows are declared first; each placement records the control's cell and
 * span, then rebuild reorders the children row by row. Rebuild also fills free cells with new
 * labels sized by their column and row kind, and hides and excludes children that were never
 * placed.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Places controls in a grid of typed columns (content, 8 px gap, fill) and rows (default, gap,
 * fixed height, growing). Each placement rebuilds the composite's GridLayout: children are ordered
 * row by row, free cells get empty labels, children not placed are excluded.
 */
final class GridBuilder {
    /**
     * Column kinds: a CONTENT column sizes to its content, a GAP column is 8 px wide when empty,
     * and a FILL column stretches horizontally.
     */
    private static final int CONTENT = 0, GAP = 1, FILL = 2;
    /**
     * Row kinds: a gap row or FIXED row sets the height of its empty cells, and a GROWING row
     * stretches vertically.
     */
    private static final int DEFAULT = 0, GAP_ROW = 1, FIXED = 2, GROWING = 3;

    private final Composite composite;
    private final List<Integer> columns = new ArrayList<>();
    /**
     * Each row is stored as {kind, height}; the height is used only by gap rows and fixed rows.
     */
    private final List<int[]> rows = new ArrayList<>();
    /**
     * Maps each control to {row, col, rowSpan, colSpan}; placing the same control again replaces
     * its cell.
     */
    private final Map<Control, int[]> placed = new LinkedHashMap<>();
    /**
     * Fillers are disposed and recreated on every rebuild.
     */
    private final List<Label> fillers = new ArrayList<>();
    /**
     * -1 means there is no current row, so the next row() call adds one.
     */
    private int cursor = -1;

    private GridBuilder(Composite composite) {
        this.composite = composite;
    }

    static GridBuilder create(Composite composite) {
        return new GridBuilder(composite);
    }

    /** Lays out the field's label and its filling control in their composite. */
    static void configure(InputField field) {
        // Uses one column when the field has no label and two when it has one; the control fills
        // its column horizontally.
        field.getControl().getParent().setLayout(new GridLayout(field.label == null ? 1 : 2, false));
        field.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    void addColumn() {
        columns.add(CONTENT);
    }

    void addGapColumn() {
        columns.add(GAP);
    }

    void addFillColumn() {
        columns.add(FILL);
    }

    /** The current row; a new default row if there is none. */
    int row() {
        if (cursor < 0) {
            cursor = addRow();
        }
        return cursor;
    }

    void nextRow() {
        cursor = -1;
    }

    private int newRow(int kind, int height) {
        rows.add(new int[] {kind, height});
        // Gap rows never become current, so the next row() call after a gap starts a new default
        // row.
        cursor = kind == GAP_ROW ? -1 : rows.size() - 1;
        return rows.size() - 1;
    }

    int addRow() {
        return newRow(DEFAULT, 0);
    }

    void addSmallGap() {
        newRow(GAP_ROW, 4);
    }

    void addLargeGap() {
        newRow(GAP_ROW, 12);
    }

    int fixedRow(int height) {
        return newRow(FIXED, height);
    }

    int addGrowingRow() {
        return newRow(GROWING, 0);
    }

    /** Label in col, control in col + 2, hint in col + 4 if that column exists; no label: the control spans the row. */
    void add(InputField field, int row, int col) {
        if (field.label == null) {
            // Example: with 5 columns and col 1, the control spans 4 columns, up to the last
            // column.
            placeSpanning(field.getControl(), row, col, 1, columns.size() - col);
            return;
        }
        add(field.label, row, col);
        add(field.getControl(), row, col + 2);
        // The hint is placed only if column col + 4 exists; otherwise it is left out.
        if (field.getHint() != null && col + 4 < columns.size()) {
            add(field.getHint(), row, col + 4);
        }
    }

    void add(Control control, int row, int col) {
        placeSpanning(control, row, col, 1, 1);
    }

    void placeSpanning(Control control, int row, int col, int rowSpan, int colSpan) {
        boolean fill = false;
        for (int c = col; c < col + colSpan; c++) {
            // The control fills and grabs horizontally if any column it spans is a FILL column.
            fill |= columns.get(c) == FILL;
        }
        // A row index past the declared rows is treated as a default row here; placeSpanningFilled
        // pads it in.
        boolean grow = row < rows.size() && rows.get(row)[0] == GROWING;
        placeSpanningFilled(control, row, col, rowSpan, colSpan, fill, grow, fill, grow);
    }

    void placeFilled(Control control, int row, int col, boolean fillH, boolean fillV, boolean grabH, boolean grabV) {
        placeSpanningFilled(control, row, col, 1, 1, fillH, fillV, grabH, grabV);
    }

    void placeSpanningFilled(Control control, int row, int col, int rowSpan, int colSpan,
                             boolean fillH, boolean fillV, boolean grabH, boolean grabV) {
        // Missing rows up to the last spanned row are added as default rows.
        while (rows.size() < row + rowSpan) {
            rows.add(new int[] {DEFAULT, 0});
        }
        GridData data = new GridData(fillH ? SWT.FILL : SWT.BEGINNING, fillV ? SWT.FILL : SWT.CENTER, grabH, grabV, colSpan, rowSpan);
        if (control.getLayoutData() instanceof GridData) {
            GridData old = (GridData) control.getLayoutData();
            // Size hints set on the control earlier survive the new layout data.
            data.widthHint = old.widthHint;
            data.heightHint = old.heightHint;
        }
        // In a fixed row, a control without its own height hint takes the row's height and fills
        // vertically.
        if (rows.get(row)[0] == FIXED && data.heightHint == SWT.DEFAULT) {
            data.heightHint = rows.get(row)[1];
            data.verticalAlignment = SWT.FILL;
        }
        control.setLayoutData(data);
        // The new GridData has exclude false and the control is made visible, which undoes an
        // earlier hiding by rebuild.
        control.setVisible(true);
        placed.put(control, new int[] {row, col, rowSpan, colSpan});
        rebuild();
    }

    private void rebuild() {
        for (Label filler : fillers) {
            filler.dispose();
        }
        fillers.clear();
        int cols = columns.size();
        // Cell (r, c) is stored at index r * cols + c; start holds the control anchored there, and
        // used marks every cell covered by a span.
        Control[] start = new Control[rows.size() * cols];
        boolean[] used = new boolean[rows.size() * cols];
        for (Map.Entry<Control, int[]> e : placed.entrySet()) {
            int[] p = e.getValue();
            start[p[0] * cols + p[1]] = e.getKey();
            for (int r = p[0]; r < p[0] + p[2]; r++) {
                for (int c = p[1]; c < p[1] + p[3]; c++) {
                    used[r * cols + c] = true;
                }
            }
        }
        Control previous = null;
        for (int i = 0; i < start.length; i++) {
            Control control = start[i];
            // Only cells that are neither anchored nor covered by a span get a filler, so spans
            // leave their extra cells empty.
            if (control == null && !used[i]) {
                Label filler = new Label(composite, SWT.NONE);
                int[] row = rows.get(i / cols);
                GridData data = new GridData(SWT.FILL, SWT.FILL, false, row[0] == GROWING);
                // An empty gap column is 8 px wide; in other columns a filler takes no width.
                data.widthHint = columns.get(i % cols) == GAP ? 8 : 0;
                // Example: an empty cell in a small gap row gets height 4, and in a large gap row
                // 12.
                data.heightHint = row[0] == GAP_ROW || row[0] == FIXED ? row[1] : 0;
                filler.setLayoutData(data);
                fillers.add(filler);
                control = filler;
            }
            if (control == null) {
                continue;
            }
            // The first control moves to the top and each later one goes directly below its
            // predecessor, so the child order matches the cell order that GridLayout reads.
            if (previous == null) {
                control.moveAbove(null);
            } else {
                control.moveBelow(previous);
            }
            previous = control;
        }
        for (Control child : composite.getChildren()) {
            // Children that were never placed are hidden and excluded, so they take no cell.
            if (!placed.containsKey(child) && !fillers.contains(child)) {
                GridData data = child.getLayoutData() instanceof GridData ? (GridData) child.getLayoutData() : new GridData();
                data.exclude = true;
                child.setLayoutData(data);
                child.setVisible(false);
            }
        }
        GridLayout layout = new GridLayout(cols, false);
        layout.marginWidth = 0;
        // Zero margins let the grid sit flush inside its composite.
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.layout(true);
    }
}
