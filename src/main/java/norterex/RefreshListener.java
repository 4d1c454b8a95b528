package norterex;

/** Receives the listings of a branch refresh on the UI thread. */
public interface RefreshListener
{
	/** True once the receiver is gone: posts then do nothing. */
	boolean isCancelled();

	void load( Connection repository, RefListing listing );
}
