/*
 * Renders an "SVN Repository" detail line from the row's tracking status, writing nothing unless
 * both the status and its SVN location exist; the location is shown through its toString.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.RowHeaders;

final class SvnRepositoryLine implements RowLine
{
	private final BranchRow branch;

	SvnRepositoryLine( @NotNull BranchRow branch )
	{
		this.branch = branch;
	}

	@Override
	public void render( @NotNull StyledTextBuilder writer )
	{
		final BranchStatus state = branch.getTrackingState();
		if( state == null )
			return;

		final SvnLocation ref = state.getSvnLocation();
		if( ref != null )
		{
			RowHeaders.writeHeader( "SVN Repository", writer );
			writer.write( ref.toString() );
		}
	}
}
