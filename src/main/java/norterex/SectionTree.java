package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sections in insertion order with their rows; the null section is the root. */
public final class SectionTree
{
	private final Map<ReviewKey, List<TreeNode>> rows = new LinkedHashMap<>();

	public void addSection( ReviewKey section )
	{
		rows.putIfAbsent( section, new ArrayList<>() );
	}

	public void addRow( ReviewKey section, TreeNode row )
	{
		addSection( section );
		rows.get( section ).add( row );
	}

	public void addRows( ReviewKey section, Collection<? extends TreeNode> added )
	{
		addSection( section );
		rows.get( section ).addAll( added );
	}

	public void clearRows( ReviewKey section )
	{
		if( rows.containsKey( section ) )
			rows.get( section ).clear();
	}

	/** A copy; sorted by the section's display mode if asked (the root stays as added). */
	public List<TreeNode> getRows( ReviewKey section, boolean sorted )
	{
		final List<TreeNode> result = new ArrayList<>( rows.getOrDefault( section, List.of() ) );
		if( sorted && section != null && section.getDisplayMode() == DisplayMode.BY_NAME )
			result.sort( Comparator.comparing( ( TreeNode r ) -> r.getTitle() != null ? r.getTitle() : "",
					String.CASE_INSENSITIVE_ORDER ) );
		else if( sorted && section != null && section.getDisplayMode() == DisplayMode.BY_DATE )
			result.sort( Comparator.comparingLong( TreeNode::getTimestamp ).reversed() );
		return result;
	}

	/** The sections but the root, by order, then name. */
	public List<ReviewKey> getSections()
	{
		final List<ReviewKey> result = new ArrayList<>( rows.keySet() );
		result.remove( null );
		result.sort( Comparator.comparingInt( ReviewKey::getOrder ).thenComparing( ReviewKey::getName ) );
		return result;
	}
}
