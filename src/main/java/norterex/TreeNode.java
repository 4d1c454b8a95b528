package norterex;

import com.syntevo.q.gui.Icon;

/** A row of the section tree. */
public interface TreeNode extends ListEntry
{
	/** Identifies the row across rebuilds (re-selection). */
	String getKey();

	/** Epoch milliseconds, for BY_DATE sections. */
	long getTimestamp();

	/** Null for none. */
	Icon getIcon();
}
