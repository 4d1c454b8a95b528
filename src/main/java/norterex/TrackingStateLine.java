/*
 * Renders the "Tracking State" line for a row with an upstream relation, describing its counts in
 * words. Without an ahead count, it writes only a not-pushable note, and only when the status says
 * the row is not tracking. Once ahead is known the header is written, and if behind is still
 * missing the line stops at the header.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.RowHeaders;

final class TrackingStateLine implements RowLine
{
	@NotNull
	private final String label;
	private final BranchRow branch;

	TrackingStateLine( @NotNull BranchRow branch )
	{
		this.label = "Tracking State";
		this.branch = branch;
	}

	@Override
	public void render( @NotNull StyledTextBuilder writer )
	{
		final ReviewEntry ref = branch.getTrackingRelation();
		if( ref == null )
			return;

		String tooltip;
		Integer aheadCount;
		// Both branches read the same ahead count and differ only in the word: "pushable" when the
		// upstream is not remote, "ahead" when it is.
		if( !ref.getBranch().isRemote() )
		{
			tooltip = "pushable";
			aheadCount = branch.getAhead();
		}
		else
		{
			tooltip = "ahead";
			aheadCount = branch.getAhead();
		}
		if( aheadCount == null )
		{
			final BranchStatus s = branch.getTrackingState();
			if( s != null && !s.isTracking() )
			{
				RowHeaders.writeHeader( label, writer );
				writer.write( "(local commit, not pushable)" );
			}
			return;
		}

		RowHeaders.writeHeader( label, writer );
		final Integer behindCount = branch.getBehind();
		if( behindCount == null )
			return;
		final int ahead = aheadCount;
		final int behind = behindCount;

		// For example, 1 ahead and 3 behind gives "1 commit ahead, 3 commits behind". With a
		// local relation the ahead word is "pushable". Both zero gives "identical".
		if( ahead > 0 )
		{
			writer.write( String.valueOf( ahead ) );
			writer.write( " commit" );
			if( ahead > 1 )
				writer.write( "s" );
			writer.write( " " );
			writer.write( tooltip );
		}

		if( behind > 0 )
		{
			if( ahead > 0 )
			{
				writer.write( ", " );
			}
			writer.write( String.valueOf( behind ) );
			writer.write( " commit" );
			if( behind > 1 )
				writer.write( "s" );
			writer.write( " behind" );
		}

		if( ahead == 0 && behind == 0 )
		{
			writer.write( "identical" );
		}
	}
}
