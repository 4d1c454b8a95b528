/*
 * Shows the loaded users: show builds an Edit Users dialog bound to the listener, fills it with
 * the list and attaches an EditUsersTask that later saves the dialog's result through the
 * factory's repoRunner.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class UsersEditorResult implements TaskExecutable {
  final UserList userList;
  final Connection connection;
  final UsersEditorFactory factory;

  UsersEditorResult(UsersEditorFactory factory, UserList userList, Connection connection) {
    this.factory = factory;
    this.userList = userList;
    this.connection = connection;
  }

  @Override
  public void show(@NotNull TaskListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    } else {
      UsersEditDialog dialog = new UsersEditDialog("Edit Users", "Edit review database users", listener);

      dialog.setUsers(this.userList);
      dialog.addAction(new EditUsersTask(this, dialog));
    }
  }
}
