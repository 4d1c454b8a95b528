/*
 * Turns a RefListing into a SectionTree of sections and rows. buildGraph first adds one section
 * for each listed remote. It then files each ref under the category RefCategory gives it: the HEAD
 * at the root, local branches, tags, meta refs and other refs in their folders, remote refs in
 * their remote's section, and flow branches in flow sections when a flow config exists. Section
 * nodes are kept in fields and reused by later builds, so the same objects last across refreshes
 * and isPrimarySection can compare them by identity.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class RefGraphBuilder implements SectionTreeModel {
	/**
	 * Remote sections by remote key, kept across builds: a remote keeps its node, and only the
	 * node's RepositoryRef is replaced with the latest one.
	 */
	private final Map remoteNodes;
	private final boolean includeRemote;
	private final boolean showStashes;
	private final boolean showLostHeads;
	private final boolean showInsignificant;
	private final RefVisibility visibility;
	private final ExtrasContributor extrasSink;
	private FlowSection features;
	private FlowSection hotfixes;
	private FlowSection releases;
	private FlowSection supports;
	private ReviewKey localBranchNode;
	private ReviewKey stashNode;
	private ReviewKey tagNode;
	private ReviewKey metaRefNode;
	private ReviewKey otherRefNode;
	private ReviewKey lostHeadsNode;
	private ReviewKey insignificantNode;

	public RefGraphBuilder( boolean includeRemote,
	                        boolean showStashes,
	                        boolean showLostHeads,
	                        boolean showInsignificant,
	                        RefVisibility visibility,
	                        @NotNull ExtrasContributor extrasSink ) {
		this.remoteNodes = new HashMap();
		this.includeRemote = includeRemote;
		this.showStashes = showStashes;
		this.showLostHeads = showLostHeads;
		this.showInsignificant = showInsignificant;
		this.visibility = visibility;
		this.extrasSink = extrasSink;
	}

	@NotNull
	public SectionTree buildGraph( @NotNull RefListing data ) {
		SectionTree graph = new SectionTree();

		List remotes = data.getRemotes();

		Map indexedRemotes = new HashMap();
		Iterator iter = remotes.iterator();
		while ( iter.hasNext() ) {
			RepositoryRef remote = (RepositoryRef)iter.next();
			RepositoryRef key = new RepositoryRef( remote.getKey() );
			RemoteNode node = (RemoteNode)this.remoteNodes.get( key );

			if ( node == null ) {
				node = new RemoteNode( remote );
				this.remoteNodes.put( key, node );
			}

			node.setRemote( remote );
			graph.addSection( node );
			indexedRemotes.put( key, node );
		}

		FlowConfig model = data.getFlowConfig();

		Set features = new HashSet();
		Set hotfixes = new HashSet();
		Set releases = new HashSet();
		Set supports = new HashSet();

		List list = data.getItems();
		RefIndex index = data.getIndex();

		for ( iter = list.iterator(); iter.hasNext(); ) {
			BranchRow head = (BranchRow)iter.next();
			RefPair pair = RefCategory.categorize(
				head.getRef(),
				this.includeRemote,
				model,
				index );
			// Refs with no category are left out of the tree.
			if ( pair == null )
				continue;

			RefCategory category = (RefCategory)pair.getFirst();
			// HEAD rows go to the root, which the tree addresses with a null section.
			if ( category == RefCategory.HEAD )
				graph.addRow( null, head );
			else if ( category == RefCategory.FLOW_FEATURES )
				features.add( head );
			else if ( category == RefCategory.FLOW_HOTFIXES )
				hotfixes.add( head );
			else if ( category == RefCategory.FLOW_RELEASES )
				releases.add( head );
			else if ( category == RefCategory.FLOW_SUPPORTS )
				supports.add( head );
			else if ( category == RefCategory.LOCAL_BRANCHES )
				graph.addRow( getLocalBranches(), head );
			else if ( category == RefCategory.TAGS )
				graph.addRow( getTags(), head );
			else if ( category == RefCategory.META ) {
				if ( this.visibility.showsMetaRefs() )
					graph.addRow( getMetaRefs(), head );
			}
			else if ( category == RefCategory.OTHER_REFS )
				graph.addRow( getOtherRefs(), head );
			else {
				Checks.assertTrue( category == RefCategory.REMOTE );
				RepositoryRef repositoryRef = (RepositoryRef)pair.getSecond();
				ReviewKey remote =
					(repositoryRef != null) ? (RemoteNode)indexedRemotes.get(
						repositoryRef )
					:
					null;
				// A remote ref whose remote is not in this listing falls back to the Other Refs
				// folder.
				if ( remote == null )
					remote = this.getOtherRefs();
				graph.addRow( remote, head );
			}
		}

		// Flow sections and root pruning apply only when a flow config exists; without one, rows
		// filed into the four flow sets are never added to the tree.
		if ( model != null ) {
			// The root rows are copied, pruned and put back, because dropSuperseded removes rows
			// from the collection it is given.
			ArrayList heads = new ArrayList( graph.getRows( null, false ) );
			dropSuperseded( heads );
			graph.clearRows( null );
			graph.addRows( null, heads );

			// ensureNode keeps an existing section, so the name and prefix passed here take effect
			// only in the first build that has a flow config.
			this.features = ensureNode(
				"Features",
				10,
				false,
				model.getFeaturePrefix(),
				this.features );
			addAll( features, this.features, graph );
			this.hotfixes = ensureNode(
				"Hotfixes",
				11,
				false,
				model.getHotfixPrefix(),
				this.hotfixes );
			addAll( hotfixes, this.hotfixes, graph );
			this.releases = ensureNode(
				"Releases",
				12,
				false,
				model.getReleasePrefix(),
				this.releases );
			addAll( releases, this.releases, graph );
			this.supports = ensureNode(
				"Supports",
				13,
				false,
				model.getSupportPrefix(),
				this.supports );
			addAll( supports, this.supports, graph );
		}

		if ( this.showStashes ) {
			Iterator stashes = data.getStashes().iterator();
			while ( stashes.hasNext() ) {
				StashNode stash = (StashNode)stashes.next();
				graph.addRow( getStashes(), stash );
			}
		}

		this.extrasSink.contribute( data.getExtras(), graph );

		// Lost Heads and Insignificant Merges are added as sections with no rows here.
		if ( this.showLostHeads ) {
			if ( this.lostHeadsNode == null ) {
				this.lostHeadsNode = new FolderNode(
					"Lost Heads",
					21,
					DisplayMode.BY_NAME );
			}
			graph.addSection( this.lostHeadsNode );
		}

		if ( this.showInsignificant ) {
			if ( this.insignificantNode == null ) {
				this.insignificantNode = new FolderNode(
					"Insignificant Merges",
					20,
					DisplayMode.BY_NAME );
			}
			graph.addSection( this.insignificantNode );
		}

		return graph;
	}

	@Override
	public boolean isPrimarySection( @NotNull ReviewKey section ) {
		// Identity check against the cached Local Branches folder; it is false until a build has
		// created that folder.
		return section == this.localBranchNode;
	}

	@Override
	public boolean isPreferredSection( @NotNull ReviewKey section ) {
		return section == this.localBranchNode;
	}

	@Override
	@NotNull
	public List getRowChildren( @NotNull TreeNode row ) {
		List history;
		if ( row instanceof ExpandableRow ) {
			ExpandableRow tracking = (ExpandableRow)row;
			history = tracking.getChildRows();
		}
		else
			history = Collections.emptyList();
		return history;
	}

	@Override
	@NotNull
	public List getSectionChildren( @NotNull ReviewKey section ) {
		List branches;
		// Sections that are not FolderNode instances, such as RemoteNode, report no children.
		if ( section instanceof FolderNode ) {
			FolderNode node = (FolderNode)section;
			branches = node.getEntries();
		}
		else
			branches = Collections.emptyList();
		return branches;
	}

	/**
	 * Prunes the set in place, then adds the remaining rows under the folder.
	 */
	private void addAll( Set items, ReviewKey folder, SectionTree graph ) {
		dropSuperseded( items );

		Iterator iter = items.iterator();
		while ( iter.hasNext() ) {
			BranchRow item = (BranchRow)iter.next();
			graph.addRow( folder, item );
		}
	}

	/**
	 * Removes the items whose branch is the origin of another item in the collection.
	 */
	private void dropSuperseded( Collection items ) {
		// Works in two passes. The first collects every BranchRow and the origin of each row that
		// has one. The second removes rows whose branch has a remote name and is among those
		// origins. For example, a local row whose origin is origin/main together with the
		// origin/main row leaves only the local row. Entries that are not BranchRow instances
		// stay.
		Set origins = new HashSet();
		Set aliases = new HashSet();

		Iterator rowIter = items.iterator();
		while ( rowIter.hasNext() ) {
			TreeNode row = (TreeNode)rowIter.next();
			if ( !(row instanceof BranchRow) )
				continue;
			BranchRow item = (BranchRow)row;
			aliases.add( item );
			OriginInfo info = item.getOriginInfo();
			if ( info == null )
				continue;
			origins.add( info.getOrigin() );
		}

		// Looping over the separate aliases set lets rows be removed from items without disturbing
		// this loop.
		Iterator iter = aliases.iterator();
		while ( iter.hasNext() ) {
			BranchRow item = (BranchRow)iter.next();
			Branch branch = item.getRef();
			if ( branch.getRemoteName() == null )
				continue;
			if ( origins.contains( branch ) )
				items.remove( item );
		}
	}

	private FlowSection ensureNode( String name,
	                                int order,
	                                boolean collapsed,
	                                String scopeName,
	                                FlowSection section ) {
		if ( section == null ) {
			section = new FlowSection(
				name,
				order,
				collapsed,
				scopeName );
		}
		return section;
	}

	/**
	 * Each folder getter creates its node on first use and returns that same object afterwards.
	 */
	private ReviewKey getLocalBranches() {
		if ( this.localBranchNode == null ) {
			this.localBranchNode = new FolderNode(
				"Local Branches",
				14,
				DisplayMode.BY_NAME );
		}
		return this.localBranchNode;
	}

	private ReviewKey getTags() {
		if ( this.tagNode == null ) {
			this.tagNode = new FolderNode(
				"Tags",
				16,
				DisplayMode.BY_NAME );
		}
		return this.tagNode;
	}

	private ReviewKey getStashes() {
		if ( this.stashNode == null ) {
			this.stashNode = new FolderNode(
				"Stashes",
				17,
				DisplayMode.BY_DATE );
		}
		return this.stashNode;
	}

	private ReviewKey getMetaRefs() {
		if ( this.metaRefNode == null ) {
			this.metaRefNode = new FolderNode(
				"Meta Refs",
				18,
				DisplayMode.BY_NAME );
		}
		return this.metaRefNode;
	}

	private ReviewKey getOtherRefs() {
		if ( this.otherRefNode == null ) {
			this.otherRefNode = new FolderNode(
				"Other Refs",
				19,
				DisplayMode.BY_NAME );
		}
		return this.otherRefNode;
	}

	@Override
	public SectionTree build( Object param ) {
		return this.buildGraph( (RefListing)param );
	}
}
