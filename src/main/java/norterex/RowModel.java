package norterex;

import java.util.ArrayList;
import java.util.List;

import com.syntevo.q.gui.StyledTextBuilder;

/**
 * A filterable list: the root holds the filter text, each child one shown entry. Setting the
 * root's text hands it to every filter; a child is visible when every filter accepts it.
 */
public class RowModel
{
	private final ListEntry key;
	private final ListEntry entry;
	private final RenderContext context;
	private final List<RowModel> children = new ArrayList<>();
	private final List<AbstractRowFilter> filters = new ArrayList<>();
	private String text = "";

	/** The entry is null for the root; the key is the section the entry is shown in. */
	public RowModel( ListEntry key, ListEntry entry, RenderContext context )
	{
		this.key = key;
		this.entry = entry;
		this.context = context;
	}

	public ListEntry getKey()
	{
		return key;
	}

	public ListEntry getEntry()
	{
		return entry;
	}

	/** Root: the filter text. Child: the label's plain text, plus a line with the details if asked. */
	public String getText( boolean withDetails )
	{
		if( entry == null )
			return text;
		final StyledTextBuilder b = new StyledTextBuilder();
		final SectionModel model = new SectionModel( key instanceof ReviewKey ? (ReviewKey)key : null, 0, List.of( entry ), 1 );
		entry.render( model, b, context );
		if( withDetails )
		{
			b.append( "\n" );
			entry.renderDetails( model, b, context );
		}
		return b.toString();
	}

	public void setText( String text )
	{
		this.text = text;
		for( AbstractRowFilter filter : filters )
			filter.apply( this );
	}

	public void addFilter( AbstractRowFilter filter )
	{
		filters.add( filter );
	}

	public void add( RowModel child )
	{
		children.add( child );
	}

	public List<RowModel> getVisibleChildren()
	{
		final List<RowModel> result = new ArrayList<>();
		outer: for( RowModel child : children )
		{
			for( AbstractRowFilter filter : filters )
				if( !filter.accepts( child ) )
					continue outer;
			result.add( child );
		}
		return result;
	}
}
