package norterex;

import com.syntevo.q.gui.Icon;

/** A section of the section tree. */
public interface ReviewKey extends ListEntry
{
	String getName();

	int getOrder();

	DisplayMode getDisplayMode();

	/** Null for none. */
	Icon getIcon();
}
