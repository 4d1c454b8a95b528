/*
 * Reads refs under a prefix from the repository's ref database as ReviewEntry items, sorted by
 * full name. Symbolic refs are skipped, and only refs that peel to commits are kept. collect fills
 * caller-supplied lists, the collect*Branches helpers turn entries into branches, and stashesOf
 * names stash commits by their position.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevWalk;

/** Lists the refs of a repository as entries (ref and commit), sorted by name. */
public final class RefLists
{
	private final Repository repo;

	public RefLists( Repository repo )
	{
		this.repo = repo;
	}

	/** Fills the non-null lists with the tags, local branches and remote branches. */
	public static void collect( List<ReviewEntry> tags, List<ReviewEntry> heads, List<ReviewEntry> remotes, Repository repo )
	{
		// A null list skips that prefix's lookup entirely.
		if( tags != null )
			tags.addAll( list( repo, "refs/tags/" ) );
		if( heads != null )
			heads.addAll( list( repo, "refs/heads/" ) );
		if( remotes != null )
			remotes.addAll( list( repo, "refs/remotes/" ) );
	}

	public static List<Branch> collectLocalBranches( ReviewQuery q )
	{
		final List<ReviewEntry> heads = new ArrayList<>();
		collect( null, heads, null, q.getRepository() );
		return ReviewEntry.toBranches( heads );
	}

	public static List<Branch> collectRemoteBranches( ReviewQuery q )
	{
		final List<ReviewEntry> remotes = new ArrayList<>();
		collect( null, null, remotes, q.getRepository() );
		return ReviewEntry.toBranches( remotes );
	}

	/** The refs under refs/&lt;name&gt;/. */
	public List<ReviewEntry> get( String name )
	{
		// For example, "tags" reads refs/tags/.
		return list( repo, "refs/" + name + "/" );
	}

	/** The stash entries, newest first. */
	public static List<StashRef> stashesOf( ReviewQuery q ) throws RemoteException
	{
		try
		{
			final List<StashRef> result = new ArrayList<>();
			for( RevCommit c : Git.wrap( q.getRepository() ).stashList().call() )
				result.add( new StashRef( "stash@{" + result.size() + "}", q.describe( c ) ) );
			return result;
		}
		catch( GitAPIException e )
		{
			throw new RemoteException( e );
		}
	}

	/** Symbolic refs are skipped; tags are peeled, and only refs to commits are kept. */
	private static List<ReviewEntry> list( Repository repo, String prefix )
	{
		final List<ReviewEntry> result = new ArrayList<>();
		try( RevWalk walk = new RevWalk( repo ) )
		{
			final List<Ref> refs = new ArrayList<>( repo.getRefDatabase().getRefsByPrefix( prefix ) );
			// This is a plain string order, so refs/heads/B sorts before refs/heads/a.
			refs.sort( Comparator.comparing( Ref::getName ) );
			for( Ref ref : refs )
			{
				if( ref.isSymbolic() )
					continue;
				// Peeling follows annotated tags to their target; a tag of a tree or blob fails
				// the instanceof and is dropped.
				final RevObject target = walk.peel( walk.parseAny( ref.getObjectId() ) );
				if( target instanceof RevCommit )
					result.add( new ReviewEntry( new Commit( target ), Branch.fromName( ref.getName() ), null ) );
			}
		}
		catch( IOException e )
		{
			// IO failures leave as an unchecked IoRuntimeException.
			throw new IoRuntimeException( e );
		}
		return result;
	}
}
