package norterex;

/** A background loader of a view's content. */
public interface Browser
{
	/** The job label. */
	String getName();

	/** Runs on the worker thread. */
	void refresh( ResponseHandler responseHandler );
}
