package norterex;

import java.util.Date;
import java.util.List;

import com.syntevo.q.gui.RowHeaders;
import com.syntevo.q.gui.StyledTextBuilder;

/**
 * A row for one ref and the commit it points to. Rows sort by their sort order, then by the text
 * of their ref object.
 */
public abstract class AbstractRow implements TreeNode, Comparable<AbstractRow>
{
	private final Commit commit;

	protected AbstractRow( Commit commit )
	{
		this.commit = commit;
	}

	public Commit getCommitDetails()
	{
		return commit;
	}

	@Override
	public String getTitle()
	{
		return getDisplayName();
	}

	@Override
	public long getTimestamp()
	{
		return commit.getDate().getTime();
	}

	public abstract Object getRefObject();

	public abstract int getSortOrder();

	public abstract String getDisplayName();

	public abstract boolean isCurrent();

	public abstract void renderRow( RowModel model, StyledTextBuilder text, RenderContext context );

	protected abstract List<RowLine> buildRows( RenderContext context );

	@Override
	public void render( SectionModel model, StyledTextBuilder text, RenderContext context )
	{
		renderRow( new RowModel( model.getKey(), this, context ), text, context );
	}

	@Override
	public void renderDetails( SectionModel model, StyledTextBuilder text, RenderContext context )
	{
		writeLines( buildRows( context ), text );
	}

	@Override
	public int compareTo( AbstractRow other )
	{
		final int order = Integer.compare( getSortOrder(), other.getSortOrder() );
		return order != 0 ? order : String.valueOf( getRefObject() ).compareTo( String.valueOf( other.getRefObject() ) );
	}

	/** A header line; nothing for a null or empty value. */
	protected static RowLine renderRow( String label, String value )
	{
		return writer -> {
			if( value != null && !value.isEmpty() )
			{
				RowHeaders.writeHeader( label, writer );
				writer.append( value.stripTrailing() );
			}
		};
	}

	protected static RowLine renderRow( String label, Date value, RenderContext context )
	{
		return renderRow( label, value != null ? context.getFormats().getDateTimeFormat().format( value ) : null );
	}

	/** Writes the lines, a line break after each line that wrote text. */
	static void writeLines( List<RowLine> lines, StyledTextBuilder text )
	{
		for( RowLine line : lines )
		{
			final int length = text.toString().length();
			line.render( text );
			if( text.toString().length() > length )
				text.newLines( 1 );
		}
	}
}
