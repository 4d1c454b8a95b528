package norterex;

import java.util.ArrayList;
import java.util.List;

/** A section as shown: its key (null = root), depth, shown entries and count before filtering. */
public final class SectionModel
{
	private final ReviewKey key;
	private final int depth;
	private final List<ListEntry> entries;
	private final int totalCount;

	public SectionModel( ReviewKey key, int depth, List<? extends ListEntry> entries, int totalCount )
	{
		this.key = key;
		this.depth = depth;
		this.entries = new ArrayList<>( entries );
		this.totalCount = totalCount;
	}

	public ReviewKey getKey()
	{
		return key;
	}

	public int getDepth()
	{
		return depth;
	}

	public List<ListEntry> getEntries()
	{
		return entries;
	}

	public int getTotalCount()
	{
		return totalCount;
	}
}
