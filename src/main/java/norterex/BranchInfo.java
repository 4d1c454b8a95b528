/*
 * Computes the commits a branch is ahead of and behind its upstream with two RevWalks: one from
 * the branch tip excluding the upstream revision recorded in the index, and one the other way
 * round. The walks share the merge and first-parent options and check for cancellation as they go.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

/** The commits a branch is ahead of and behind its upstream. */
public final class BranchInfo
{
	private final Branch upstream;
	private final List<Commit> ahead;
	private final List<Commit> behind;

	private BranchInfo( Branch upstream, List<Commit> ahead, List<Commit> behind )
	{
		this.upstream = upstream;
		this.ahead = ahead;
		this.behind = behind;
	}

	public static BranchInfo of( Branch upstream, List<Commit> ahead, List<Commit> behind )
	{
		return new BranchInfo( upstream, ahead, behind );
	}

	public List<Commit> getAhead()
	{
		return ahead;
	}

	public List<Commit> getBehind()
	{
		return behind;
	}

	public Branch getUpstreamBranch()
	{
		return upstream;
	}

	/** Null when the branch has no upstream in the index (or no longer exists). */
	public static BranchInfo fetch( Branch b, RefIndex index, Connection c, boolean includeMerges, boolean firstParentOnly,
			ResponseHandler h ) throws CancelledException, RemoteException
	{
		final ReviewEntry upstream = index.find( b );
		if( upstream == null )
			return null;
		final Repository repo = c.getReviewQuery().getRepository();
		try
		{
			// "^{commit}" peels a tag to its commit; a ref that no longer exists resolves to null.
			final ObjectId tip = repo.resolve( b.getFullName() + "^{commit}" );
			if( tip == null )
				return null;
			final ObjectId base = Checks.toObjectId( upstream.getRevision() );
			// Ahead are commits in the tip but not the upstream, behind the reverse: with 2
			// local-only and 3 upstream-only commits the lists hold 2 and 3.
			return of( upstream.getBranch(), walk( repo, tip, base, includeMerges, firstParentOnly, h ),
					walk( repo, base, tip, includeMerges, firstParentOnly, h ) );
		}
		catch( IOException e )
		{
			// Repository read failures surface as RemoteException.
			throw new RemoteException( e );
		}
	}

	/** The commits reachable from start but not from other. */
	private static List<Commit> walk( Repository repo, ObjectId start, ObjectId other, boolean includeMerges, boolean firstParentOnly,
			ResponseHandler h ) throws IOException, CancelledException
	{
		final List<Commit> result = new ArrayList<>();
		try( RevWalk walk = new RevWalk( repo ) )
		{
			walk.setFirstParent( firstParentOnly );
			// NO_MERGES only keeps merge commits out of the list; the walk still passes through
			// them.
			if( !includeMerges )
				walk.setRevFilter( RevFilter.NO_MERGES );
			walk.markStart( walk.parseCommit( start ) );
			// Everything reachable from other is excluded, so shared history is never listed.
			walk.markUninteresting( walk.parseCommit( other ) );
			for( RevCommit commit : walk )
			{
				// Checked before the first commit and every 100 commits after.
				if( result.size() % 100 == 0 )
					Cancellation.checkCancelled( h );
				result.add( new Commit( commit ) );
			}
		}
		return result;
	}
}
