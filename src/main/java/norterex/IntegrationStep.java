package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Brings the local target branch into place before the merge or rebase runs.
 */
interface IntegrationStep {

    void apply( @NotNull CommandMonitor monitor,
                       @NotNull RepositoryHandle repository,
                       @NotNull UserInteraction userInput ) throws OperationException;
}
