/*
 * Runs when the review dialog is confirmed and queues a ReviewSubmitJob on the action's queue,
 * labelled with the action's text and carrying the dialog and the task listener; it reaches the
 * action through the runner and then the loader.
 */
package norterex;

class ReviewSubmitTask extends AbstractAction {

    final ReviewDialogRunner opener;
    final ReviewDialog dialog;
    final TaskListener progress;

    ReviewSubmitTask(ReviewDialogRunner opener, TaskListener progress, ReviewDialog dialog) {
        this.opener = opener;
        this.progress = progress;
        this.dialog = dialog;
    }

    @Override
    protected void perform() {
        ActionLabel description = new ActionLabel(opener.loader.parent.text);
        opener.loader.parent.actions.getQueue().submit(
            new ReviewSubmitJob(this, opener.loader.parent.context, progress),
            description
        );
    }

}
