/*
 * Exercises a GitFlowOperation subclass on a working repository whose main and develop track a
 * bare file-URL origin, with a second clone of origin used to push commits the working repository
 * has not fetched yet. setUp builds fresh repositories for each test, saves the gitflow.* and
 * branch tracking config, then opens a Connection on the work tree and creates StartFeature from
 * it. Tests call the inherited helpers directly and compare refs in the working repository with
 * refs in the bare origin. One OperationMonitor per test instance collects the messages that the
 * divergence assertions read by index.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GitFlowOperation driven by a caller's subclass on a repository with a file-URL remote and gitflow.* config. */
class GitFlowOperationTest {
    /** A caller's operation: start a feature from develop and publish it. */
    static class StartFeature extends GitFlowOperation {
        /**
         * FlowConfig is read from the repository once, here, so the gitflow.* settings must be
         * saved before the operation is built, which is why setUp saves config before it creates
         * flow.
         */
        StartFeature(Connection c) {
            super(FlowConfig.fromQuery(c.getRepository()), c);
        }

        /**
         * The name check comes first, so a taken name fails before the clean-tree check, the
         * branch switch or the push. Only after that does it move to the default target branch and
         * branch the feature from it.
         */
        Branch run(String name, OperationMonitor m) throws OperationException {
            // No feature prefix is configured in setUp, yet the test expects 'feature/login' for
            // 'login', so the prefix flowConfig returns here is 'feature/'.
            Branch feature = requireNewBranchName(Branch.forLocalName(flowConfig.getFeaturePrefix() + name));
            checkCleanWorkingTree();
            Branch develop = flowConfig.getDefaultTargetBranch();
            switchBranch(develop, new ResponseMeta(), m);
            // Creates the feature from the branch just switched to and checks it out; the first
            // test then sees feature/login as the current branch.
            operationContext.checkout(develop, feature.getShortName(), false, m, RequestOptions.DEFAULT);
            // The push goes to whichever remote findRemoteFor picks for develop, which is origin
            // in this setup.
            pushNewBranch(feature, findRemoteFor(develop), m);
            return feature;
        }
    }

    /**
     * JUnit gives each test a new directory holding the work clone, origin.git and the other
     * clone.
     */
    @TempDir
    File tmp;
    /**
     * other is a second clone of origin, used by otherPushes to move origin's branches behind the
     * working repository's back.
     */
    Git git, other;
    File origin;
    Connection c;
    StartFeature flow;
    /**
     * Created per test instance; its section is where checkDivergence writes the ahead or behind
     * line that the assertions read.
     */
    OperationMonitor m = new OperationMonitor(new TaskListener(null, null));

    @BeforeEach
    void setUp() throws Exception {
        git = TestRepos.init(new File(tmp, "work"));
        // develop starts at the initial commit, so main and develop name the same commit until a
        // test commits.
        git.branchCreate().setName("develop").call();
        origin = TestRepos.bareOrigin(git, new File(tmp, "origin.git"));
        StoredConfig config = git.getRepository().getConfig();
        // The subsection keys map the production role to main and the development role to develop;
        // FlowConfig.fromQuery reads them.
        config.setString("gitflow", "branch", "master", "main");
        config.setString("gitflow", "branch", "develop", "develop");
        // Both branches get branch.<name>.remote and .merge, which findTrackedBranch and
        // fastForwardIfTracked depend on.
        for (String b : new String[] {"main", "develop"}) {
            config.setString("branch", b, "remote", "origin");
            config.setString("branch", b, "merge", "refs/heads/" + b);
        }
        config.save();
        other = TestRepos.cloneOf(origin, new File(tmp, "other"));
        // Opened by path after the save, so the connection reads the config written above.
        c = Connection.open(new RepoLocation(git.getRepository().getWorkTree()));
        flow = new StartFeature(c);
    }

    @AfterEach
    void tearDown() {
        // The connection is closed before the Git handles so the repository files are released
        // before JUnit removes the temporary directory.
        c.close();
        git.close();
        other.close();
    }

