/*
 * Selects the tab whose control is the given panel's control and remembers that panel as selected
 * until reset clears it.
 */
package norterex;

import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/** Selects the tab of a panel and remembers the selected panel. */
public final class PanelSwitcher
{
	private final TabFolder folder;
	private SwitchablePanel selected;

	public PanelSwitcher( TabFolder folder )
	{
		this.folder = folder;
	}

	public void select( SwitchablePanel panel )
	{
		for( TabItem item : folder.getItems() )
			if( item.getControl() == panel.getControl() )
				folder.setSelection( item );
		// The panel is remembered even when no tab holds its control, and the folder's selection
		// then stays as it was.
		selected = panel;
	}

	public void reset()
	{
		selected = null;
	}

	public SwitchablePanel getSelected()
	{
		return selected;
	}
}
