package norterex;

/** Which optional refs the branch view shows. */
public final class RefVisibility
{
	private final boolean showMetaRefs;

	public RefVisibility( boolean showMetaRefs )
	{
		this.showMetaRefs = showMetaRefs;
	}

	public boolean showsMetaRefs()
	{
		return showMetaRefs;
	}
}
