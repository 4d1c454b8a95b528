package norterex;

import org.jetbrains.annotations.NotNull;

public class FilterUtils {
	/**
	 * Returns true when the message text matches, or when a hash, path or ref-name matcher
	 * matches. Path matching runs only when commitMessageMatchTooLong is set.
	 */
	public static boolean isFiltered( @NotNull RepoLocation repo,
	                                  @NotNull String commitMessage,
	                                  boolean commitMessageMatchTooLong,
	                                  @NotNull FilterOptions options ) {
		if ( MessageMatcher.matches( repo, commitMessage, options.getFilter() ) )
			return true;

		if ( HashMatcher.matches( repo, options ) )
			return true;

		if ( commitMessageMatchTooLong ) {
			if ( PathMatcher.matches( repo, options ) )
				return true;
		}

		if ( RefNameMatcher.matches( repo, options ) )
			return true;

		return false;
	}
}
