/*
 * A section key with a fixed name, order and sort mode and no icon. It renders its name followed
 * by a grey entry count, and its details as the name with the count.
 */
package norterex;

import java.util.Collections;
import java.util.List;

import com.syntevo.q.gui.Icon;
import com.syntevo.q.gui.StyledTextBuilder;
import org.eclipse.swt.SWT;

/** A plain section: a name, an order and a sort mode. */
public class FolderNode implements ReviewKey
{
	private final String name;
	private final int order;
	private final DisplayMode mode;

	public FolderNode( String name, int order, DisplayMode mode )
	{
		this.name = name;
		this.order = order;
		this.mode = mode;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public int getOrder()
	{
		return order;
	}

	@Override
	public DisplayMode getDisplayMode()
	{
		return mode;
	}

	@Override
	public Icon getIcon()
	{
		// Sections of this kind carry no icon.
		return null;
	}

	@Override
	public String getTitle()
	{
		return name;
	}

	@Override
	public void render( SectionModel model, StyledTextBuilder text, RenderContext context )
	{
		// Depth 0 renders the name bold, so only top-level sections stand out.
		renderName( this, model.getDepth(), text );
		// Example: a section with 12 rows reads "Name (12)", with the count in dark grey.
		text.appendColored( " (" + model.getTotalCount() + ")", SWT.COLOR_DARK_GRAY );
	}

	@Override
	public void renderDetails( SectionModel model, StyledTextBuilder text, RenderContext context )
	{
		text.append( name + ": " + model.getTotalCount() + " entries" );
	}

	/** Nested sections: none, the builder never nests. */
	public List<ListEntry> getEntries()
	{
		return Collections.emptyList();
	}

	/** The section name, bold at the top level. */
	public static void renderName( ReviewKey key, int depth, StyledTextBuilder text )
	{
		if( depth == 0 )
			text.appendBold( key.getName() );
		else
			text.append( key.getName() );
	}
}
