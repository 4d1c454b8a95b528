package norterex;

import com.syntevo.q.gui.RowHeaders;
import com.syntevo.q.gui.StyledTextBuilder;

/** Detail line with the commit id the ref points to. */
final class HeadLine implements RowLine
{
	private final BranchRow branch;

	HeadLine( BranchRow branch )
	{
		this.branch = branch;
	}

	@Override
	public void render( StyledTextBuilder writer )
	{
		RowHeaders.writeHeader( "Head", writer );
		writer.append( branch.getRefHolder().getRevision().getId() );
	}
}
