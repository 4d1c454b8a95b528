/*
 * A row whose key and title are the text of getValue (a null value gives "null"), with comment
 * entries as child rows; it is expandable only while at least one comment is set.
 */
package norterex;

import java.util.Collections;
import java.util.List;

/** A row named by its value, with comment rows as children. */
public abstract class AbstractTreeNode implements TreeNode, ExpandableRow
{
	/**
	 * Volatile so a list set from another thread is seen by readers of getChildRows and
	 * getChildCount.
	 */
	private volatile List<? extends ListEntry> comments = Collections.emptyList();

	public abstract Object getValue();

	public String getName()
	{
		return String.valueOf( getValue() );
	}

	@Override
	public String getKey()
	{
		return getName();
	}

	@Override
	public String getTitle()
	{
		return getName();
	}

	public void setComments( List<? extends ListEntry> comments )
	{
		this.comments = comments;
	}

	@Override
	public List getChildRows()
	{
		return comments;
	}

	public int getChildCount()
	{
		return comments.size();
	}

	@Override
	public boolean isExpandable()
	{
		return getChildCount() > 0;
	}
}
