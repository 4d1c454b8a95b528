/*
 * Action that takes the current repository from its source, casting it to RepositoryRef, and
 * queues a PollRepositoriesCallback for it on the owner's task queue with the owner's context.
 */
package norterex;

class PollRepositoriesTask extends AbstractAction {
  final RepoSource source;
  final RepoLocation repoLocation;
  final PullRequestSender sender;
  final JobOwner owner;

  PollRepositoriesTask(JobOwner owner, RepoSource source, RepoLocation repoLocation, PullRequestSender sender) {
    this.owner = owner;
    this.source = source;
    this.repoLocation = repoLocation;
    this.sender = sender;
  }

  @Override
  protected void perform() {
    RepositoryRef repository = (RepositoryRef) this.source.getRepo();
    this.owner.taskRunner.getQueue().submit(new PollRepositoriesCallback(this, this.repoLocation, repository), this.owner.getContext());
  }
}