    /**
     * Opens the bare origin anew on every call, so it sees pushes made through any handle. Short
     * names get refs/heads/ put in front and full refs such as ReviewDatabase.DB are used as
     * given; a missing ref resolves to null.
     */
    private ObjectId remoteHead(String branch) throws Exception {
        try (Git bare = Git.open(origin)) {
            return bare.getRepository().resolve(branch.startsWith("refs/") ? branch : "refs/heads/" + branch);
        }
    }

    private ObjectId local(String ref) throws Exception {
        return git.getRepository().resolve(ref);
    }

    /** Another clone pushes a commit to the branch (work has not fetched it yet). */
    private RevCommit otherPushes(String branch) throws Exception {
        // setCreateBranch is true only while the other clone lacks the branch, so a second push to
        // the same branch reuses that local branch and builds on its earlier commit.
        other.checkout().setName(branch).setCreateBranch(other.getRepository().resolve(branch) == null).setStartPoint("origin/" + branch).call();
        RevCommit commit = TestRepos.commit(other, branch + ".txt", "x\n", "Other's change");
        // origin moves now, but the working repository keeps its old origin/<branch> until
        // fetchRemote runs.
        other.push().setRemote("origin").add(branch).call();
        return commit;
    }

    @Test
    void startFeaturePublishesANewBranchAndRefusesItsNameAgain() throws Exception {
        // Adding a user makes the review database ref exist locally; the assertion below needs it
        // and checks that the feature push carries it to origin too.
        UserList.syncUsers(UserList.of(List.of(ReviewUser.of("a@b.c", "A", null, List.of()))), new ReviewDatabase(c), RequestOptions.DEFAULT);
        Branch feature = flow.run("login", m);
        assertEquals("feature/login", git.getRepository().getBranch());
        // Nothing was committed since develop was made at main's commit, so the published feature
        // equals local main.
        assertEquals(local("main"), remoteHead("feature/login"));
        assertEquals(local(ReviewDatabase.DB).name(), remoteHead(ReviewDatabase.DB).name()); // the review database goes along
        // The second run stops at the name check, so nothing is checked out or pushed again.
        assertEquals("Branch 'feature/login' already exists. Pick another name.",
                assertThrows(OperationFailedException.class, () -> flow.run("login", m)).getMessage());
        // Switching to the branch that is already checked out must add no lines to the monitor.
        int lines = m.getSection().size();
        flow.switchBranch(feature, new ResponseMeta(), m);
        assertEquals(lines, m.getSection().size());
        TestRepos.commit(git, "f.txt", "f\n", "feature work");
        // After one commit on the feature, develop is its ancestor but the reverse fails.
        assertTrue(flow.isAncestor(Branch.forLocalName("develop"), feature));
        assertFalse(flow.isAncestor(feature, Branch.forLocalName("develop")));
    }

    @Test
    void checkCleanWorkingTreeRefusesUnstagedThenStagedChanges() throws Exception {
        // A fresh repository passes without throwing; unstaged edits are reported first, and once
        // the same edit is staged the index message replaces it.
        flow.checkCleanWorkingTree();
        TestRepos.write(git, "README", "changed\n");
        assertEquals("fatal: Working tree contains unstaged changes. Aborting.",
                assertThrows(OperationFailedException.class, flow::checkCleanWorkingTree).getMessage());
        git.add().addFilepattern("README").call();
        assertEquals("fatal: Index contains uncommited changes. Aborting.",
                assertThrows(OperationFailedException.class, flow::checkCleanWorkingTree).getMessage());
    }

