/*
 * Table of users with one SWT column per TableColumn, filled cell by cell from each column's text.
 * A copy of the list is kept in row order, so a selected row index maps back to its user.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/** A table of users: name, email, aliases. */
final class UserView implements View {
    /**
     * The order here sets both the header order and the cell index that each column fills.
     */
    private final TableColumn[] columns = {new NameColumn(), new EmailColumn(), new AliasesColumn()};
    private final List users = new ArrayList();
    private Table table;

    @Override
    public Control createControl(Composite parent) {
        table = new Table(parent, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
        table.setHeaderVisible(true);
        for (TableColumn column : columns) {
            org.eclipse.swt.widgets.TableColumn c = new org.eclipse.swt.widgets.TableColumn(table, SWT.NONE);
            c.setText(column.getTitle());
            c.setWidth(150);
        }
        return table;
    }

    /**
     * Needs createControl to have run first, because the table is used here; null cell text is
     * shown as empty.
     */
    void setUsers(List users) {
        this.users.clear();
        this.users.addAll(users);
        table.removeAll();
        for (Object user : users) {
            TableItem item = new TableItem(table, SWT.NONE);
            for (int i = 0; i < columns.length; i++) {
                String text = columns[i].getText(user);
                item.setText(i, text == null ? "" : text);
            }
        }
    }

    /** The selected user, or null. */
    ReviewUser getSelection() {
        int index = table.getSelectionIndex();
        // Works only because the users list and the table rows are filled together, in the same
        // order, by setUsers.
        return index < 0 ? null : (ReviewUser) users.get(index);
    }
}
