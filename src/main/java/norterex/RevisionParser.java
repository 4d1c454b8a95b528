package norterex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an SVN revision: the rest of the last "git-svn-id:" line, else the whole trimmed text,
 * as &lt;url&gt;@&lt;number&gt; with an optional repository uuid after a space.
 */
public final class RevisionParser
{
	private static final String MARKER = "git-svn-id:";
	private static final Pattern REVISION = Pattern.compile( "(\\S+://\\S+)@(\\d{1,18})(?: \\S+)?" );

	public SvnLocation parse( String text ) throws RevisionException
	{
		String value = text;
		final int pos = text.lastIndexOf( MARKER );
		if( pos >= 0 )
		{
			value = text.substring( pos + MARKER.length() );
			final int end = value.indexOf( '\n' );
			if( end >= 0 )
				value = value.substring( 0, end );
		}
		final Matcher m = REVISION.matcher( value.trim() );
		if( !m.matches() )
			throw new RevisionException( "No SVN revision: " + value.trim() );
		return new SvnLocation( m.group( 1 ), Long.parseLong( m.group( 2 ) ) );
	}
}
