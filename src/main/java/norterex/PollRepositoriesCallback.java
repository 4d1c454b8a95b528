/*
 * Refreshes a repository through the owning task's PullRequestSender when the task runner invokes
 * execute; the connection and response objects are only checked for null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class PollRepositoriesCallback extends ConnectionCallback {
  final RepositoryRef repo;
  final PollRepositoriesTask task;

  /**
   * The repository is fixed here, taken by PollRepositoriesTask from its source when the action
   * was performed, so later changes to the source do not affect this callback.
   */
  PollRepositoriesCallback(PollRepositoriesTask task, RepoLocation context, RepositoryRef repository) {
    super(context);
    this.task = task;
    this.repo = repository;
  }

  @Override
  protected TaskExecutable execute(@NotNull RepoLocation sessionRef, @NotNull Connection connection, @NotNull ResponseBody responseBody, @NotNull ResponseMeta responseMeta, @NotNull RequestOptions requestOptions, @NotNull ResponseHandler handler) {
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
      // Unlike the connection-using callbacks, execute declares no RemoteException; it returns
      // null after the refresh.
      this.task.sender.refresh(this.repo);
      return null;
    }
  }
}
