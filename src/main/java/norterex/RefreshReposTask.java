package norterex;

class RefreshReposTask extends AbstractAction {
  final RepoLocation repoLocation;
  final PullRequestSender sender;
  final RepositoryRef repo;
  final TextMatcher matcher;

  RefreshReposTask(TextMatcher matcher, RepoLocation repoLocation, PullRequestSender sender, RepositoryRef repo) {
    this.matcher = matcher;
    this.repoLocation = repoLocation;
    this.sender = sender;
    this.repo = repo;
  }

  @Override
  protected void perform() {
    // The refresh runs later on the matcher's executor, not inside run(); repoLocation serves as
    // the callback's execution context.
    this.matcher.taskRunner.getExecutor().submit(new RefreshReposCallback(this, this.repoLocation), this.matcher.getContext());
  }
}
