/*
 * Selection task that builds the dialog listing the remotes which contain both pull request
 * branches. findReviewRemote runs it through compute and reads the chosen remote from the returned
 * dialog, treating a null dialog as cancellation.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class RemoteSelectionTask extends SelectionTask {

    final Set remotes;
    final TaskListener progress;


    RemoteSelectionTask( Set remotes, TaskListener progress ) {
        this.remotes = remotes;
        this.progress = progress;
    }

    @Override
    @NotNull
    protected RemoteSelectionDialog createDialog() {
        return new RemoteSelectionDialog( remotes,
                                          Windows.current(),
                                          "Select the remote for which to integrate the Pull Request",
                                          "There are multiple remotes which contain source as well as target branch.",
                                          progress );
    }
}