    @Test
    void checkDivergence() throws Exception {
        Branch main = Branch.forLocalName("main");
        // The handlers decide whether a fast-forward may happen; both ignore their arguments.
        FastForwardHandler no = (b, t) -> false, yes = (b, t) -> true;
        // Local and tracked main are equal, so nothing is written.
        flow.checkDivergence(main, false, no, m);
        assertTrue(m.getSection().isEmpty());
        TestRepos.commit(git, "a.txt", "a\n", "ahead");
        flow.checkDivergence(main, false, no, m);
        assertEquals("And local branch 'main' is ahead of 'origin/main'.", m.getSection().get(1));
        // Dropping the local commit puts main back at origin's commit, so once the other clone
        // pushes and the fetch lands, local main is strictly behind.
        git.reset().setMode(ResetType.HARD).setRef("HEAD~1").call();
        RevCommit theirs = otherPushes("main");
        flow.fetchRemote(new RepositoryRef("origin"), m);
        // Behind, with the boolean false and a declining handler: this throws, and the details say
        // a fast-forward would be possible.
        OperationFailedException e = assertThrows(OperationFailedException.class, () -> flow.checkDivergence(main, false, no, m));
        assertEquals("Branches have diverged.", e.getMessage());
        assertEquals("Branch 'main' may be fast-forwarded.", e.getDetails());
        // With the boolean true the same state is only reported as behind.
        flow.checkDivergence(main, true, no, m);
        assertEquals("And local branch 'main' is behind of 'origin/main'.", m.getSection().get(1));
        // An accepting handler fast-forwards main and updates the work tree, so the other clone's
        // main.txt appears.
        flow.checkDivergence(main, false, yes, m);
        assertEquals(theirs, local("main"));
        assertTrue(new File(git.getRepository().getWorkTree(), "main.txt").exists());
        RevCommit dev = otherPushes("develop");
        flow.fetchRemote(new RepositoryRef("origin"), m);
        flow.checkDivergence(Branch.forLocalName("develop"), false, yes, m);
        assertEquals(dev, local("develop"));
        // A local commit on main plus a newer remote commit means true divergence, so even an
        // accepting handler cannot fast-forward and the details ask for a merge first.
        TestRepos.commit(git, "b.txt", "b\n", "mine");
        otherPushes("main");
        flow.fetchRemote(new RepositoryRef("origin"), m);
        e = assertThrows(OperationFailedException.class, () -> flow.checkDivergence(main, false, yes, m));
        assertEquals("Branches need merging first.", e.getDetails());
    }

    @Test
    void trackingFetchAndPushes() throws Exception {
        Branch main = Branch.forLocalName("main"), develop = Branch.forLocalName("develop");
        RepositoryRef originRef = new RepositoryRef("origin");
        // Built from branch.main.remote and branch.main.merge; a branch with no such config gives
        // null.
        assertEquals(Branch.of("origin", "main"), flow.findTrackedBranch(main));
        assertNull(flow.findTrackedBranch(Branch.forLocalName("nope")));
        RevCommit theirs = otherPushes("main");
        // A null remote, a remote that is not main's, and an untracked branch each return false.
        // Only origin with main returns true, and it brings refs/remotes/origin/main to the other
        // clone's commit.
        assertFalse(flow.fastForwardIfTracked(main, null, m));
        assertFalse(flow.fastForwardIfTracked(main, new RepositoryRef("upstream"), m));
        assertFalse(flow.fastForwardIfTracked(Branch.forLocalName("nope"), originRef, m));
        assertTrue(flow.fastForwardIfTracked(main, originRef, m));
        assertEquals(theirs, local("refs/remotes/origin/main"));

        git.checkout().setName("develop").call();
        RevCommit mine = TestRepos.commit(git, "d.txt", "d\n", "dev");
        // Both pushes put the local develop commit on origin, under the branch's own name each
        // time.
        flow.pushNewBranch(develop, originRef, m);
        assertEquals(mine, remoteHead("develop"));
        git.branchCreate().setName("topic").call();
        flow.pushBranchToRemote(Branch.forLocalName("topic"), originRef, m);
        assertEquals(mine, remoteHead("topic"));

        flow.updateTrackedBranch(develop, m);
        assertNull(remoteHead("develop"));
        // the upstream is gone now: develop tracks nothing, so there is nothing to diverge from
        assertNull(flow.findTrackedBranch(develop));
        flow.checkDivergence(develop, false, (b, t) -> false, m);

        // origin's main holds the other clone's commit, which local main does not have, so this
        // push is refused and reported as a failure.
        assertEquals("Pushing to origin has failed.", assertThrows(OperationFailedException.class,
                () -> flow.pushBranchToRemote(main, originRef, m)).getMessage());
    }

