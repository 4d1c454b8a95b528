/*
 * Runnable that pushes a ref snapshot to the owner's listener. It stores the row's ahead and
 * behind counts, then hands the listener's load the owner's repository and a RefListing built from
 * the captured lists, index and flow config.
 */
package norterex;

import java.util.List;

class RefreshTask implements Runnable {
	final GitTagBranchBrowser owner;
	final BranchRow row;
	final BranchInfo snapshot;
	final List localBranches;
	final List remoteBranches;
	final List tags;
	final List stashes;
	final RefIndex sortOrder;
	final FlowConfig settings;

	RefreshTask( GitTagBranchBrowser owner,
	             BranchRow row,
	             BranchInfo snapshot,
	             List localBranches,
	             List remoteBranches,
	             List tags,
	             List stashes,
	             RefIndex sortOrder,
	             FlowConfig settings ) {
		this.owner = owner;
		this.row = row;
		this.snapshot = snapshot;
		this.localBranches = localBranches;
		this.remoteBranches = remoteBranches;
		this.tags = tags;
		this.stashes = stashes;
		this.sortOrder = sortOrder;
		this.settings = settings;
	}

	@Override
	public void run() {
		// A cancelled listener gets nothing: the task returns before the row's tracking is
		// updated or anything is loaded.
		if ( owner.listener.isCancelled() )
			return;

		// Without a snapshot both tracking values are null rather than zero; a snapshot with 2
		// ahead and 0 behind gives 2 and 0.
		boolean local = this.snapshot != null;
		this.row.setTracking(
			local ? this.snapshot.getAhead().size() : null,
			local ? this.snapshot.getBehind().size() : null );
		owner.listener.load(
			this.owner.repository,
			new RefListing(
				this.localBranches,
				this.remoteBranches,
				this.tags,
				this.stashes,
				this.sortOrder,
				this.settings ) );
	}
}
