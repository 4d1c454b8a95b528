package norterex;

import java.util.ArrayList;
import java.util.List;

/** A group of check or radio items that update together. */
public final class NodeModel
{
	private final List<TreeNodeListener> listeners = new ArrayList<>();

	public void addListener( TreeNodeListener listener )
	{
		listeners.add( listener );
		listener.updateSelected();
	}

	public void updateAll()
	{
		for( TreeNodeListener listener : listeners )
			listener.updateSelected();
	}
}
