package norterex;

/** The section a ref goes to. */
public enum RefCategory
{
	HEAD, LOCAL_BRANCHES, REMOTE, TAGS, META, OTHER_REFS, FLOW_FEATURES, FLOW_HOTFIXES, FLOW_RELEASES, FLOW_SUPPORTS;

	/**
	 * (category, remote or null), or null for a ref shown nowhere (a remote branch unless
	 * includeRemote). Local and remote branches go to the flow section whose prefix starts their
	 * short name.
	 */
	public static RefPair categorize( Branch ref, boolean includeRemote, FlowConfig flow, RefIndex index )
	{
		if( ref.isHead() )
			return new RefPair( HEAD, null );
		if( ref.isLocal() )
			return new RefPair( flowCategory( ref, flow, LOCAL_BRANCHES ), null );
		if( ref.isRemote() )
			return includeRemote ? new RefPair( flowCategory( ref, flow, REMOTE ), index.findRemote( ref ) ) : null;
		if( ref.isTag() )
			return new RefPair( TAGS, null );
		final String name = ref.getFullName();
		return new RefPair( name.startsWith( "refs/meta/" ) || name.startsWith( "refs/notes/" ) ? META : OTHER_REFS, null );
	}

	private static RefCategory flowCategory( Branch ref, FlowConfig flow, RefCategory other )
	{
		if( flow == null )
			return other;
		final String name = ref.getShortName();
		if( startsWith( name, flow.getFeaturePrefix() ) )
			return FLOW_FEATURES;
		if( startsWith( name, flow.getHotfixPrefix() ) )
			return FLOW_HOTFIXES;
		if( startsWith( name, flow.getReleasePrefix() ) )
			return FLOW_RELEASES;
		if( startsWith( name, flow.getSupportPrefix() ) )
			return FLOW_SUPPORTS;
		return other;
	}

	private static boolean startsWith( String name, String prefix )
	{
		return !prefix.isEmpty() && name.startsWith( prefix );
	}
}
