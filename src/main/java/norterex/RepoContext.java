/*
 * Declares thirteen accessors, each annotated @NotNull. Two of them, getRefStore and
 * getIndexService, share the Connection return type, and the configuration is returned as a JGit
 * StoredConfig.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Gives access to the services that belong to a single repository.
 */
public interface RepoContext {
	@NotNull
	SessionHandle getRepositoryAccess();

	@NotNull
	RefIndex getRefCache();

	@NotNull
	Connection getRefStore();

	@NotNull
	RemoteFactory getRemoteService();

	@NotNull
	TaskQueue getCommandRunner();

	@NotNull
	SettingsStore getSettings();

	@NotNull
	RepositoryCache getStatusCache();

	@NotNull
	PullRequestContext getPreferences();

	@NotNull
	RepositoryState getState();

	@NotNull
	Connection getIndexService();

	@NotNull
	org.eclipse.jgit.lib.StoredConfig getConfigService();

	@NotNull
	BranchModel getBranches();

	@NotNull
	RepositoryEvents getEventBus();
}
