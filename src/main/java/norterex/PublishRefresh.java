package norterex;

import java.util.List;

/**
 * Posts the rows of a refresh on the UI thread: adds them to the published list (which the later
 * RefreshTasks hand on), loads the listener and sets the location's branches.
 */
final class PublishRefresh implements Runnable
{
	private static boolean publishing;

	private final GitTagBranchBrowser owner;
	private final List<BranchRow> published;
	private final List<BranchRow> items;
	private final List<RepositoryRef> remotes;
	private final List<StashNode> stashes;
	private final List<TreeNode> extras;
	private final RefIndex index;
	private final FlowConfig flow;

	PublishRefresh( GitTagBranchBrowser owner, List<BranchRow> published, List<BranchRow> items, List<RepositoryRef> remotes,
			List<StashNode> stashes, List<TreeNode> extras, RefIndex index, FlowConfig flow )
	{
		this.owner = owner;
		this.published = published;
		this.items = items;
		this.remotes = remotes;
		this.stashes = stashes;
		this.extras = extras;
		this.index = index;
		this.flow = flow;
	}

	/** True while the location's listeners hear of the new branches (they must not refresh again). */
	static boolean isPublishing()
	{
		return publishing;
	}

	@Override
	public void run()
	{
		published.addAll( items );
		if( !owner.listener.isCancelled() )
			owner.listener.load( owner.repository, new RefListing( published, remotes, stashes, extras, index, flow ) );
		publishing = true;
		try
		{
			owner.repository.getLocation().getBranches().setItems( published );
		}
		finally
		{
			publishing = false;
		}
	}
}
