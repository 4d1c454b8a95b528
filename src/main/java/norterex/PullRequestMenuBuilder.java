/*
 * Fills a popup menu for exactly one selected list entry. A pull request node gets integration,
 * assign, review, edit and close actions, in groups split by separators, and a comment entry gets
 * a delete action. Any other entry type adds nothing. The executor, provider and settings passed
 * to the constructor are given to the created actions. So is one ActionList made per builder,
 * which every integration item from this builder shares.
 */
package norterex;

import java.util.Collections;
import java.util.List;

public class PullRequestMenuBuilder {
    private final ActionList actionList;
    private final PullRequestContext provider;
    private final ActionExecutor repoContext;
    private final SettingsStore settings;

    public PullRequestMenuBuilder(ActionExecutor repoContext, PullRequestContext provider, SettingsStore settings) {
        if (repoContext == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (provider == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (settings == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        this.actionList = new ActionList();
        this.repoContext = repoContext;
        this.provider = provider;
        this.settings = settings;
    }

    /**
     * entries may be null and has no check, which is why the checks for menu and location report
     * positions "1" and "2".
     */
    public void populateMenu(List entries, com.syntevo.common.gui.PopupMenuBuilder menu, RepoLocation location) {
        if (menu == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (location == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        // A null list, an empty list or a multiple selection leaves the menu unchanged.
        if (entries == null || entries.size() != 1) {
            return;
        }
        // The cast requires the single element to be a ListEntry, otherwise ClassCastException is
        // thrown.
        ListEntry entry = (ListEntry) entries.get(0);
        if (entry instanceof PullRequestNode) {
            PullRequestRecord pullRequest = ((PullRequestNode) entry).getPullRequest();
            menu.add(new PullRequestIntegration(pullRequest, location, this.repoContext, this.provider, this.actionList, this.settings));
            // The id "Assign" selects this action's label; the title is later shown by the
            // assignee dialog and used as the queued task's label.
            menu.add(new PullRequestAction("Assign", "Assign Pull Request", pullRequest, location, this.repoContext, this.provider));
            menu.add(new ReviewCommentAction("Review", "Review Pull Request", pullRequest, location, this.repoContext, this.provider));
            menu.addSeparator();
            // The edit action gets the provider's account user rather than the provider itself.
            menu.add(new PullRequestEditAction(pullRequest, location, this.repoContext, this.provider.getAccount().getUser()));
            menu.addSeparator();
            menu.add(new ClosePullRequestAction(pullRequest, location, this.repoContext, this.provider));
            return;
        }
        // A comment entry gets only a delete action, with its one comment wrapped in a singleton
        // list.
        if (entry instanceof CommentRenderer) {
            PullRequestComment comment = ((CommentRenderer) entry).getComment();
            menu.add(new DeleteCommentsAction(Collections.singletonList(comment), location, this.repoContext));
        }
    }
}
