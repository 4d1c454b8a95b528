package norterex;

/** The branch a row mirrors (its upstream). */
public final class OriginInfo
{
	private final Branch origin;

	public OriginInfo( Branch origin )
	{
		this.origin = origin;
	}

	public Branch getOrigin()
	{
		return origin;
	}
}
