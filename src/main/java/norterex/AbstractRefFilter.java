/*
 * Base for ref filters that decide through accept whether a set of refs passes. refresh hands this
 * filter to the options' scheduler as a FilterTask that carries the options' progress object. The
 * constructor copies the refs into a new HashSet, so later changes to the caller's set do not
 * reach refs.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractRefFilter {
	final Set refs;
	final RepoLocation repository;
	private final FilterOptions options;
	final FilterCallback filter;
	final FilterListener listener;

	protected abstract boolean accept( @NotNull Set refs );

	protected AbstractRefFilter( Set refs, @NotNull RepoLocation repository,
	                             @NotNull FilterOptions options,
	                             @NotNull FilterCallback filter,
	                             @NotNull FilterListener listener ) {
		this.refs = new HashSet( refs );
		this.repository = repository;
		this.options = options;
		this.filter = filter;
		this.listener = listener;
	}

	/**
	 * By default the refs are mapped to their commits through the walk session; subclasses may
	 * override this.
	 */
	protected Set filterRefs( @NotNull Set source,
	                          @NotNull WalkSession session ) {
		return RepoLocation.commitsOf( source, session );
	}

	public final void refresh() {
		this.options.getScheduler().schedule(
			new FilterTask(
				this,
				this.options.getProgress() ) );
	}
}
