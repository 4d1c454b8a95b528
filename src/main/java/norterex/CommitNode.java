package norterex;

import java.util.Date;
import java.util.List;

import com.syntevo.q.gui.StyledTextBuilder;

/** A row for one commit; its details are the lines of buildChildren. */
public abstract class CommitNode extends AbstractTreeNode
{
	private final Commit commit;

	protected CommitNode( Commit commit )
	{
		this.commit = commit;
	}

	public Commit getCommitInfo()
	{
		return commit;
	}

	@Override
	public long getTimestamp()
	{
		return commit.getDate().getTime();
	}

	public abstract int getDepth();

	public abstract String getRefName();

	protected abstract List<RowLine> buildChildren( RenderContext context );

	@Override
	public void renderDetails( SectionModel model, StyledTextBuilder text, RenderContext context )
	{
		AbstractRow.writeLines( buildChildren( context ), text );
	}

	protected static RowLine createProperty( String label, String value )
	{
		return AbstractRow.renderRow( label, value );
	}

	/** A Date is written with the context's date-time format, anything else as its text. */
	protected static RowLine createFormattedProperty( String label, Object value, RenderContext context )
	{
		return value instanceof Date ? AbstractRow.renderRow( label, (Date)value, context )
				: AbstractRow.renderRow( label, value != null ? value.toString() : null );
	}
}
