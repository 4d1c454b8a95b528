package norterex;

/** A text that is no SVN revision. */
public class RevisionException extends Exception
{
	public RevisionException( String message )
	{
		super( message );
	}
}
