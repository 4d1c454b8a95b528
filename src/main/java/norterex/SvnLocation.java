/*
 * Value pairing an SVN url with a revision number. Equality and hash use both parts, but toString
 * gives only the url, so two revisions of one url print alike.
 */
package norterex;

import java.util.Objects;

/** An SVN url and revision number (from a git-svn-id). */
public final class SvnLocation
{
	private final String url;
	private final long number;

	public SvnLocation( String url, long number )
	{
		this.url = url;
		this.number = number;
	}

	public long getNumber()
	{
		return number;
	}

	@Override
	public String toString()
	{
		return url;
	}

	@Override
	public boolean equals( Object o )
	{
		return o instanceof SvnLocation && ( (SvnLocation)o ).url.equals( url ) && ( (SvnLocation)o ).number == number;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( url, number );
	}
}
