package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Gives access to the services that belong to a single repository.
 */
public interface RepoContext {
	@NotNull
	RepositoryAccess getRepositoryAccess();

	@NotNull
	RefCache getRefCache();

	@NotNull
	RefStore getRefStore();

	@NotNull
	RemoteService getRemoteService();

	@NotNull
	CommandRunner getCommandRunner();

	@NotNull
	RepoSettings getSettings();

	@NotNull
	StatusCache getStatusCache();

	@NotNull
	RepoPreferences getPreferences();

	@NotNull
	RepoState getState();

	@NotNull
	IndexService getIndexService();

	@NotNull
	ConfigService getConfigService();

	@NotNull
	BranchModel getBranches();

	@NotNull
	EventBus getEventBus();
}
