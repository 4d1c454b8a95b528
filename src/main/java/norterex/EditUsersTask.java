/*
 * Action that reads the user-editor dialog's result and, if it is not null, queues an
 * EditUsersCallback on the factory's repoRunner for the stored connection's location.
 */
package norterex;

class EditUsersTask extends AbstractAction {
  final UsersEditDialog dialog;
  final UsersEditorResult result;

  EditUsersTask(UsersEditorResult result, UsersEditDialog dialog) {
    this.result = result;
    this.dialog = dialog;
  }

  @Override
  protected void perform() {
    UserList userList = this.dialog.getResult();

    if (userList != null) {
      this.result.factory.repoRunner.submit(new EditUsersCallback(this, this.result.connection.getLocation(), userList), new ActionLabel("Edit Users"));
    }

  }
}
