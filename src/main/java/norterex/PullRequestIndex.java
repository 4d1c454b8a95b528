/*
 * Builds one PullRequestRecord for each source/target branch pair from raw pull request entries,
 * review entries and comment entries, and serves lookups by that pair. The create method makes
 * three grouping passes: comment entries by owner, review revisions by branch, and parsable pull
 * requests by RefPair. It then merges each group into one record. Control data comes from the
 * group's first entry after sorting by author path. Heads, assignees and flags are gathered from
 * all of the group's entries. findMergeHeads turns target heads into the second parents of merge
 * commits, and the record compares those parents against the branch's review revisions.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An index of {@link PullRequestRecord}s by source and target branch.
 */
public class PullRequestIndex {
	/**
	 * Used by findMergeHeads to report each target head it skips.
	 */
	private static final Logger log = LoggerFactory.getLogger("norterex.review.pullRequest");
	/** Key: src/trg refs pair */
	private final Map entries;

	/**
	 * Only create builds the map, and nothing changes it afterwards.
	 */
	private PullRequestIndex(Map entries) {
		this.entries = entries;
	}

	/**
	 *
	 * @param pullRequests the pull requests to use
	 * @return a new index for the given pull requests
	 */
	public static PullRequestIndex create(Collection pullRequests, ItemContext itemContext, Collection reviewEntries, ReviewQuery fetcher) throws RemoteException {
		// itemContext is not checked; when it is null, the author and assignee flags of every
		// record stay false.
		if (pullRequests == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		if (reviewEntries == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
		if (fetcher == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
		// The null head here only tests whether an entry yields a comment; the comments are
		// rebuilt with the source head once a group is known.
		final MultiMap commentMap = MultiMap.create();
		for (PullRequestEntry pullRequestEntry : (Collection<PullRequestEntry>) pullRequests) {
			final PullRequestComment comment = PullRequestComment.fromInfo(pullRequestEntry, null);
			if (comment != null) {
				commentMap.put(comment.getOwner(), pullRequestEntry);
			}
		}
		final MultiMap reviewMap = MultiMap.create();
		for (ReviewEntry reviewEntry : (Collection<ReviewEntry>) reviewEntries) {
			Branch branch = reviewEntry.getBranch();
			// A remote branch is keyed by its short name as a local branch, so a remote and a
			// local branch with the same short name share one key.
			if (branch.isRemote()) {
				branch = Branch.forLocalName(branch.getShortName());
			}
			reviewMap.put(branch, reviewEntry.getRevision());
		}

		final MultiMap pullRequestMap = MultiMap.create();
		for (PullRequestEntry pullRequestEntry : (Collection<PullRequestEntry>) pullRequests) {
			// Entries that do not parse or have no source branch never reach a group, so every
			// group below holds at least one parsable entry.
			final PullRequestDraft pullRequestDraft = PullRequestDraft.parse(pullRequestEntry);
			if (pullRequestDraft == null) {
				continue;
			}
			final Branch sourceBranch = pullRequestEntry.getRefs().getSourceBranch();
			if (sourceBranch == null) {
				continue;
			}
			final Branch targetBranch = pullRequestDraft.getTarget();
			pullRequestMap.put(new RefPair(sourceBranch, targetBranch), pullRequestEntry);
		}

		// Iterate source/target pairs
		final Map entries = new HashMap<>();
		for (RefPair srcTrg : (Set<RefPair>) pullRequestMap.keys()) {
			// The pull request entries ordered by path
			final List pullRequestEntries = new ArrayList<>(pullRequestMap.get(srcTrg));
			// Sorting by author path fixes which entry comes first and also sets the order in
			// which heads and assignees are appended.
			Collections.sort(pullRequestEntries, new PathComparator());
			final Branch srcBranch = (Branch) srcTrg.getFirst();
			final Set matchingReviewEntries = reviewMap.get(srcBranch);

			// Assemble & assert pull request control data
			final PullRequestEntry first = (PullRequestEntry) pullRequestEntries.get(0);
			// Control data, meaning the target branch, both heads and the author, comes only from
			// the first entry.
			final PullRequestDraft firstDraft = (PullRequestDraft) Checks.notNull(PullRequestDraft.parse(first));
			final Branch trgBranch = firstDraft.getTarget();
			final Commit trgHead = firstDraft.getTargetHead();
			final Commit srcHead = firstDraft.getSourceHead();
			final ItemContext author = firstDraft.getAuthor();

			// Assemble, assert & process pull request entry data
			List assignees = new ArrayList<>();
			assignees.addAll(firstDraft.getAssignees());
			final List targetHeads = new ArrayList<>();
			final Set comments = new HashSet<>();

			// Both flags start true and are AND-ed, so a single entry without the local ref clears
			// them.
			boolean hasAllLocalSrcBranches = true;
			boolean hasAllLocalTrgBranches = true;

			boolean isAuthor = false;
			boolean isAssignee = false;

			for (PullRequestEntry entry : (List<PullRequestEntry>) pullRequestEntries) {
				// flags
				hasAllLocalSrcBranches &= entry.getLocalSourceRef() != null;
				hasAllLocalTrgBranches &= entry.getLocalTargetRef() != null;

				// Check consistency
				final PullRequestDraft draft = (PullRequestDraft) Checks.notNull(PullRequestDraft.parse(entry));
				// The group was keyed by this same getTarget value, so the assertion restates the
				// key's invariant.
				Checks.assertTrue(ObjectUtils.areEqual(trgBranch, draft.getTarget()));

				// target heads
				for (Commit trgHead1 : (List<Commit>) draft.getHeads()) {
					if (!targetHeads.contains(trgHead1))
						targetHeads.add(trgHead1);
				}

				// Author and assignees are collected from every entry. With a null itemContext, both
				// flags stay false.
				isAuthor |= itemContext != null && ObjectUtils.areEqual(draft.getAuthor().getName(), itemContext.getName());
				isAssignee |= itemContext != null && draft.getAssignees().contains(itemContext.getEmail());

				// The list already holds the first draft's assignees, so this loop only appends
				// names not seen yet.
				for (String assignee : (List<String>) draft.getAssignees()) {
					if (!assignees.contains(assignee)) {
						assignees.add(assignee);
					}
				}
			}

			// comments
			for (PullRequestEntry entry : (Set<PullRequestEntry>) commentMap.get(first.getOwner())) {
				comments.add(Checks.notNull(PullRequestComment.fromInfo(entry, srcHead)));
			}

			final List mergeHeads = findMergeHeads(targetHeads, fetcher, first.getOwner());
			// Some review entries are not among the merge heads
			boolean hasUnmatchedReviewEntries = !mergeHeads.containsAll(matchingReviewEntries);
			// Separate from the flag above, this is true when no review entry exists at all for
			// the source branch.
			final boolean hasNoReviewEntries = !reviewMap.containsKey(srcBranch);

			// Comments are sorted by date and wrapped as immutable before being stored.
			final PullRequestRecord pullRequestRecord = new PullRequestRecord(srcBranch, trgBranch, targetHeads, trgHead, srcHead,
					pullRequestEntries, author, isAuthor, isAssignee, hasUnmatchedReviewEntries,
					hasNoReviewEntries, hasAllLocalSrcBranches, hasAllLocalTrgBranches,
					CollectionUtils.immutable(
					CollectionUtils.sorted(comments, CommentDateComparator.byDate)
			), assignees);
			entries.put(srcTrg, pullRequestRecord);
		}

		return new PullRequestIndex(entries);
	}

	/**
	 * Heads that are not reviewable, or that lack exactly two parents, are logged and skipped.
	 * Each remaining head adds its second parent, in input order. For example, a merge with
	 * parents (p, q) and a one-parent commit x give [q] plus a warning for x.
	 */
	public static List findMergeHeads(List targetHeads, ReviewQuery fetcher, CommentOwner entry) throws RemoteException {
		if (targetHeads == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		if (fetcher == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
		if (entry == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
		// Collect the second parent of each merge head
		List heads = new ArrayList<>();
		for (Commit trgHead : (List<Commit>) targetHeads) {
			if (!fetcher.isReviewable(trgHead)) {
				log.warn("Could not find pull request head '" + trgHead + "' for pull request '" + entry +
						"'");
				continue;
			}
			final List mergeParents = fetcher.find(trgHead).getParents();
			if (mergeParents.size() != 2) {
				log.warn("Invalid pull request head " + trgHead + " (expected a merge commit, but has " +
						mergeParents.size() + " parents instead) for pull request '" + entry + "'");
				continue;
			}
			heads.add(mergeParents.get(1));
		}
		return heads;
	}

	/**
	 * @param src the source branch
	 * @param trg the target branch
	 * @return the pull request entry
	 */
	public PullRequestRecord find(Branch src, Branch trg) {
		if (src == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		if (trg == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
		// Returns null when no pull request exists for this exact pair.
		return (PullRequestRecord) entries.get(new RefPair(src, trg));
	}

	/**
	 * @return the pull request entries
	 */
	public Collection values() {
		// A read-only view of the map, which never changes after create.
		return Collections.unmodifiableCollection(entries.values());
	}
}
