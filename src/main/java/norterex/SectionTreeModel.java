package norterex;

import java.util.List;

/** Builds a section tree from a listing and tells how its sections and rows are shown. */
public interface SectionTreeModel
{
	SectionTree build( Object listing );

	/** Expanded first. */
	boolean isPrimarySection( ReviewKey section );

	/** Its first row is the default selection. */
	boolean isPreferredSection( ReviewKey section );

	List getRowChildren( TreeNode row );

	List getSectionChildren( ReviewKey section );
}
