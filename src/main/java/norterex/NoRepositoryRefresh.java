package norterex;

/** Shows an empty branch view when the repository cannot be opened. */
final class NoRepositoryRefresh implements TaskExecutable
{
	private final GitTagBranchBrowser owner;

	NoRepositoryRefresh( GitTagBranchBrowser owner )
	{
		this.owner = owner;
	}

	@Override
	public void show( TaskListener listener )
	{
		if( !owner.listener.isCancelled() )
			owner.listener.load( owner.repository, RefListing.EMPTY );
	}
}
