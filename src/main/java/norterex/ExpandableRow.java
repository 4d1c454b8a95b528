package norterex;

import java.util.List;

/** A row with child rows. */
public interface ExpandableRow
{
	List getChildRows();

	boolean isExpandable();
}
