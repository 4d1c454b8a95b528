/*
 * Menu action that starts the assign-pull-request flow for one pull request. It keeps the id,
 * title, pull request, repository location, executor and provider in package-private final fields,
 * because the later steps reach them through this object. Those steps are the task factory, the
 * execution, the load task and the refresh task. Performing the action only queues a
 * PullRequestTaskFactory that wraps this object.
 */
package norterex;

final class PullRequestAction extends AbstractAction {
    final String id;
    final String title;
    final PullRequestRecord pullRequest;
    final RepoLocation session;
    final ActionExecutor repoContext;
    final PullRequestContext provider;

    public PullRequestAction(String id, String title, PullRequestRecord pullRequest, RepoLocation session, ActionExecutor repoContext, PullRequestContext provider) {
        // Each null check names the rejected argument by its zero-based position, from "0" for id
        // to "5" for provider.
        if (id == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (title == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (pullRequest == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        if (session == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
        }
        if (repoContext == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "4"));
        }
        if (provider == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "5"));
        }
        this.id = id;
        this.title = title;
        this.pullRequest = pullRequest;
        this.session = session;
        this.repoContext = repoContext;
        this.provider = provider;
        // The label is looked up from the id, so "Assign" from the menu builder selects the label,
        // not the title.
        this.setLabel(LabelUtils.getLabel(id));
    }

    @Override
    protected void perform() {
        // Only submits the factory to the executor's queue; loading users, showing the dialog and
        // sending the assignment happen in the tasks that follow.
        this.repoContext.getQueue().submit(new PullRequestTaskFactory(this));
    }
}
