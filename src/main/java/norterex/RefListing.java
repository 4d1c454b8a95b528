/*
 * An immutable snapshot of one refresh. The constructor copies every list, so later changes to the
 * caller's lists do not show here. EMPTY carries empty lists and a null index and flow config.
 */
package norterex;

import java.util.List;

/** One posted state of a branch refresh; the next refresh reuses its unchanged rows. */
public final class RefListing
{
	public static final RefListing EMPTY = new RefListing( List.of(), List.of(), List.of(), List.of(), null, null );

	private final List<BranchRow> items;
	private final List<RepositoryRef> remotes;
	private final List<StashNode> stashes;
	private final List<TreeNode> extras;
	private final RefIndex index;
	private final FlowConfig flowConfig;

	public RefListing( List<BranchRow> items, List<RepositoryRef> remotes, List<StashNode> stashes, List<TreeNode> extras,
			RefIndex index, FlowConfig flowConfig )
	{
		// List.copyOf throws on a null list or a null element, so all four lists must be non-null
		// and free of nulls.
		this.items = List.copyOf( items );
		this.remotes = List.copyOf( remotes );
		this.stashes = List.copyOf( stashes );
		this.extras = List.copyOf( extras );
		this.index = index;
		this.flowConfig = flowConfig;
	}

	public List<BranchRow> getItems()
	{
		return items;
	}

	public List<RepositoryRef> getRemotes()
	{
		return remotes;
	}

	public List<StashNode> getStashes()
	{
		return stashes;
	}

	public List<TreeNode> getExtras()
	{
		return extras;
	}

	public RefIndex getIndex()
	{
		return index;
	}

	public FlowConfig getFlowConfig()
	{
		return flowConfig;
	}
}
