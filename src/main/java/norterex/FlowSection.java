package norterex;

import com.syntevo.q.gui.StyledTextBuilder;

/** A git-flow section (features, hotfixes, ...): its rows are the branches starting with a prefix. */
public final class FlowSection extends FolderNode implements RemoteKey
{
	private final boolean collapsed;
	private final String prefix;

	public FlowSection( String name, int order, boolean collapsed, String prefix )
	{
		super( name, order, DisplayMode.BY_NAME );
		this.collapsed = collapsed;
		this.prefix = prefix;
	}

	@Override
	public String getPrefix()
	{
		return prefix;
	}

	/** Stays closed on the first fill. */
	public boolean isCollapsed()
	{
		return collapsed;
	}

	@Override
	public void renderDetails( SectionModel model, StyledTextBuilder text, RenderContext context )
	{
		text.append( "Branches starting with " + prefix + ": " + model.getTotalCount() );
	}
}
