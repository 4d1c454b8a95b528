package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jgit.lib.Repository;

/** Whether a branch has a configured upstream, and its SVN location. */
public final class BranchStatus
{
	private final boolean tracking;
	private final SvnLocation svnLocation;

	public BranchStatus( boolean tracking, SvnLocation svnLocation )
	{
		this.tracking = tracking;
		this.svnLocation = svnLocation;
	}

	/** A configured (not fake) upstream; for a remote branch: it is some local branch's one. */
	public boolean isTracking()
	{
		return tracking;
	}

	public SvnLocation getSvnLocation()
	{
		return svnLocation;
	}

	public Long getRevision()
	{
		return svnLocation != null ? svnLocation.getNumber() : null;
	}

	public static boolean sameAs( BranchStatus a, BranchStatus b )
	{
		return a == null ? b == null : b != null && a.tracking == b.tracking && Objects.equals( a.svnLocation, b.svnLocation );
	}

	/** The status of the checked-out branch. */
	public static BranchStatus ofHead( Repository repo ) throws RemoteException
	{
		final List<ReviewEntry> heads = new ArrayList<>();
		final List<ReviewEntry> remotes = new ArrayList<>();
		try
		{
			RefLists.collect( null, heads, remotes, repo );
		}
		catch( IoRuntimeException e )
		{
			throw new RemoteException( e.getCause() );
		}
		final RefIndex index = RefIndex.create( heads, remotes, repo, repo.getConfig() );
		return BranchStatuses.fromRefAndState( Branch.HEAD, index.getBranchState() );
	}
}
