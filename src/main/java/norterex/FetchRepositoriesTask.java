package norterex;

class FetchRepositoriesTask extends AbstractAction {
  final TaskQueue repoRunner;
  final RepoLocation repoLocation;
  final RepoSource source;
  final TextMatcher matcher;

  FetchRepositoriesTask(TextMatcher matcher, TaskQueue repoRunner, RepoLocation repoLocation, RepoSource source) {
    this.matcher = matcher;
    this.repoRunner = repoRunner;
    this.repoLocation = repoLocation;
    this.source = source;
  }

  @Override
  protected void perform() {
    // Goes through repoRunner, not the matcher's executor that the refresh and poll tasks use.
    this.repoRunner.submit(new FetchRepositoriesCallback(this, this.repoLocation), this.matcher.getContext());
  }
}
