/*
 * Builds the row snapshot for a refresh on the calling thread, then computes branch info for
 * queued rows. doRefresh first indexes the previous listing's rows, stashes and extra nodes by
 * key, so that createBranchItem and the stash loop can return the old object when nothing relevant
 * changed. Once the ref lists are read, the result lists are published from a finally block even
 * if building stops part way, and those same list objects go to every later RefreshTask. Queued
 * rows are marked fetched only after the whole pass finishes without an exception, so a later
 * refresh that reuses them queues them again.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

import com.syntevo.q.gui.UiThread;

/**
 * Loads the refs of a repository into BranchRow rows, reusing unchanged items from the previous
 * snapshot, and publishes them on the UI thread. It then fetches branch info for each trackable
 * item and publishes each result separately.
 */
final class GitTagBranchBrowser implements Browser
{
	private static final Logger LOG = LoggerFactory.getLogger( "norterex.branch.manager" );
	/**
	 * When true, the "svn-attic", "remote-tags", "meta" and "notes" ref lists are appended to the
	 * refs to show.
	 */
	private final boolean includeSvnExtras;
	final Connection repository;
	final RefreshListener listener;
	/**
	 * May be null, in which case no row, stash or node is reused.
	 */
	private final RefListing previousState;
	private final ConnectionFactory walkFactory;
	/**
	 * Receives the task doRefresh returns and the failure task for a RemoteException.
	 */
	private final TaskQueue consumer;
	private final MarkdownExtension sourceLoader;

	public GitTagBranchBrowser( @NotNull Connection repository, RefListing previousState,
			ConnectionFactory walkFactory, @NotNull TaskQueue consumer, @NotNull RefreshListener listener,
			boolean includeSvnExtras, @NotNull MarkdownExtension sourceLoader )
	{
		this.repository = repository;
		this.previousState = previousState;
		this.walkFactory = walkFactory;
		this.consumer = consumer;
		this.listener = listener;
		this.includeSvnExtras = includeSvnExtras;
		this.sourceLoader = sourceLoader;
	}

	@Override
	public String getName()
	{
		return "Git-Tag-Branch-Browser";
	}

	/**
	 * Any task returned by doRefresh is submitted to the queue. A cancellation is logged and
	 * handed to the default error handler, and a RemoteException becomes a FailedRefreshTask on
	 * the same queue.
	 */
	@Override
	public void refresh( @NotNull ResponseHandler responseHandler )
	{
		try
		{
			final TaskExecutable next = doRefresh( responseHandler );
			if( next != null )
				consumer.submit( next );
		}
		catch( CancelledException ce )
		{
			LOG.info( "Operation cancelled." );
			ErrorHandler.DEFAULT.handle( ce.getMessage(), ce );
		}
		catch( RemoteException e )
		{
			LOG.error( e.getMessage(), e );
			consumer.submit( new FailedRefreshTask( this, e ) );
		}
	}

