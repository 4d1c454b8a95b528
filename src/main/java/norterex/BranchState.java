package norterex;

import java.util.Map;

/** The current branch, the configured upstreams (local to upstream) and the SVN location of each tip. */
final class BranchState
{
	final Branch current;
	final Map<Branch, Branch> upstreams;
	final Map<Branch, SvnLocation> svn;

	BranchState( Branch current, Map<Branch, Branch> upstreams, Map<Branch, SvnLocation> svn )
	{
		this.current = current;
		this.upstreams = upstreams;
		this.svn = svn;
	}
}
