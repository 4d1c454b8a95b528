/*
 * Fetches one repository into the review database on a connection supplied by the task runner:
 * execute rejects null arguments, then calls ReviewDatabase.fetch for the repository that the
 * owning task's source returns.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class FetchRepositoriesCallback extends ConnectionCallback {
  final FetchRepositoriesTask task;

  FetchRepositoriesCallback(FetchRepositoriesTask task, RepoLocation context) {
    super(context);
    this.task = task;
  }

  @Override
  @Nullable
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
      // The repository is read from task.source when execute runs, not when the callback is built,
      // so it reflects the source at that moment; the result is null, and a RemoteException from
      // fetch propagates to the caller of execute.
      ReviewDatabase builder = new ReviewDatabase(connection);
      builder.fetch(this.task.source.getRepo(), true, null);
      return null;
    }
  }
}
