/*
 * Edits a working copy of a user list. setUsers copies the list in and the table shows it. Add,
 * Edit, a double-click and Remove change the copy and redraw the table. Add and Edit open a user
 * dialog that gets the other users; its callback appends a new user, or leaves one already present
 * in place, and marks the copy modified. getResult hands out the list only when something changed.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import com.syntevo.base.gui.GuiFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.Nullable;

/**
 * Edits the users of the review database: add, edit and remove.
 */
public final class UsersEditDialog extends AbstractDialog {

    private final TaskListener listener;
    /**
     * The dialog's own list, so the caller's UserList is untouched until the result is built from
     * this copy.
     */
    private List<ReviewUser> users = new ArrayList<>();
    /**
     * Set by any add, edit or remove, even one that ends with the same users.
     */
    private boolean modified;
    private UserView view;

    public UsersEditDialog(String title, String description, TaskListener listener) {
        super(SWT.DIALOG_TRIM | SWT.RESIZE, title, description, listener);
        this.listener = listener;
    }

    public void setUsers(UserList userList) {
        users = new ArrayList<>(userList.getUsers());
    }

    @Override
    protected Control createControl(Composite parent) {
        Composite composite = GuiFactory.createComposite(parent);
        composite.setLayout(new GridLayout(2, false));
        // The cast assumes ViewProvider makes a UserView.
        view = (UserView) new ViewProvider().create();
        Control table = view.createControl(composite);
        // The table spans four grid rows in the first column, so the buttons stack beside it in
        // the second.
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4);
        data.widthHint = 450;
        data.heightHint = 250;
        table.setLayoutData(data);
        // Runs after createControl, because setUsers needs the table.
        view.setUsers(users);
        createButton(composite, "Add...").addListener(SWT.Selection, e -> editUser(null));
        Button edit = createButton(composite, "Edit...");
        Button remove = createButton(composite, "Remove");
        edit.addListener(SWT.Selection, e -> editUser(view.getSelection()));
        // Default selection on a row (double-click or Enter) edits it just as the Edit button
        // does.
        table.addListener(SWT.DefaultSelection, e -> editUser(view.getSelection()));
        remove.addListener(SWT.Selection, e -> {
            // Remove is enabled only while a row is selected, per updateButtons, so there is a
            // user to remove; buttons are re-checked afterwards because the selection is gone.
            users.remove(view.getSelection());
            modified = true;
            view.setUsers(users);
            updateButtons(edit, remove);
        });
        table.addListener(SWT.Selection, e -> updateButtons(edit, remove));
        updateButtons(edit, remove);
        return composite;
    }

    private void updateButtons(Button edit, Button remove) {
        edit.setEnabled(view.getSelection() != null);
        remove.setEnabled(view.getSelection() != null);
    }

    private void editUser(@Nullable Object user) {
        // Every user except the one being edited goes to the user dialog; for Add, user is null
        // and nothing is removed.
        List<ReviewUser> others = new ArrayList<>(users);
        others.remove(user);
        new UserEditDialog(user == null ? "Add User" : "Edit User", "Review User", listener).edit(user, others, edited -> {
            // A user not already in the list (by equals) is appended; one already there keeps its
            // place.
            if (!users.contains(edited)) {
                users.add(edited);
            }
            modified = true;
            view.setUsers(users);
        });
    }

    /**
     * The edited users, or null when nothing was changed.
     */
    @Nullable
    public UserList getResult() {
        // Example: opening and closing without a change gives null, while a single remove gives
        // the shorter list.
        return modified ? UserList.of(users) : null;
    }

    public boolean addAction(AbstractAction action) {
        return open(action);
    }

    private static Button createButton(Composite parent, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        return button;
    }
}
