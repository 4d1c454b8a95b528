/*
 * Shared helpers for git-flow style operations. Each instance works against the repository and
 * remote commands of one Connection and the configured remote of one FlowConfig. Callers combine
 * the steps: name checks reject branches or tags that already exist, checkDivergence compares a
 * branch with its upstream and may fast-forward it, and the push, fetch and tag helpers issue
 * remote commands. Upstream lookups go through findTrackedBranch. Progress text is written to the
 * OperationMonitor passed into each call.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GitFlowOperation
{
  /**
   * Static, so every operation instance writes to this one named logger. findRemoteFor logs
   * conflicting upstream remotes here.
   */
  public static final Logger LOG = LoggerFactory.getLogger("norterex.flow.operations");

  protected final FlowConfig flowConfig;

  protected final Connection operationContext;

  /**
   * Tries prefix-1, prefix-2 and so on, and returns the first candidate not in the set. With
   * prefix "hotfix" and a set holding "hotfix-1" and "hotfix-2", it returns "hotfix-3". With an
   * empty set it returns prefix-1. The loop ends only when a free candidate is found.
   */
  public static String findUniqueName(String prefix, Set suffixes)
  {
    int version = 1;
    while (true) {
      String candidate = prefix + "-" + version;
      if (!suffixes.contains(candidate)) {
        return candidate;
      }
      version++;
    }
  }

  /**
   * Builds one unforced mapping from target's full name to the full local-branch name formed from
   * source's short name. source must carry a remote name, which Checks.notNull enforces before the
   * mapping is built.
   */
  protected static List buildMergeSpecs(Branch target, Branch source) {
    Checks.notNull(source.getRemoteName());

    return Collections.singletonList(RefMapping.of(target.getFullName(), Branch.forLocalName(source.getShortName()).getFullName(), false));
  }

  protected static String getConflictMessage()
  {
    return "Resolve these conflicts (using Query|Conflict Solver), commit the resolution and invoke Finish again.";
  }

  /**
   * Both arguments are required. The index in the message (0 or 1) says which one was null.
   */
  public GitFlowOperation(FlowConfig flowConfig, Connection operationContext) {
    if (flowConfig == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(0)}));
    }

    if (operationContext == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(1)}));
    }

    this.flowConfig = flowConfig;
    this.operationContext = operationContext;
  }

  /**
   * Fills only the second slot of RefLists.collect, the local branches, from the repository's
   * current refs. A remote branch of the same name does not trigger the error. On success the same
   * object is returned so callers can use it inline.
   */
  protected final Branch requireNewBranchName(Branch branch)
    throws OperationFailedException {
    if (branch == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(0)}));
    }

    List branches = new ArrayList();
    RefLists.collect(null, branches, null, this.operationContext.getRepository().getRefs());

    if (ReviewEntry.toBranches(branches).contains(branch)) {
      throw new OperationFailedException("Branch '" + branch.getName() + "' already exists. Pick another name.");
    }

    return branch;
  }

  /**
   * Same check as requireNewBranchName, but it fills only the first slot, the one collected as
   * tags. An existing branch of the same name therefore does not trigger the error.
   */
  protected final Branch requireNewTagName(Branch tagRef)
    throws OperationFailedException
  {
    if (tagRef == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(0)}));
    }

    List tags = new ArrayList();
    RefLists.collect(tags, null, null, this.operationContext.getRepository().getRefs());
    if (ReviewEntry.toBranches(tags).contains(tagRef)) {
      throw new OperationFailedException("Tag '" + tagRef.getName() + "' already exists. Pick another name.");
    }

    return tagRef;
  }

  /**
   * Returns silently when the branch has no usable upstream or both point at the same commit.
   * Otherwise it logs the divergence and settles one of three cases. If the source is ahead,
   * nothing changes. If the source is behind, it is accepted when allowDivergence is true;
   * otherwise the customizer is asked, and on yes the source is moved to the upstream commit. If
   * the histories forked, it always throws. allowDivergence is primitive, which is why argument 1
   * has no null check.
   */
  protected final void checkDivergence(Branch sourceBranch, boolean allowDivergence, FastForwardHandler flowCustomizer, OperationMonitor monitor)
    throws OperationFailedException
  {
    if (sourceBranch == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(0)}));
    }
    if (flowCustomizer == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(2)}));
    }
    if (monitor == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(3)}));
    }
    // Null means no usable upstream, so there is nothing to compare against.
    Branch trackedBranch = findTrackedBranch(sourceBranch);
    if (trackedBranch == null) {
      return;
    }
    ReviewQuery query = this.operationContext.getRepository();

    Commit sourceCommit = query.find(sourceBranch);
    Commit trackedCommit = query.find(trackedBranch);
    // Same commit: the branches have not diverged, and nothing is logged.
    if (sourceCommit.equals(trackedCommit)) {
      return;
    }
    monitor.newSection();
    monitor.log("Branches '" + sourceBranch.getName() + "' and '" + trackedBranch.getName() + "' have diverged.");

    // First case: the local branch is ahead. It keeps its commits, and the caller continues
    // without any change to the repository.
    if (CommitWalker.isReachable(sourceCommit, trackedCommit, query, WalkMode.FULL)) {
      monitor.log("And local branch '" + sourceBranch.getName() + "' is ahead of '" + trackedBranch.getName() + "'.");

      return;
    }

    // Reverse reachability: the local branch is behind, so it can be moved forward to the upstream
    // commit.
    if (CommitWalker.isReachable(trackedCommit, sourceCommit, query, WalkMode.FULL))
    {
      if (allowDivergence) {
        monitor.log("And local branch '" + sourceBranch.getName() + "' is behind of '" + trackedBranch.getName() + "'.");

        return;
      }
      // A refused fast-forward throws, so the calling operation stops instead of continuing on the
      // older commit.
      if (!flowCustomizer.confirmFastForward(sourceBranch, trackedBranch)) {
        monitor.log("And branch '" + sourceBranch.getName() + "' may be fast-forwarded.");
        throw new OperationFailedException("Branches have diverged.", "Branch '" + sourceBranch.getName() + "' may be fast-forwarded.");
      }

      // Checks.notNull requires a current branch here. The checked-out branch is advanced by
      // merging the upstream into it. Any other branch just has its ref moved to trackedCommit.
      if (Checks.notNull(query.getCurrentBranch()).equals(sourceBranch)) {
        this.operationContext.merge(trackedBranch, monitor);
      }
      else {
        this.operationContext.update(sourceBranch, trackedCommit, null, monitor);
      }

      return;
    }

    // Neither commit reaches the other. No flag lets this case pass; the branches must be merged
    // first.
    throw new OperationFailedException("Branches have diverged.", "Branches need merging first.");
  }

  /**
   * The working tree is checked before the index. When both are dirty, the unstaged-changes
   * message is the one reported.
   */
  protected final void checkCleanWorkingTree()
    throws OperationFailedException
  {
    if (!this.operationContext.isWorkingTreeClean()) {
      throw new OperationFailedException("fatal: Working tree contains unstaged changes. Aborting.");
    }

    if (!this.operationContext.isIndexClean()) {
      throw new OperationFailedException("fatal: Index contains uncommited changes. Aborting.");
    }
  }

  /**
   * True when ancestor's commit is found by walking history from finish's commit in full walk
   * mode. Both branches are resolved to commits through the connection's repository.
   */
  protected final boolean isAncestor(Branch ancestor, Branch finish) {
    ReviewQuery query = this.operationContext.getRepository();
    CommitWalker walk = new CommitWalker(query);
    walk.addStart(query.find(finish));
    walk.addTarget(query.find(ancestor));
    return walk.run(WalkMode.FULL);
  }

  protected final void switchBranch(Branch branch, ResponseMeta responseMeta, OperationMonitor monitor)
    throws OperationFailedException
  {
    if (responseMeta == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(1)}));
    }
    if (monitor == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(2)}));
    }

    // Already on the requested branch: no refresh preparation and no checkout.
    // RefreshPauses.prepare runs only right before a checkout that will actually happen.
    if (ObjectUtils.areEqual(branch, this.operationContext.getRepository().getCurrentBranch())) {
      return;
    }
    RefreshPauses.prepare();

    this.operationContext.checkout(branch, null, false, monitor, RequestOptions.DEFAULT);
  }

  /**
   * Each null below means the branch has no usable upstream. Either the connection's remote scope
   * has no tracking info for the branch, that info names no branch, or the named branch has no
   * tracked ref of its own. Only a fully resolved tracked branch is returned.
   */
  protected final Branch findTrackedBranch(Branch branch)
  {
    if (branch == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(0)}));
    }

    TrackingInfo trackedRef = RemoteSet.of(this.operationContext.getRepository(), this.operationContext.getRemoteScope()).getTracking(branch);

    if (trackedRef == null) {
      return null;
    }
    Branch trackedBranch = trackedRef.getTrackedBranch();
    if (trackedBranch == null) {
      return null;
    }
    if (trackedBranch.getTrackedRef() == null) {
      return null;
    }

    return trackedBranch;
  }

  /**
   * Returns true only after a fetch was issued, which needs requestedRemote to equal the remote of
   * the branch's upstream. False means nothing was fetched: no remote was requested, or the branch
   * tracks a different remote or none.
   */
  protected final boolean fastForwardIfTracked(Branch branch, RepositoryRef requestedRemote, OperationMonitor monitor)
    throws OperationFailedException
  {
    if (branch == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(0)}));
    }
    if (monitor == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(2)}));
    }

    if (requestedRemote == null) {
      return false;
    }

    Branch trackedBranch = findTrackedBranch(branch);
    if ((trackedBranch != null) && (ObjectUtils.areEqual(trackedBranch.getRemote(), requestedRemote))) {
      RepositoryRef remote = trackedBranch.getRemote();
      // The single mapping pairs the local name built from the upstream's short name with the
      // upstream's full name.
      List specs = Collections.singletonList(RefMapping.of(Branch.forLocalName(trackedBranch.getShortName()).getFullName(), trackedBranch.getFullName(), false));

      this.operationContext.fetch(remote, specs, true, false, monitor, RequestOptions.DEFAULT);

      return true;
    }

    return false;
  }

  /**
   * A null remote is a no-op. The monitor check comes first, so a null monitor throws even when
   * the remote is null.
   */
  protected final void fetchRemote(RepositoryRef remote, OperationMonitor monitor)
  {
    if (monitor == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(1)}));
    }
    if (remote == null) {
      return;
    }
    this.operationContext.fetchRemote(remote, monitor, RequestOptions.DEFAULT);
  }

  /**
   * With an upstream on the same remote, the branch is pushed onto that upstream's name. Otherwise
   * it is pushed under its own name to the given remote, and then PullRequestSender.push runs for
   * that remote. A null remote skips both paths. A failed push throws from pushOrFail before
   * PullRequestSender runs.
   */
  protected final void pushNewBranch(Branch branch, RepositoryRef remote, OperationMonitor monitor)
    throws OperationFailedException
  {
    if (branch == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(0)}));
    }
    if (monitor == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(2)}));
    }

    if (remote == null) {
      return;
    }
    Branch trackedBranch = findTrackedBranch(branch);
    if ((trackedBranch != null) && (RepositoryRef.sameRemote(trackedBranch.getRemote(), remote)))
    {
      RepositoryRef rref = trackedBranch.getRemote();
      List mergeSpecs = buildMergeSpecs(branch, trackedBranch);
      pushOrFail(rref, mergeSpecs, false, monitor);
    }
    else {
      // Branch.of builds a branch on the given remote with the local branch's name, so
      // buildMergeSpecs maps the branch onto that same name there.
      pushOrFail(remote, buildMergeSpecs(branch, Branch.of(remote.getName(), branch.getName())), false, monitor);

      PullRequestSender sender = new PullRequestSender(this.operationContext);
      sender.push(remote);
    }
  }

  protected final void updateTrackedBranch(Branch branch, OperationMonitor monitor)
    throws OperationFailedException
  {
    if (monitor == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(1)}));
    }

    // Acts only when the branch has a usable upstream. A null branch is not rejected here; it
    // throws in findTrackedBranch's null check instead.
    Branch trackedBranch = findTrackedBranch(branch);
    if (trackedBranch == null) {
      return;
    }
    // an empty source ref removes the branch on the remote
    pushOrFail(trackedBranch.getRemote(), Collections.singletonList(RefMapping.of("", Branch.forLocalName(trackedBranch.getShortName()).getFullName(), false)), false, monitor);
  }

  /**
   * Pushes the branch under its own full name on both sides, unforced. Unlike pushNewBranch, it
   * ignores any upstream setup and does not run PullRequestSender.
   */
  protected final void pushBranchToRemote(Branch branch, RepositoryRef remote, OperationMonitor monitor)
    throws OperationFailedException
  {
    if (branch == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(0)}));
    }
    if (monitor == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(2)}));
    }

    if (remote == null) {
      return;
    }
    pushOrFail(remote, Collections.singletonList(RefMapping.of(branch.getFullName(), branch.getFullName(), false)), false, monitor);
  }

  /**
   * Returns the part of each matching short name that follows the prefix. With prefix "feature/"
   * and branches feature/a and feature/b, it yields {"a", "b"}. The set drops duplicate suffixes.
   */
  protected final Set getBranchSuffixes(String prefix, boolean remote)
  {
    List refs = new ArrayList();
    // With remote true, only the remote branches (third slot) are collected. Otherwise the local
    // and the remote branches (second and third slots).
    RefLists.collect(null, remote ? null : refs, refs, this.operationContext.getRepository().getRefs());

    Set names = new HashSet();
    for (ReviewEntry refLocation : (List<ReviewEntry>)refs) {
      Branch branch = refLocation.getBranch();

      // In the combined local-and-remote case, local branches always pass and remote ones pass
      // only when FlowConfig counts them as flow branches. In remote mode every collected branch
      // is considered.
      if ((!remote) && (!branch.isLocal()) && (!FlowConfig.isFlowBranch(branch, this.flowConfig))) {
        continue;
      }
      String name = branch.getShortName();
      if (name.startsWith(prefix)) {
        names.add(name.substring(prefix.length()));
      }
    }

    return names;
  }

  /**
   * Three outcomes. It returns null when checking is off or the user answers no. It returns the
   * branch when it is not an existing local branch or the user answers yes. It throws
   * OperationCancelledException when the dialog returns null.
   */
  protected final Branch confirmBranch(Branch sourceBranch, BranchConfirmation dialogManager, boolean checkRequired)
    throws OperationCancelledException
  {
    if (sourceBranch == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(0)}));
    }

    if (dialogManager == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(1)}));
    }

    if (!checkRequired) {
      return null;
    }

    if (RefLists.collectLocalBranches(this.operationContext.getRepository()).contains(sourceBranch)) {
      Boolean retVal = dialogManager.confirm(sourceBranch);
      if (retVal == null)
        throw new OperationCancelledException();
      if (!retVal.booleanValue()) {
        return null;
      }
    }
    return sourceBranch;
  }

  /**
   * Creates a tag named by branch's short name on objectId, with the given message. A null branch
   * means no tag, but objectId and monitor must still be non-null.
   */
  protected final void publishRef(Branch branch, RevisionSpec objectId, String message, OperationMonitor monitor)
    throws OperationFailedException
  {
    if (objectId == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(1)}));
    }
    if (monitor == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(3)}));
    }

    if (branch == null) {
      return;
    }
    this.operationContext.createTag(branch.getShortName(), objectId, true, message, monitor);
  }

  /**
   * Prefers the one remote that every upstream among the branches agrees on; branches without an
   * upstream are skipped. Example: feature tracks origin and develop tracks nothing, so the result
   * is origin. If feature tracks origin and develop tracks backup, a warning is logged and the
   * configured flow remote is used instead.
   */
  protected final RepositoryRef findRemoteFor(Branch... branches)
    throws OperationFailedException
  {
    RepositoryRef remote = null;
    for (Branch branch : branches) {
      Branch trackedBranch = findTrackedBranch(branch);
      if (trackedBranch != null) {
        RepositoryRef trackedRemote = trackedBranch.getRemote();

        if (remote == null) {
          remote = trackedRemote;
        }
        else if (!RepositoryRef.sameRemote(remote, trackedRemote)) {
          LOG.warn("Different tracked remotes are found for branches " + Arrays.asList(branches));

          // Clearing the choice before the break is what sends the method into the fallback below.
          remote = null;
          break;
        }
      }

    }

    if (remote != null) {
      return remote;
    }

    RemoteSet remotes = RemoteSet.of(this.operationContext.getRepository(), RemoteScope.ALL);
    // No remotes at all: null, and no error, even when the flow config names one.
    if (remotes.getRemotes().isEmpty()) {
      return null;
    }

    // The configured remote must be one of the repository's remotes, or the operation fails with
    // advice to reconfigure.
    RepositoryRef remoteRef = this.flowConfig.getRemote();
    if (remotes.find(remoteRef) == null) {
      throw new OperationFailedException("Remote '" + remoteRef.getName() + "' does not exist.", "The Git-Flow configuration of your repository contains an unknown remote. Reconfigure git-flow to fix this problem.");
    }

    return remoteRef;
  }

  /**
   * Every push helper above goes through here, so a failed push always surfaces as
   * OperationFailedException, with the remote's text form in the message.
   */
  protected final void pushOrFail(RepositoryRef rref, List mergeSpecs, boolean forceUpdate, OperationMonitor monitor)
    throws OperationFailedException
  {
    // push reports true when it failed
    if (this.operationContext.push(rref, mergeSpecs, forceUpdate, monitor, RequestOptions.DEFAULT))
      throw new OperationFailedException("Pushing to " + rref + " has failed.");
  }
}
