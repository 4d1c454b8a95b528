/*
 * Wraps one ref (HEAD, local or remote branch, tag or stash) and its target commit as a row.
 * renderRow renders the row as a one-line label, and buildRows builds its details list. The
 * constructor fixes the entry, the upstream relation, the status and the current flag.
 * Ahead/behind counts, tag data, the fetched flag and the extra-row provider are filled in later
 * through package-private setters under the instance lock. The renderers read those fields under
 * the same lock, so a row can be drawn before its counts arrive and then shows "?" in their place.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.eclipse.jgit.revwalk.RevTag;

import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.Colors;
import com.syntevo.q.gui.Icon;
import com.syntevo.q.gui.TextStyle;

public final class BranchRow extends AbstractRow
{
	private final ReviewEntry ref;
	/*
	 * Related upstream (tracked) branch.
	 */
	private final ReviewEntry tracking;
	/**
	 * Per the constructor assertion, only a local branch or HEAD may be current.
	 */
	private final boolean current;
	private final BranchStatus trackingState;
	/**
	 * Both stay null until setTracking supplies them; isPushable and the renderers treat null as
	 * unknown rather than zero.
	 */
	private Integer behind, ahead;
	private RevTag tagObject;
	private ItemContext tagger;
	private String tagMessage;
	/**
	 * Only written through setInfoFetched; this class only exposes it through isInfoFetched.
	 */
	private boolean infoFetched;

	/**
	 * Optional; when set, it decorates the label before anything else is written and appends its
	 * rows at the end of buildRows.
	 */
	private Decorations extraRowProvider;

	public BranchRow( @NotNull ReviewEntry ref, @NotNull Commit target, ReviewEntry tracking,
			BranchStatus trackingState, boolean current )
	{
		super( target );
		// Only a local branch or HEAD may be current, and only those may carry an upstream
		// relation, so a remote, tag or stash row must be built with tracking null.
		Checks.assertTrue( !current || ref.getBranch().isLocal() || ref.getBranch().isHead() );
		Checks.assertTrue( ref.getBranch().isLocal() || ref.getBranch().isHead() || ( tracking == null ) );
		this.ref = ref;
		this.trackingState = trackingState;
		this.tracking = tracking;
		this.current = current;
	}

	/**
	 * A remote ref is its own upstream, and anything neither remote nor local has none. For a
	 * local ref, the repository's branch list must confirm an upstream before the row's stored
	 * relation is returned. Without that confirmation the result is null even if the row has a
	 * relation.
	 */
	public static Branch resolveUpstream( @NotNull BranchRow branch, @NotNull RepoLocation repository )
	{
		final Branch ref = branch.getRef();
		if( ref.isRemote() )
			return ref;
		if( !ref.isLocal() )
			return null;

		/*
		 * Is this a real tracking (not a fake) one?
		 */
		if( repository.getBranches().findUpstream( branch.getRef() ) == null )
			return null;
		final ReviewEntry upstream = branch.getTrackingRelation();
		return upstream != null ? upstream.getBranch() : null;
	}

	/**
	 * Yields the row's branch only when it equals the branch of the given state, otherwise null.
	 */
	public static Branch resolveBranch( @NotNull BranchRow branch, @NotNull RepositoryState state )
	{
		return branch.getRef().equals( state.getBranch() ) ? branch.getRef() : null;
	}

	/**
	 * Keeps the iteration order of the input, duplicates included.
	 */
	public static List<Branch> toRefs( Collection<BranchRow> items )
	{
		final List<Branch> result = new ArrayList<Branch>();
		for( BranchRow item : items )
			result.add( item.getRef() );
		return result;
	}

	@Override
	public Object getRefObject()
	{
		return this.ref.getBranch();
	}

	/**
	 * HEAD sorts first (-1), remotes last (1), and every other kind (local, tag, stash) in between
	 * with 0.
	 */
	@Override
	public int getSortOrder()
	{
		final Branch branch = ref.getBranch();

		if( branch.isHead() )
			return -1;
		else if( branch.isRemote() )
			return 1;
		else
			return 0;
	}

	@Override
	public String getDisplayName()
	{
		return this.ref.getBranch().getName();
	}

	public String getRefDescription()
	{
		return this.ref.getBranch().getDescription();
	}

	@Override
	public boolean isCurrent()
	{
		return current;
	}

	@Override
	public String toString()
	{
		return ref.toString();
	}

	@Override
	public synchronized Icon getIcon()
	{
		return current ? ReviewImages.TAG : null;
	}

	@Override
	public synchronized void renderRow( @NotNull RowModel model, @NotNull StyledTextBuilder writer,
			@NotNull RenderContext context )
	{
		// Decorations are written first, so their output precedes the ref name.
		if( extraRowProvider != null )
			extraRowProvider.decorate( writer );

		final Branch branch = ref.getBranch();
		// The model key controls name shortening: a RemoteNode key strips the remote-name prefix
		// from remote branches, and a ReviewKey is passed on so that a RemoteKey prefix can be
		// removed from local names.
		final ListEntry refToRender = model.getKey();

		// The checks run in the order head, remote, tag, local, stash; a ref matching none of them
		// gets no name, only decorations.
		if( branch.isHead() )
			writeHeadRow( ref, writer );
		else if( branch.isRemote() )
			writeBranchName( branch, refToRender instanceof RemoteNode, writer );
		else if( branch.isTag() )
			writeTagName( branch, this, writer );
		else if( branch.isLocal() )
			writeTrackingRow( branch, this, refToRender instanceof ReviewKey ? (ReviewKey)refToRender : null, writer );
		else if( branch.isStash() )
			writeTagRow( branch, writer );
	}

	@Override
	protected synchronized List<RowLine> buildRows(
			@NotNull RenderContext context )
	{
		// Line order: tracking state, head and upstream first, then commit metadata, then tag
		// lines, then SVN lines, and extra rows last.
		final List<RowLine> result = new LinkedList<RowLine>();
		Commit commit = getCommitDetails();

		result.add( new TrackingStateLine( this ) );
		result.add( new HeadLine( this ) );
		result.add( new UpstreamLine( this ) );
		result.add( renderRow( Labels.authorDate(), getCommitDetails().getAuthorDate(), context ) );
		result.add( renderRow( Labels.author(),
				formatPair( commit.getAuthorName(), commit.getAuthorEmail() ) ) );
		result.add( renderRow( "Commit Message", commit.getMessage() ) );
		result.add( renderRow( Labels.committerDate(), getCommitDetails().getDate(), context ) );
		result.add( renderRow( Labels.committer(),
				formatPair( commit.getCommitterName(), commit.getCommitterEmail() ) ) );
		result.add( renderRow( Labels.commitDate(), Formats.format( commit.getDate() ) ) );

		// Tag lines appear only after setTagInfo has supplied a non-null tagger; a missing message
		// is turned into an empty string before it is flattened to one line.
		final ItemContext taggedBy = getTagger();
		if( taggedBy != null )
		{
			result.add( renderRow( "Tag Message",
					Tokenizer.trimToNull( TextUtils.toSingleLine( Tokenizer.nullToEmpty( getTagMessage() ) ) ) ) );
			result.add( renderRow( "Tag Date", taggedBy.getDate(), context ) );
			result.add( renderRow( "Tagger", formatPair( taggedBy.getName(), taggedBy.getEmail() ) ) );
		}

		// The SVN lines are added only for rows with a tracking status; each one still checks its
		// own data when rendered.
		if( trackingState != null )
		{
			result.add( new SvnRevisionLine( this ) );
			result.add( new SvnRepositoryLine( this ) );
		}

		if( extraRowProvider != null )
			extraRowProvider.addRows( result, context );

		return result;
	}

	/**
	 * For a tag with a loaded message, the key is the name, a NUL character and the message, so
	 * the key changes once the message is loaded. For example, tag "v1" with message "rel" gives
	 * "v1\0rel", and without a message just "v1".
	 */
	@Override
	public synchronized String getKey()
	{
		final Branch branch = ref.getBranch();

		final StringBuilder sb = new StringBuilder();
		sb.append( branch.getName() );

		if( branch.isTag() )
		{
			final String msg = getTagMessage();
			if( msg != null )
			{
				sb.append( '\0' );
				sb.append( msg );
			}
		}
		return sb.toString();
	}

	public synchronized Decorations getExtraRowProvider()
	{
		return extraRowProvider;
	}

	public synchronized void setExtraRowProvider( Decorations extraRowProvider )
	{
		this.extraRowProvider = extraRowProvider;
	}

	/**
	 * A row without an upstream relation counts as pushable, and so does one whose counts are
	 * unknown. Otherwise it is pushable only when ahead > 0. For example, ahead 0 and behind 3
	 * gives false.
	 */
	public boolean isPushable()
	{
		if( getTrackingRelation() == null )
			return true;
		// tracking is final and is read through a synchronized getter, so only the count check
		// needs this block.
		synchronized( this )
		{
			return ahead == null || behind == null || ahead > 0;
		}
	}

	@NotNull
	public Branch getRef()
	{
		return ref.getBranch();
	}

	@NotNull
	public ReviewEntry getRefHolder()
	{
		return ref;
	}

	public synchronized Integer getAhead()
	{
		return ahead;
	}

	public synchronized Integer getBehind()
	{
		return behind;
	}

	/**
	 * Sets both counts in one locked step; writeTrackingRow relies on behind being non-null
	 * whenever ahead is.
	 */
	synchronized void setTracking( Integer ahead, Integer behind )
	{
		this.ahead = ahead;
		this.behind = behind;
	}

	public synchronized ReviewEntry getTrackingRelation()
	{
		return tracking;
	}

	/**
	 * Builds a new OriginInfo on each call, or returns null when the row has no upstream.
	 */
	public synchronized OriginInfo getOriginInfo()
	{
		return tracking != null ? new OriginInfo( tracking.getBranch() ) : null;
	}

	public synchronized BranchStatus getTrackingState()
	{
		return trackingState;
	}

	public synchronized RevTag getTagObject()
	{
		return tagObject;
	}

	synchronized void setTagObject( RevTag tagObject )
	{
		this.tagObject = tagObject;
	}

	public synchronized ItemContext getTagger()
	{
		return tagger;
	}

	public synchronized String getTagMessage()
	{
		return tagMessage;
	}

	/**
	 * Only the normalized message is stored, so getKey and the renderers never see the raw text.
	 */
	synchronized void setTagInfo( ItemContext tagger, String tagMessage )
	{
		this.tagger = tagger;
		this.tagMessage = tagMessage != null ? Tokenizer.normalize( tagMessage ) : null;
	}

	public synchronized boolean isInfoFetched()
	{
		return infoFetched;
	}

	synchronized void setInfoFetched( boolean fetched )
	{
		this.infoFetched = fetched;
	}

	/**
	 * ("name", "mail") gives "name <mail>", (null, "mail") gives "<mail>", ("name", null) gives
	 * "name", and two nulls give "".
	 */
	private static String formatPair( final String label, final String value )
	{
		final StringBuilder sb = new StringBuilder();
		if( label != null )
			sb.append( label );
		if( value != null )
		{
			if( sb.length() > 0 )
				sb.append( " " );
			sb.append( "<" );
			sb.append( value );
			sb.append( ">" );
		}
		return sb.toString();
	}

	/**
	 * When the entry's target equals HEAD itself, the parenthesis shows the formatted commit hash;
	 * otherwise it shows the target branch's description.
	 */
	private static void writeHeadRow( ReviewEntry ref, StyledTextBuilder writer )
	{
		writer.write( "HEAD" );
		final Branch resolved = ref.getTarget();
		final String value = Branch.HEAD.equals( resolved ) ? Formats.format( ref.getRevision().getHash() ) : resolved
				.getDescription();
		writer.write( " (" + value + ")", 16 );
	}

	/**
	 * With strip set and a remote present, a leading "remoteName/" is removed first. For example,
	 * "origin/feature/x" with remote "origin" becomes "feature/x".
	 */
	private static void writeBranchName( Branch branch, boolean strip, final StyledTextBuilder writer )
	{
		String text = branch.getName();
		final RepositoryRef remote = branch.getRemote();
		if( strip && remote != null )
		{
			String remoteName = (String)Checks.notNull( remote.getRemoteName() );
			if( text.startsWith( remoteName + '/' ) )
				text = text.substring( remoteName.length() + 1 );
		}

		// Everything up to and including the last slash is written with flag 16 and the rest
		// plainly, so "feature/x" splits into "feature/" and "x". A slash at index 0 does not
		// split.
		final int pos = text.lastIndexOf( '/' );
		if( pos > 0 )
		{
			writer.write( text.substring( 0, pos + 1 ), 16 );
			writer.write( text.substring( pos + 1 ) );
		}
		else
		{
			writer.write( text );
		}
	}

	private static void writeTagName( Branch branch, BranchRow item, final StyledTextBuilder writer )
	{
		String text = branch.getName();
		final int pos = text.lastIndexOf( '/' );
		if( pos > 0 )
		{
			writer.write( text.substring( 0, pos + 1 ), 16 );
			writer.write( text.substring( pos + 1 ) );
		}
		else
		{
			writer.write( text );
		}

		// The message follows the name after " - ", with flag 16 set before either is written.
		final String msg = Tokenizer.trimToNull( item.getTagMessage() );
		if( msg != null )
		{
			writer.setFlags( 16 );
			writer.write( " - " );
			writer.write( msg );
		}
	}

	/**
	 * Writes the name (bold only for the current branch, with any RemoteKey prefix removed), then
	 * a space, then the ahead/behind summary or "?", then the upstream name. Rows without an
	 * upstream stop after the name.
	 */
	private static void writeTrackingRow( @NotNull Branch branch, @NotNull BranchRow element,
			ReviewKey refToRender, final @NotNull StyledTextBuilder writer )
	{
		if( element.current )
			writer.setBold( true );

		String branchName = branch.getName();
		if( refToRender instanceof RemoteKey )
		{
			final String rPrefix = ( (RemoteKey)refToRender ).getPrefix();
			if( branchName.startsWith( rPrefix ) )
				branchName = branchName.substring( rPrefix.length() );
		}
		// pos is one past the last slash, so 0 means there is no slash. For example, "a/b" gives
		// pos 2, prefix "a/" and name "b".
		final int pos = branchName.lastIndexOf( '/' ) + 1;
		if( pos == 0 )
		{
			writer.write( branchName );
		}
		else
		{
			//-- slash and prefix
			writer.setFlags( 16 );
			writer.write( branchName.substring( 0, pos ) );
			// Resets the style so that only the prefix carries flag 16.
			writer.setStyle( (TextStyle)null );
			writer.write( branchName.substring( pos ) );
		}
		writer.setBold( false );

		final ReviewEntry tracking = element.getTrackingRelation();
		if( tracking == null )
			return;
		writer.write( " " );

		final Integer ahead = element.getAhead();
		// Unboxing behind assumes setTracking stored both counts together.
		if( ahead != null )
			writeAheadBehind( ahead, (Integer)Checks.notNull( element.getBehind() ), writer );
		else
			writer.write( "?" );

		writer.setFlags( 16 );
		writer.write( " " );
		final String upstreamName = tracking.getBranch().getName();
		// An upstream named after this branch shows only its remote part: local "main" tracking
		// "origin/main" shows "origin", since 11 - 4 - 1 = 6 characters remain.
		if( upstreamName.endsWith( '/' + branch.getName() ) )
		{
			writer.write( upstreamName.substring( 0, upstreamName.length() - branch.getName().length() - 1 ) );
		}
		else
			writer.write( upstreamName );
	}

	/**
	 * Both zero gives "=". Otherwise ahead is written as "N>" in muted colour and behind as "<M"
	 * with flags 6, separated by a space when both are positive. For example, 2 and 1 give "2>
	 * <1". Counts of zero or less are not written.
	 */
	public static void writeAheadBehind( int ahead, int behind, StyledTextBuilder writer )
	{
		if( ahead == 0 && behind == 0 )
		{
			writer.setFlags( 16 );
			writer.write( "=" );
		}
		else
		{
			if( ahead > 0 )
			{
				writer.setStyle( Colors.MUTED );
				writer.write( String.valueOf( ahead ) );
				writer.write( ">" );
			}
			if( behind > 0 )
			{
				if( ahead > 0 )
					writer.write( " " );

				writer.setFlags( 6 );
				writer.write( "<" );
				writer.write( String.valueOf( behind ) );
			}
		}
	}

	/**
	 * Splits the name at its last slash exactly as the tag renderer does, but without a message.
	 */
	private static void writeTagRow( Branch branch, StyledTextBuilder writer )
	{
		String branchName = branch.getName();
		final int pos = branchName.lastIndexOf( '/' );
		if( pos > 0 )
		{
			writer.write( branchName.substring( 0, pos + 1 ), 16 );
			writer.write( branchName.substring( pos + 1 ) );
		}
		else
		{
			writer.write( branchName );
		}
	}
}
