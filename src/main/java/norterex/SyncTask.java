/*
 * Performs the review database sync that DatabaseSyncAction queues, reporting its progress to the
 * action's listeners. It notifies them first. It then fetches from every remote in the database
 * index and pushes to every remote, adding one fetch message and one push message to the response
 * body. A finally block notifies them again, so listeners hear the end even on an early return or
 * an exception.
 */
package norterex;

import java.util.Set;

class SyncTask extends ConnectionCallback {
	/**
	 * Supplies both the listener list and the lock held while firing to it.
	 */
	final DatabaseSyncAction owner;

	SyncTask(DatabaseSyncAction owner, RepoLocation context) {
		super(context);
		this.owner = owner;
	}

	@Override
	protected TaskExecutable execute(RepoLocation executionContext, Connection connection, ResponseBody responseBody, ResponseMeta responseMeta, RequestOptions requestOptions, ResponseHandler responseHandler) throws RemoteException {
		if (executionContext == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		if (connection == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
		if (responseBody == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
		if (responseMeta == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
		if (requestOptions == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "4"));
		if (responseHandler == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "5"));
		//noinspection SynchronizeOnThis,SynchronizationOnLocalVariableOrMethodParameter
		synchronized (owner) {
			//noinspection SynchronizeOnThis,SynchronizationOnLocalVariableOrMethodParameter
			owner.listeners.fireChanged(owner);
		}
		// The try begins after the first notification, so the finally block's notification always
		// pairs with it.
		try {
			final ReviewDatabase database = new ReviewDatabase(connection);
			final ReviewIndex index = database.getIndex();
			// Without an index the task ends with no fetch, push or message, though listeners are
			// still notified.
			if (index == null) {
				return null;
			}
			final Set remotes = index.getRemotes();
			// An empty remote set is reported as an error rather than as "Nothing fetched".
			if (remotes.isEmpty()) {
				throw new RemoteException("No remotes to sync with.", "There must be a remote review database configured which the local review database can be synced with.");
			}
			boolean fetched = false;
			for (RepositoryRef remote : (Set<RepositoryRef>) remotes) {
				// Each remote is prepared before its fetch, and every remote is fetched because
				// the |= operator does not short-circuit.
				ReviewDatabase.prepareRemote(remote, connection);
				fetched |= database.fetch(remote);
			}
			responseBody.addMessage(fetched ? "New changes fetched" : "Nothing fetched");
			// Sync new state to remotes
			final PullRequestSender pullRequestSender = new PullRequestSender(connection);
			// Push everything
			boolean sent = false;
			// Pushing starts only after every remote has been fetched.
			for (RepositoryRef remote : (Set<RepositoryRef>) remotes) {
				sent |= pullRequestSender.push(remote);
			}
			responseBody.addMessage(sent ? "Changes pushed" : "Nothing pushed");

		} finally {
			//noinspection SynchronizeOnThis,SynchronizationOnLocalVariableOrMethodParameter
			synchronized (owner) {
				//noinspection SynchronizeOnThis,SynchronizationOnLocalVariableOrMethodParameter
				owner.listeners.fireChanged(owner);
			}
		}
		// Every path that does not throw returns null, so no follow-up executable is produced.
		return null;
	}
}
