/*
 * Filters rows by handing each row's text to a MessageMatcher built from the pull-request context
 * and the action executor. accepts delegates to matches, and apply casts the row and passes its
 * text to the matcher's update.
 */
package norterex;

public final class CommentFilter extends AbstractRowFilter {
    private final MessageMatcher matcher;

    public CommentFilter(PullRequestContext context, RowModel rowModel, ActionExecutor actions) {
        // The superclass receives rowModel before it is checked, so a null model reaches that
        // constructor before this exception can be thrown.
        super(rowModel);

        if(context == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[] {"0"}));
        } else if(rowModel == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[] {"1"}));
        } else if(actions == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[] {"2"}));
        } else {
            matcher = new MessageMatcher(context, actions);
            // Registration comes last, after the matcher is assigned, so the model never sees this
            // filter without one.
            rowModel.addFilter(this);
        }
    }

    protected boolean matches(RowModel row) {
        if(row == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[] {"0"}));
        } else {
            return matcher.matches(row.getText(false));
        }
    }

    protected void applyComment(RowModel row) {
        if(row == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[] {"0"}));
        } else {
            matcher.update(row.getText(false));
        }
    }

    @Override
    protected boolean accepts(RowModel row) {
        return matches(row);
    }

    @Override
    protected void apply(Object row) {
        // A row that is not a RowModel throws ClassCastException here.
        applyComment((RowModel) row);
    }
}
