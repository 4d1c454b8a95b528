/*
 * Loads the data for the user editor: create opens a connection for the stored location through
 * the session handle, loads the user list from a ReviewDatabase on it, closes the connection and
 * wraps the list in a UsersEditorResult that keeps this factory for the later save.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class UsersEditorFactory implements TaskFactoryBase<SessionHandle> {
  final RepoLocation repoLocation;
  final TaskQueue repoRunner;
  final JobOwner owner;

  UsersEditorFactory(JobOwner owner, RepoLocation repoLocation, TaskQueue repoRunner) {
    this.owner = owner;
    this.repoLocation = repoLocation;
    this.repoRunner = repoRunner;
  }

  @Override
  @Nullable
  public TaskExecutable create(@NotNull SessionHandle sessionHandle, @NotNull RequestOptions requestOptions, @NotNull ResponseHandler handler, @NotNull TaskListener listener) {
    if (sessionHandle == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    } else if (requestOptions == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
    } else if (handler == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
    } else if (listener == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
    } else {
      Connection connection = sessionHandle.open(this.repoLocation);

      UserList userList;

      // close() sits in finally, so the connection is closed even when loading throws; the
      // exception then leaves create and no result is built. On success the closed connection is
      // still passed on, and EditUsersTask later reads its location.
      try {
        ReviewDatabase builder = new ReviewDatabase(connection);

        userList = UserList.load(builder);
      } finally {
        connection.close();
      }

      return new UsersEditorResult(this, userList, connection);
    }
  }
}
