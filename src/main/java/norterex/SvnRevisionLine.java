/*
 * Renders an "SVN Revision" detail line by parsing the commit's revision string and writing its
 * number. Nothing is written when that string is null, and "-" follows the header when parsing
 * fails.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.RowHeaders;

final class SvnRevisionLine implements RowLine
{
	private final BranchRow branch;

	SvnRevisionLine( @NotNull BranchRow branch )
	{
		this.branch = branch;
	}

	@Override
	public void render( @NotNull StyledTextBuilder writer )
	{
		final String hash = branch.getCommitDetails().getRevision();
		if( hash == null )
			return;

		try
		{
			RowHeaders.writeHeader( "SVN Revision", writer );
			writer.write( String.valueOf( new RevisionParser().parse( hash ).getNumber() ) );
		}
		catch( RevisionException e )
		{
			writer.write( "-" );
		}
	}
}
