package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Sorts the remotes of a listing. */
public final class Sorting
{
	private Sorting()
	{
	}

	/** The index's remotes, copied, by name. */
	public static List<RepositoryRef> sort( RefIndex index, boolean ignoreCase )
	{
		final List<RepositoryRef> result = new ArrayList<>( index.getRemotes() );
		result.sort( Comparator.comparing( RepositoryRef::getName, ignoreCase ? String.CASE_INSENSITIVE_ORDER : Comparator.naturalOrder() ) );
		return result;
	}
}