    @Test
    void namesTagsAndConfirmation() throws Exception {
        // Counts up from 1 and skips taken names: with release-1 and release-2 in the set the
        // result is release-3.
        assertEquals("release-1", GitFlowOperation.findUniqueName("release", Set.of()));
        assertEquals("release-3", GitFlowOperation.findUniqueName("release", Set.of("release-1", "release-2")));
        git.branchCreate().setName("feature/a").call();
        git.branchCreate().setName("feature/b").call();
        // After the push and the local delete, feature/b exists only as origin/feature/b.
        git.push().setRemote("origin").add("feature/b").call();
        git.branchDelete().setBranchNames("feature/b").call();
        git.tag().setName("v1").call();
        // The prefix is stripped from the results. With false both the local feature/a and the
        // remote-tracking feature/b count; with true only the remote one does; tags never match.
        assertEquals(Set.of("a", "b"), flow.getBranchSuffixes("feature/", false));
        assertEquals(Set.of("b"), flow.getBranchSuffixes("feature/", true)); // origin/feature/b; not the tag v1

        // Creates tag v2 at develop with a message; ^{commit} peels the tag to the commit it
        // points at.
        flow.publishRef(Branch.fromName("refs/tags/v2"), Branch.forLocalName("develop"), "Release 2", m);
        assertEquals(local("develop"), local("refs/tags/v2^{commit}"));
        // A null ref is accepted without an error.
        flow.publishRef(null, Branch.HEAD, "none", m);
        assertEquals("Tag 'v2' already exists. Pick another name.", assertThrows(OperationFailedException.class,
                () -> flow.requireNewTagName(Branch.fromName("refs/tags/v2"))).getMessage());
        flow.requireNewTagName(Branch.fromName("refs/tags/v3"));

        Branch a = Branch.forLocalName("feature/a");
        // With the last flag false a local branch gives null whatever the answer. With true, a
        // true answer returns the branch, false gives null, and a null answer cancels.
        assertNull(flow.confirmBranch(a, b -> true, false));
        assertEquals(a, flow.confirmBranch(a, b -> true, true));
        assertNull(flow.confirmBranch(a, b -> false, true));
        assertThrows(OperationCancelledException.class, () -> flow.confirmBranch(a, b -> null, true));
        Branch remote = Branch.of("origin", "feature/b");
        assertEquals(remote, flow.confirmBranch(remote, b -> null, true)); // not local: not asked
    }

    @Test
    void findRemoteFor() throws Exception {
        assertEquals(new RepositoryRef("origin"), flow.findRemoteFor(Branch.forLocalName("main"), Branch.forLocalName("x")));
        // Edits go through the connection's own config and are saved before each call that must
        // see them.
        StoredConfig config = c.getOptions();
        config.setString("remote", "upstream", "url", origin.toURI().toString());
        config.setString("remote", "upstream", "fetch", "+refs/heads/*:refs/remotes/upstream/*");
        config.setString("branch", "develop", "remote", "upstream");
        // gitflow.origin names a remote that does not exist, and findRemoteFor fails even though
        // develop now tracks upstream, so the setting is checked before branch tracking is used.
        config.setString("gitflow", null, "origin", "gone");
        config.save();
        flow.fetchRemote(new RepositoryRef("upstream"), m);
        OperationFailedException e = assertThrows(OperationFailedException.class,
                () -> flow.findRemoteFor(Branch.forLocalName("main"), Branch.forLocalName("develop")));
        assertEquals("Remote 'gone' does not exist.", e.getMessage());
        config.setString("gitflow", null, "origin", "upstream");
        config.save();
        assertEquals(new RepositoryRef("upstream"), flow.findRemoteFor(Branch.forLocalName("main"), Branch.forLocalName("develop")));
        // With both remotes removed, main alone gives null instead of an error, although
        // gitflow.origin still names upstream.
        config.unsetSection("remote", "upstream");
        config.unsetSection("remote", "origin");
        config.save();
        assertNull(flow.findRemoteFor(Branch.forLocalName("main")));
    }
}
