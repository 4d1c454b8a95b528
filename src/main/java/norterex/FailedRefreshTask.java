/*
 * Shows a refresh error with its message and details, unless the owning browser's listener has
 * been cancelled.
 */
package norterex;

/** Reports a failed branch refresh. */
final class FailedRefreshTask implements TaskExecutable
{
	private final GitTagBranchBrowser owner;
	private final RemoteException error;

	FailedRefreshTask( GitTagBranchBrowser owner, RemoteException error )
	{
		this.owner = owner;
		this.error = error;
	}

	@Override
	public void show( TaskListener listener )
	{
		// Cancellation is read from the owner's listener, not from the listener passed in.
		if( !owner.listener.isCancelled() )
			listener.showError( "Refreshing branches failed", error.getMessage(), error.getDetails() );
	}
}
