package norterex;

class RefreshReposTask extends AbstractAction {
  final RepoLocation repoLocation;
  final PullRequestSender sender;
  final RepositoryRef repo;
  final JobOwner owner;

  RefreshReposTask(JobOwner owner, RepoLocation repoLocation, PullRequestSender sender, RepositoryRef repo) {
    this.owner = owner;
    this.repoLocation = repoLocation;
    this.sender = sender;
    this.repo = repo;
  }

  @Override
  protected void perform() {
    // The refresh runs later on the owner's executor, not inside run(); repoLocation serves as
    // the callback's execution context.
    this.owner.taskRunner.getQueue().submit(new RefreshReposCallback(this, this.repoLocation), this.owner.getContext());
  }
}
