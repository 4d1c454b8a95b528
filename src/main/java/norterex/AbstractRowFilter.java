package norterex;

/** A filter of a RowModel's children; the root's text is the filter text. */
public abstract class AbstractRowFilter {
    protected AbstractRowFilter(RowModel rowModel) {
    }

    /** Whether the row stays visible. */
    protected abstract boolean accepts(RowModel row);

    /** Takes the new filter text of the root row. */
    protected abstract void apply(Object source);
}
