package norterex;

class PollRepositoriesTask extends AbstractAction {
  final RepoSource source;
  final RepoLocation repoLocation;
  final PullRequestSender sender;
  final TextMatcher matcher;

  PollRepositoriesTask(TextMatcher matcher, RepoSource source, RepoLocation repoLocation, PullRequestSender sender) {
    this.matcher = matcher;
    this.source = source;
    this.repoLocation = repoLocation;
    this.sender = sender;
  }

  @Override
  protected void perform() {
    // The repository is read once, when the action runs, and fixed into the callback. The cast
    // throws ClassCastException for any other type.
    RepositoryRef repository = (RepositoryRef) this.source.getRepo();
    this.matcher.taskRunner.getExecutor().submit(new PollRepositoriesCallback(this, this.repoLocation, repository), this.matcher.getContext());
  }
}
