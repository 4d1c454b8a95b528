package norterex;

import com.syntevo.q.gui.RowHeaders;
import com.syntevo.q.gui.StyledTextBuilder;

/** Detail line with the upstream branch; nothing without a tracking relation. */
final class UpstreamLine implements RowLine
{
	private final BranchRow branch;

	UpstreamLine( BranchRow branch )
	{
		this.branch = branch;
	}

	@Override
	public void render( StyledTextBuilder writer )
	{
		final ReviewEntry relation = branch.getTrackingRelation();
		if( relation == null )
			return;
		RowHeaders.writeHeader( "Upstream", writer );
		writer.append( relation.getBranch().getDisplayName() );
	}
}
