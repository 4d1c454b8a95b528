package norterex;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/** Tells a running refresh that the repository changed under it (a lock file or a checkout). */
final class RefreshPauses
{
	private static int checkouts;
	private static final Map<ReviewQuery, Integer> firstSeen = new WeakHashMap<>();

	private RefreshPauses()
	{
	}

	/** "index.lock" while the index is locked, "checkout" after a checkout since q was first seen, else null. */
	static synchronized String pausedBy( ReviewQuery q )
	{
		if( new File( q.getRepository().getDirectory(), "index.lock" ).exists() )
			return "index.lock";
		final Integer seen = firstSeen.putIfAbsent( q, checkouts );
		return seen != null && seen != checkouts ? "checkout" : null;
	}

	/** Counts a checkout. */
	static synchronized void prepare()
	{
		checkouts++;
	}
}
