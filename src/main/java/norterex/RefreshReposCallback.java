/*
 * Refreshes the repository held by the owning RefreshReposTask through that task's
 * PullRequestSender when the task runner calls execute; the connection and response arguments are
 * checked for null but not otherwise used.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class RefreshReposCallback extends ConnectionCallback {
  final RefreshReposTask task;

  RefreshReposCallback(RefreshReposTask task, RepoLocation context) {
    super(context);
    this.task = task;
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
      // Sender and repository are both read from the task at execute time; the task fixed the
      // repository at construction, so every run refreshes the same one, and the callback returns
      // null.
      this.task.sender.refresh(this.task.repo);
      return null;
    }
  }
}
