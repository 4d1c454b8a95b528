package norterex;

import java.util.Comparator;

/**
	 * Helper class for sorting pull requests
	 */
	final class PathComparator implements Comparator {
		/**
		 * Compares two pull requests by the path of their author context
		 *
		 * @param first  the first pull request
		 * @param second the second pull request
		 * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
		 */
		public int comparePaths(PullRequestEntry first, PullRequestEntry second) {
			// parseOrFail throws for an entry that doesn't parse. create only sorts entries that
			// already parsed.
			final String firstPath = PullRequestDraft.parseOrFail(first).getAuthor().getPath();
			final String secondPath = PullRequestDraft.parseOrFail(second).getAuthor().getPath();
			return ObjectUtils.compare(firstPath, secondPath);
		}

		@Override
		public int compare(Object o1, Object o2) {
			// Raw comparator: anything other than a PullRequestEntry fails the cast.
			return comparePaths((PullRequestEntry) o1, (PullRequestEntry) o2);
		}

	}
