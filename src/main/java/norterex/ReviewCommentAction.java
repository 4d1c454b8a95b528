/*
 * Holds a pull request record with its text and host context, labelled from the given name. When
 * performed it builds a ReviewLoader around this action and submits it to the executor's queue,
 * passing no label.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ReviewCommentAction extends AbstractAction {
    final String text;
    final PullRequestRecord thread;
    final RepoLocation context;
    final ActionExecutor actions;
    final PullRequestContext host;

    public ReviewCommentAction(@NotNull String name, @NotNull String text, @NotNull PullRequestRecord thread, @NotNull RepoLocation context, @NotNull ActionExecutor actions, @NotNull PullRequestContext host) {
        this.text = text;
        this.thread = thread;
        this.context = context;
        this.actions = actions;
        this.host = host;
        // The label comes from the name argument, while text is kept separately for the loader.
        this.setLabel(Labels.toLabel(name));
    }

    @Override
    protected void perform() {
        ReviewLoader loader = new ReviewLoader(this);
        this.actions.getQueue().submit(loader);
    }
}
