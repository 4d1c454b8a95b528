/*
 * Common contract for the prepared target-branch updates, which the committer runs before merging
 * or rebasing.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface IntegrationStep {

    void apply( @NotNull OperationMonitor monitor,
                       @NotNull Connection repository,
                       @NotNull ResponseHandler userInput ) throws OperationException;
}
