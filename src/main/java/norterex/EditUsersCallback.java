/*
 * Saves an edited user list to the review database once a connection is available: execute rejects
 * null arguments, wraps the connection in a ReviewDatabase and passes the list and request options
 * to UserList.syncUsers.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class EditUsersCallback extends ConnectionCallback {
  final UserList userList;
  final EditUsersTask task;

  EditUsersCallback(EditUsersTask task, RepoLocation context, UserList userList) {
    super(context);
    this.userList = userList;
    this.task = task;
  }

  @Override
  protected TaskExecutable execute(@NotNull RepoLocation sessionRef, @NotNull Connection connection, @NotNull ResponseBody responseBody, @NotNull ResponseMeta responseMeta, @NotNull RequestOptions requestOptions, @NotNull ResponseHandler handler) throws RemoteException {
    if (sessionRef == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    } else if (connection == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
    } else if (responseBody == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
    } else if (responseMeta == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
    } else if (requestOptions == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "4"));
    } else if (handler == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "5"));
    } else {
      // The ReviewDatabase is built on the supplied connection, so the sync runs in this
      // callback's session; execute returns null, giving no follow-up TaskExecutable, and a
      // RemoteException from the sync propagates out of execute.
      ReviewDatabase builder = new ReviewDatabase(connection);
      UserList.syncUsers(userList, builder, requestOptions);
      return null;
    }
  }
}
