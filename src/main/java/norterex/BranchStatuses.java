package norterex;

/** Factories of BranchStatus from a BranchState. */
public final class BranchStatuses
{
	private BranchStatuses()
	{
	}

	/** HEAD: the current branch's status ((false, null) when detached); a local branch: its own. */
	public static BranchStatus fromRefAndState( Branch ref, BranchState state )
	{
		final Branch branch = ref.isHead() ? state.current : ref;
		if( branch == null )
			return new BranchStatus( false, null );
		return new BranchStatus( state.upstreams.containsKey( branch ), state.svn.get( branch ) );
	}

	/** (true, svn) for a remote branch that is a configured upstream, else null. */
	public static BranchStatus fromRefIfTracked( Branch remote, BranchState state )
	{
		return state.upstreams.containsValue( remote ) ? new BranchStatus( true, state.svn.get( remote ) ) : null;
	}
}
