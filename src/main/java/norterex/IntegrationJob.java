/*
 * Action run from the integration dialog. When performed, it queues an IntegrationCommitter
 * labelled "Integrate Pull Request" on the owner's executor queue and hands it this job, so the
 * committer can read the prepared operation and the dialog's choices.
 */
package norterex;

class IntegrationJob extends AbstractAction {

    final TaskListener progress;
    final IntegrationDialog dialog;
    final IntegrationOperation integration;

    IntegrationJob( IntegrationOperation integration,
                    TaskListener progress,
                    IntegrationDialog dialog ) {
        this.integration = integration;
        this.progress = progress;
        this.dialog = dialog;
    }

    @Override
    protected void perform() {
        ActionLabel label = new ActionLabel( "Integrate Pull Request" );
        integration.preparer.owner.executor.getQueue().submit( new IntegrationCommitter( this, integration.preparer.owner.context, progress ), label );
    }
}