	private TaskExecutable doRefresh( @NotNull ResponseHandler responseHandler )
			throws CancelledException, RemoteException
	{
		final long startMillis = System.currentTimeMillis();

		LOG.debug( "Starting refreshing" );

		final List<BranchRow> items = new ArrayList<BranchRow>();
		// Maps each previous row by its branch; during the pass each entry is overwritten with the
		// new or reused row.
		final Map<Branch, BranchRow> cachedItems = new HashMap<Branch, BranchRow>();
		final Map<StashNode, StashNode> cachedStashes = new HashMap<StashNode, StashNode>();
		final Map<TreeNode, TreeNode> cachedNodes = new HashMap<TreeNode, TreeNode>();

		// Stashes and nodes are keyed by themselves, so looking up an equal new object yields the
		// old instance.
		if( previousState != null )
		{
			for( BranchRow item : previousState.getItems() )
				cachedItems.put( item.getRefHolder().getBranch(), item );
			for( StashNode node : previousState.getStashes() )
				cachedStashes.put( node, node );
			for( TreeNode node : previousState.getExtras() )
				cachedNodes.put( node, node );
		}

		// Rows whose branch info must be computed after publishing.
		final Set<BranchRow> toFetch = new HashSet<BranchRow>();

		// Not final because a pause replaces it inside the loop; the outer finally closes
		// whichever connection is current.
		Connection connection = walkFactory.create( repository, 2 );

		final List<StashNode> newStashes = new ArrayList<StashNode>();
		final List<TreeNode> newNodes = new ArrayList<TreeNode>();
		try
		{
			// With no usable connection, nothing is built or published and refresh submits the
			// returned task; the finally still closes the connection.
			if( !connection.isOk() )
				return new NoRepositoryRefresh( this );

			final ReviewQuery query = connection.getReviewQuery();
			final FlowConfig flowConfig = FlowConfig.fromQuery( query );

			final Repository handle = connection.getReviewQuery().getRepository();
			final RefLists lists = connection.getRefLists();

			final List<ReviewEntry> heads = new ArrayList<ReviewEntry>();
			final List<ReviewEntry> remotes = new ArrayList<ReviewEntry>();
			final List<ReviewEntry> tags = new ArrayList<ReviewEntry>();
			// collect fills the lists in the order tags, heads, remotes, but the join places heads
			// first, then remotes, then tags.
			RefLists.collect( tags, heads, remotes, handle );

			final List<ReviewEntry> all = CollectionUtils.join( new List[] { heads, remotes, tags } );
			if( includeSvnExtras )
			{
				all.addAll( lists.get( "svn-attic" ) );
				all.addAll( lists.get( "remote-tags" ) );
				all.addAll( lists.get( "meta" ) );
				all.addAll( lists.get( "notes" ) );
			}

			// Built from heads and remotes only; it supplies upstream lookup, branch state and the
			// sorted ref list.
			final RefIndex index = RefIndex.create( heads, remotes, handle, connection.getOptions() );
			final List<RepositoryRef> sortedRefs = Sorting.sort( index, true );

			final List<BranchRow> otherItemsToPublish = new ArrayList<BranchRow>();

			try
			{
				// Extra nodes are built from all refs, with a read-only view of the previous nodes
				// so that unchanged ones can be reused.
				newNodes.addAll( sourceLoader.buildReviews( all, Collections.unmodifiableMap( cachedNodes ), connection ) );

				final RevWalk walk = new RevWalk( handle );
				try
				{
					final Commit head = query.getCommit();
					// When no branch is current, HEAD stands in, so the current flag is compared
					// against HEAD.
					Branch currRef = connection.getReviewQuery().getCurrentBranch();
					currRef = currRef != null ? currRef : Branch.HEAD;
					// The HEAD row goes first, under the key Branch.HEAD.
					if( head != null )
					{
						final BranchRow item = createBranchItem( index, query, index.getBranchState(), currRef, walk,
								new ReviewEntry( head, Branch.HEAD, currRef ), cachedItems.get( Branch.HEAD ) );
						cachedItems.put( Branch.HEAD, item );
						items.add( item );
					}
					for( ReviewEntry ref : all )
					{
						final Branch branchRef = ref.getBranch();
						final BranchRow item = createBranchItem( index, query, index.getBranchState(), currRef, walk,
								ref, cachedItems.get( branchRef ) );
						// Updating the map lets the second pass find the row of an upstream branch
						// by its branch.
						cachedItems.put( branchRef, item );
						items.add( item );

						// A reused item already flagged by setInfoFetched in an earlier refresh gets
						// neither tag info nor queued branch info.
						if( item.isInfoFetched() )
							continue;

						// Tags get their tagger and message read right away on this thread and
						// never enter toFetch, so they are never flagged fetched and are re-read
						// on each refresh. Trackable refs are deferred instead.
						if( branchRef.isTag() )
						{
							final RevTag tag = ReviewQuery.findTag( branchRef, walk, handle );
							item.setTagInfo( tag != null ? ItemContext.fromIdent( tag.getTaggerIdent() ) : null,
									tag != null ? tag.getFullMessage() : null );
						}
						else if( branchRef.isTrackable() )
						{
							toFetch.add( item );
						}

					}
				}
				finally
				{
					// The walk is only needed to parse commits and tags, so it is released before
					// stashes are read.
					walk.dispose();
				}
				// An equal stash from the previous snapshot is reused instead of the new node.
				for( final StashRef stash : RefLists.stashesOf( query ) )
				{
					StashNode node = new StashNode( stash );
					final StashNode cachedNode = cachedStashes.get( node );
					if( cachedNode != null )
						newStashes.add( cachedNode );
					else
						newStashes.add( node );
				}
				// A row whose upstream's row is queued is queued too. For example, if
				// "origin/main" needs fetching, the local branch tracking it is recomputed even if
				// its own info was fetched earlier. An upstream without a row gives a null lookup
				// that never matches.
				for( final BranchRow item : items )
				{
					if( toFetch.contains( item ) )
						continue;

					final ReviewEntry fakeRef = item.getTrackingRelation();
					if( fakeRef == null )
						continue;

					if( toFetch.contains( cachedItems.get( fakeRef.getBranch() ) ) )
						toFetch.add( item );
				}
			}
			finally
			{
				// Runs even when an exception leaves the block, so the UI gets whatever rows were
				// built.
				UiThread.invokeLater( new PublishRefresh( this, otherItemsToPublish, items, sortedRefs, newStashes,
						newNodes, index, flowConfig ) );
			}

			LOG.debug( " ... obtaining tag messages and branch tracking state" );
			// Cancellation is checked per row; a CancelledException here skips setInfoFetched, so
			// the remaining rows are queued again by a later refresh that reuses them.
			for( final BranchRow item : toFetch )
			{
				Checks.assertTrue( item.getRef().isTrackable() );

				Cancellation.checkCancelled( responseHandler );
				// When a pause is reported, the connection is closed and a fresh one is used for
				// the rest of the loop.
				final String pause = RefreshPauses.pausedBy( connection.getReviewQuery() );
				if( pause != null )
				{
					LOG.debug( "Extended state evaluation paused by " + pause );
					connection.close();
					connection = walkFactory.create( repository, 2 );
				}

				// Each non-null result reaches the UI thread as its own RefreshTask; a null result
				// publishes nothing for that row.
				final BranchInfo extra = BranchInfo.fetch( item.getRef(), index, connection, true, false, responseHandler );
				if( extra != null )
					UiThread.invokeLater( new RefreshTask( this, item, extra, otherItemsToPublish, sortedRefs, newStashes,
							newNodes, index, flowConfig ) );
			}
		}
		finally
		{
			connection.close();
		}

		// Reached only when the whole pass completed without an exception.
		for( BranchRow tracked : toFetch )
			tracked.setInfoFetched( true );

		final long endMillis = System.currentTimeMillis() - startMillis;
		LOG.debug( "Done refreshing in " + endMillis + "ms." );
		// Returns null after a full pass, so refresh submits nothing more.
		return null;
	}

