/*
 * Applies a user list to the review database on a supplied connection: execute rejects null
 * arguments, wraps the connection in a ReviewDatabase and calls UserList.syncUsers, doing the same
 * as EditUsersCallback.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class ShowUsersTask extends ConnectionCallback {
  final UserList userList;
  final EditUsersTask owner;

  ShowUsersTask(EditUsersTask owner, RepoLocation context, UserList userList) {
    super(context);
    this.owner = owner;
    this.userList = userList;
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
      // The list and request options pass straight to syncUsers on a ReviewDatabase over this
      // connection; a RemoteException from it leaves execute, and a successful sync returns null.
      ReviewDatabase builder = new ReviewDatabase(connection);
      UserList.syncUsers(userList, builder, requestOptions);
      return null;
    }
  }
}
