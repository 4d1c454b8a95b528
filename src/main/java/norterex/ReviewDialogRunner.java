/*
 * Opens the review dialog once the current review has been loaded. The loaded comment's kind, or
 * null when there is no comment, becomes the preselected vote, and confirming the dialog runs a
 * ReviewSubmitTask with the dialog's results.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class ReviewDialogRunner implements TaskExecutable {

    final ReviewLoader loader;
    final PullRequestComment comment;

    ReviewDialogRunner(ReviewLoader loader, PullRequestComment comment) {
        this.loader = loader;
        this.comment = comment;
    }

    @Override
    public void show(@NotNull TaskListener callback) {
        ReviewState defaultState = comment != null  ?  comment.getKind()  :  null;
        ReviewDialog dialog = new ReviewDialog(
            defaultState,
            loader.parent.host.getFrame().getDialogSizes(),
            callback
        );
        dialog.open(new ReviewSubmitTask(this, callback, dialog));
    }

}
