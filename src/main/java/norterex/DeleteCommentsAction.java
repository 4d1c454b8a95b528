/*
 * Menu action that deletes a set of pull request comments after confirmation. perform copies the
 * list, drops comments that are already deleted, and either tells the user that nothing is left or
 * asks for confirmation. The confirmation summary names the single author or gives the count.
 * Confirming runs a DeleteCommentsTask, which queues a DeleteCommentsJob on the owner's queue.
 */
package norterex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class DeleteCommentsAction extends AbstractAction {

    private final List comments;
    final RepoLocation context;
    final ActionExecutor owner;

    public DeleteCommentsAction(
        @NotNull List comments,
        @NotNull RepoLocation context,
        @NotNull ActionExecutor owner
    ) {
        // An empty list is rejected at construction; comments that are already deleted are
        // filtered later, in perform.
        Checks.assertTrue(comments.size() > 0);
        this.comments = comments;
        this.context = context;
        this.owner = owner;

        setLabel(Labels.menuText("Delete"));
    }

    @Override
    protected void perform() {
        // Works on a copy, so removing deleted comments leaves the stored list untouched for later
        // runs.
        List comments = new ArrayList(this.comments);
        for (Iterator iterator = comments.iterator(); iterator.hasNext();) {
            PullRequestComment comment = (PullRequestComment) iterator.next();
            if (comment.isDeleted())
                iterator.remove();
        }

        TaskListener realm = owner.getTaskListener();
        if (comments.isEmpty()) {
            Dialogs.showInfo(
                "Delete Comment",
                "Comments are deleted already.",
                "There are no more comments which can be deleted.",
                false,
                realm
            );
            return;
        }

        String summary;
        // Example: one remaining comment produces a question that names its author, while three
        // remaining comments produce "delete 3 comments?".
        if (comments.size() == 1) {
            PullRequestComment comment = (PullRequestComment)comments.get(0);
            summary = "Do you really want to delete comment from '" + comment.getAuthor().getName() + "'?";
        } else {
            summary = "Do you really want to delete " + comments.size() + " comments?";
        }

        ConfirmDialog dialog = new ConfirmDialog(
            "Delete Comment",
            summary,
            "Comments can't be restored after deletion.",
            "Delete Comment",
            true,
            null,
            realm
        );
        // The filtered list, not the original one, is handed on, so only comments not yet deleted
        // are sent for deletion.
        dialog.open(new DeleteCommentsTask(this, realm, comments));
    }

}