	/**
	 * Parses the entry's commit and wraps an IOException as a RemoteException. The upstream comes
	 * from the index entry, with its revision resolved through the query. The status is computed
	 * from ref and state for HEAD and local branches, only when tracked for remotes, and is null
	 * otherwise.
	 */
	private BranchRow createBranchItem( RefIndex index, ReviewQuery query, BranchState data, Branch currentRef,
			RevWalk walk, ReviewEntry ref, BranchRow cached ) throws RemoteException
	{
		final BranchStatus state;
		final Branch branchRef = ref.getBranch();
		final RevCommit target;
		try
		{
			target = walk.parseCommit( Checks.toObjectId( ref.getRevision() ) );
		}
		catch( IOException e )
		{
			throw new RemoteException( e );
		}
		final Commit commit = query.describe( target );
		final ReviewEntry upstream;
		ReviewEntry indexEntry = index.find( branchRef );
		if( indexEntry != null )
		{
			final Branch tracking = indexEntry.getBranch();
			upstream = tracking != null ? new ReviewEntry( query.find( tracking ), tracking, null ) : null;
		}
		else
		{
			upstream = null;
		}
		state = branchRef.isHead() || branchRef.isLocal() ? BranchStatuses.fromRefAndState( ref.getBranch(), data )
				: branchRef.isRemote() ? BranchStatuses.fromRefIfTracked( branchRef, data ) : null;
		final BranchRow item = new BranchRow( ref, commit, upstream, state, ObjectUtils.areEqual( currentRef, ref
				.getBranch() ) );
		// An unchanged cached row is returned as is, keeping its counts, tag data and fetched
		// flag.
		if( isSameState( item, cached ) )
			return cached;
		// A changed row inherits the cached tag object, counts, tag info and extra-row provider,
		// but not the fetched flag, so it is queued for fresh branch info.
		if( cached != null )
		{
			item.setTagObject( cached.getTagObject() );
			item.setTracking( cached.getAhead(), cached.getBehind() );
			item.setTagInfo( cached.getTagger(), cached.getTagMessage() );
			item.setExtraRowProvider( cached.getExtraRowProvider() );
		}
		return item;
	}

	/**
	 * Only after compare reports 0 does a null on either side count as the same. Otherwise the
	 * revision, branch, target, upstream relation, current flag and tracking status must all
	 * match. Commit details, counts and tag data are not compared.
	 */
	private static boolean isSameState( BranchRow i1, BranchRow i2 )
	{
		if( ObjectUtils.compare( i1, i2 ) != 0 )
			return false;
		if( i1 == null || i2 == null )
			return true;

		if( !ObjectUtils.areEqual( i1.getRefHolder().getRevision(), i2.getRefHolder().getRevision() ) )
			return false;
		if( !ObjectUtils.areEqual( i1.getRefHolder().getBranch(), i2.getRefHolder().getBranch() ) )
			return false;
		if( !ObjectUtils.areEqual( i1.getRefHolder().getTarget(), i2.getRefHolder().getTarget() ) )
			return false;
		if( !ObjectUtils.areEqual( i1.getTrackingRelation(), i2.getTrackingRelation() ) )
			return false;

		if( i1.isCurrent() != i2.isCurrent() )
			return false;
		if( !BranchStatus.sameAs( i1.getTrackingState(), i2.getTrackingState() ) )
			return false;
		return true;
	}
}
