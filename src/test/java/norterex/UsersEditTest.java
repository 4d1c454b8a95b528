/*
 * Drives the users dialog and the single-user dialog through their SWT widgets. Dialogs open
 * modally, so each test arms a handler for the next new shell before the call that opens it. The
 * handler finds text fields and buttons by walking the widget tree and fires selection events
 * directly. The first test adds, edits and removes users and checks what the database holds after
 * OK; the second checks when the user dialog enables OK.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jgit.api.Git;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsersEditTest {
    @TempDir
    File tmp;
    /**
     * Parent shell for the dialogs; disposed after each test.
     */
    final Shell window = new Shell(Display.getDefault());
    final TaskListener listener = new TaskListener(window, null);

    @AfterEach
    void dispose() {
        window.dispose();
    }

    /**
     * Depth-first in child order, so the indices callers use follow the order the dialog created
     * its controls.
     */
    static <T extends Control> List<T> find(Composite parent, Class<T> type, List<T> found) {
        for (Control c : parent.getChildren()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Composite) {
                find((Composite) c, type, found);
            }
        }
        return found;
    }

    static Button button(Shell shell, String text) {
        // First button whose text equals the label exactly; get() throws if none, which fails the
        // handler.
        return find(shell, Button.class, new ArrayList<>()).stream().filter(b -> b.getText().equals(text)).findFirst().get();
    }

    /** Runs action on the next dialog once it is open; a failure is kept and the dialog closed, so no test hangs. */
    static void onNext(List<Throwable> errors, java.util.function.Consumer<Shell> action) {
        // Queued with asyncExec so it runs from the event loop; on failure the error is kept and
        // the shell disposed, ending its modal loop so the test can finish.
        TestRepos.onNextDialog(shell -> shell.getDisplay().asyncExec(() -> {
            try {
                action.accept(shell);
            } catch (Throwable t) {
                errors.add(t);
                shell.dispose();
            }
        }));
    }

    static void press(Shell shell, String text) {
        button(shell, text).notifyListeners(SWT.Selection, null);
    }

    /** Fills name, email and aliases of the user dialog; tells whether OK is enabled then. */
    static boolean fill(Shell shell, String name, String email, String aliases) {
        List<Text> texts = find(shell, Text.class, new ArrayList<>());
        texts.get(0).setText(name);
        texts.get(1).setText(email);
        texts.get(2).setText(aliases);
        // Each call overwrites all three fields, so its result depends only on these values.
        return button(shell, "OK").isEnabled();
    }

    @Test
    void editUsersAddsEditsAndRemovesAndSavesOnOk() throws Exception {
        try (Git git = TestRepos.init(tmp)) {
            RepoLocation location = new RepoLocation(tmp);
            Connection c = Connection.open(location);
            try {
                UserList.syncUsers(UserList.of(List.of(ReviewUser.of("ann@example.com", "Ann", null, List.of("ann")),
                        ReviewUser.of("bob@example.com", "Bob", null, List.of("bob")))), new ReviewDatabase(c), RequestOptions.DEFAULT);
            } finally {
                c.close();
            }
            List<Throwable> errors = new ArrayList<>();
            AtomicBoolean saved = new AtomicBoolean();
            List<String> rows = new ArrayList<>();
            TaskQueue queue = new TaskQueue(listener);
            // Each nested handler is armed just before the press that opens its dialog, since
            // onNextDialog ignores shells already open when called.
            onNext(errors, users -> {
                Table table = find(users, Table.class, new ArrayList<>()).get(0);
                // Only the first row is recorded: Ann with her email and alias.
                rows.add(table.getItem(0).getText(0) + "|" + table.getItem(0).getText(1) + "|" + table.getItem(0).getText(2));
                onNext(errors, add -> {
                    fill(add, "Cid", "cid@example.com", "cid c_2");
                    press(add, "OK");
                });
                press(users, "Add...");
                // Row 1 is bob; select alone sends no event, so the selection event is sent by
                // hand for the dialog to see bob chosen before Edit.
                table.select(1);
                table.notifyListeners(SWT.Selection, null);
                onNext(errors, edit -> {
                    fill(edit, "Robert", "bob@example.com", "bob");
                    press(edit, "OK");
                });
                press(users, "Edit...");
                // Row 0 is Ann, so Remove leaves Robert and Cid.
                table.select(0);
                press(users, "Remove");
                // The listener is added only now and saved reset, so the flag marks the save that
                // OK triggers.
                location.addListener(l -> saved.set(true));
                saved.set(false);
                press(users, "OK");
            });
            queue.submit(new UsersEditorFactory(null, location, queue), new ActionLabel("Edit Users"));
            // Stops at the save or at the first recorded failure.
            TestRepos.waitFor(() -> saved.get() || !errors.isEmpty());
            queue.dispose();
            assertEquals(List.of(), errors);
            assertEquals(List.of("Ann|ann@example.com|ann"), rows);
            c = Connection.open(location);
            try {
                List<String> users = new ArrayList<>();
                for (ReviewUser u : (List<ReviewUser>) UserList.load(new ReviewDatabase(c)).getUsers()) {
                    users.add(u.getName() + "|" + u.getEmail() + "|" + u.getAliases());
                }
                // Aliases typed as "cid c_2" come back as [c_2, cid], not in typed order.
                assertEquals(List.of("Robert|bob@example.com|[bob]", "Cid|cid@example.com|[c_2, cid]"), users);
            } finally {
                c.close();
            }
        }
    }

    @Test
    void userDialogRefusesMissingEmailBadAliasAndDuplicate() {
        ReviewUser ann = ReviewUser.of("ann@example.com", "Ann", null, List.of("ann"));
        List<Throwable> errors = new ArrayList<>();
        List<Boolean> ok = new ArrayList<>();
        AtomicReference<ReviewUser> read = new AtomicReference<>();
        // Expected in turn: no email refused; valid; "cid, c-2" refused; Ann's name and email
        // refused; her email in another case refused; her email with another name refused; valid
        // again, then OK.
        onNext(errors, shell -> {
            ok.add(fill(shell, "Cid", "", "cid"));
            ok.add(fill(shell, "Cid", "cid@example.com", "cid"));
            ok.add(fill(shell, "Cid", "cid@example.com", "cid, c-2"));
            ok.add(fill(shell, "Ann", "ann@example.com", "cid"));
            ok.add(fill(shell, "Ann", "Ann@example.com", "cid"));
            ok.add(fill(shell, "Cid", "ann@example.com", "cid"));
            ok.add(fill(shell, "Cid", "cid@example.com", "cid"));
            press(shell, "OK");
        });
        // edit blocks in the dialog's loop until it closes and returns whether it was confirmed;
        // the list holding Ann is what duplicates are checked against, and read receives the
        // entered user.
        boolean confirmed = new UserEditDialog("Add User", "Add User", listener).edit(null, List.of(ann), read::set);
        assertEquals(List.of(), errors);
        assertTrue(confirmed);
        assertEquals(List.of(false, true, false, false, false, true, true), ok);
        assertEquals("cid@example.com", read.get().getEmail());
    }
}
