package norterex;

class FetchRepositoriesTask extends AbstractAction {
  final TaskQueue repoRunner;
  final RepoLocation repoLocation;
  final RepoSource source;
  final JobOwner owner;

  FetchRepositoriesTask(JobOwner owner, TaskQueue repoRunner, RepoLocation repoLocation, RepoSource source) {
    this.owner = owner;
    this.repoRunner = repoRunner;
    this.repoLocation = repoLocation;
    this.source = source;
  }

  @Override
  protected void perform() {
    // Goes through repoRunner, not the owner's executor that the refresh and poll tasks use.
    this.repoRunner.submit(new FetchRepositoriesCallback(this, this.repoLocation), this.owner.getContext());
  }
}
