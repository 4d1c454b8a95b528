/*
 * Holds the lookups for one branch listing, built once by create and read-only afterwards. create
 * reads the remotes from the config and maps every listed branch to its entry. It resolves each
 * local branch's upstream, takes the current branch from HEAD, and parses each entry's commit
 * message for an SVN location. find then answers upstream and HEAD lookups from these maps.
 * findRemote assigns a remote-tracking ref to the remote with the longest matching prefix.
 */
package norterex;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.BranchConfig;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RemoteConfig;

/**
 * The remotes, upstreams, current branch and SVN locations of one listing. A local branch without
 * a configured upstream gets a "fake" one: the same short name on the first remote that has it.
 */
public final class RefIndex
{
	/**
	 * Kept in config order, each with its first URI or null.
	 */
	private final List<RepositoryRef> remotes;
	private final Map<Branch, ReviewEntry> entries;
	private final Map<Branch, Branch> upstreams;
	private final BranchState state;

	private RefIndex( List<RepositoryRef> remotes, Map<Branch, ReviewEntry> entries, Map<Branch, Branch> upstreams,
			BranchState state )
	{
		this.remotes = remotes;
		this.entries = entries;
		this.upstreams = upstreams;
		this.state = state;
	}

	public static RefIndex create( List<ReviewEntry> heads, List<ReviewEntry> remoteEntries, Repository repo, Config config )
			throws RemoteException
	{
		try
		{
			final List<RepositoryRef> remotes = new ArrayList<>();
			for( RemoteConfig rc : RemoteConfig.getAllRemoteConfigs( config ) )
				remotes.add( new RepositoryRef( rc.getName(), rc.getURIs().isEmpty() ? null : rc.getURIs().get( 0 ).toString() ) );

			// Remote entries go in after the heads; a later entry with an equal key replaces the
			// earlier one.
			final Map<Branch, ReviewEntry> entries = new HashMap<>();
			for( ReviewEntry e : heads )
				entries.put( e.getBranch(), e );
			for( ReviewEntry e : remoteEntries )
				entries.put( e.getBranch(), e );

			// configured keeps only upstreams from tracking config and goes into BranchState;
			// upstreams also holds the fake ones.
			final Map<Branch, Branch> configured = new HashMap<>();
			final Map<Branch, Branch> upstreams = new HashMap<>();
			for( ReviewEntry e : heads )
			{
				final String tracking = new BranchConfig( config, e.getBranch().getShortName() ).getTrackingBranch();
				// A configured upstream counts only when its ref is in this listing; otherwise the
				// search for a fake upstream runs.
				if( tracking != null && entries.containsKey( Branch.fromName( tracking ) ) )
				{
					configured.put( e.getBranch(), Branch.fromName( tracking ) );
					upstreams.put( e.getBranch(), Branch.fromName( tracking ) );
					continue;
				}
				// Config order decides: with remotes "origin" and "upstream" both having "main",
				// local "main" gets origin/main.
				for( RepositoryRef r : remotes )
				{
					final Branch fake = Branch.of( r.getName(), e.getBranch().getShortName() );
					if( entries.containsKey( fake ) )
					{
						upstreams.put( e.getBranch(), fake );
						break;
					}
				}
			}

			final String full = repo.getFullBranch();
			// A detached HEAD's full name does not start with refs/heads/, so current becomes
			// null.
			final Branch current = full != null && full.startsWith( "refs/heads/" ) ? Branch.fromName( full ) : null;

			final Map<Branch, SvnLocation> svn = new HashMap<>();
			final RevisionParser parser = new RevisionParser();
			try( RevWalk walk = new RevWalk( repo ) )
			{
				// Every listed entry's commit message is parsed; a RevisionException marks the
				// branch as not from SVN and it gets no location.
				for( ReviewEntry e : entries.values() )
				{
					try
					{
						svn.put( e.getBranch(), parser.parse( walk.parseCommit( Checks.toObjectId( e.getRevision() ) ).getFullMessage() ) );
					}
					catch( RevisionException ignored )
					{
						// not an SVN branch
					}
				}
			}
			return new RefIndex( remotes, entries, upstreams, new BranchState( current, configured, svn ) );
		}
		catch( IOException | URISyntaxException e )
		{
			throw new RemoteException( e );
		}
	}

	/**
	 * HEAD: the current branch's entry (null when detached); a local branch: its upstream's entry
	 * or null; other refs: null.
	 */
	public ReviewEntry find( Branch b )
	{
		if( b.isHead() )
			return state.current != null ? entries.get( state.current ) : null;
		// Any branch without a resolved upstream, including non-local refs, yields null.
		final Branch upstream = upstreams.get( b );
		return upstream != null ? entries.get( upstream ) : null;
	}

	public BranchState getBranchState()
	{
		return state;
	}

	public List<RepositoryRef> getRemotes()
	{
		return remotes;
	}

	/** The remote with the longest refs/remotes/&lt;name&gt;/ prefix of the ref, or null. */
	public RepositoryRef findRemote( Branch ref )
	{
		RepositoryRef best = null;
		// The longest name wins: with remotes "a" and "a/b", refs/remotes/a/b/x matches both and
		// "a/b" is chosen.
		for( RepositoryRef r : remotes )
			if( ref.getFullName().startsWith( "refs/remotes/" + r.getName() + "/" )
					&& ( best == null || r.getName().length() > best.getName().length() ) )
				best = r;
		return best;
	}
}
