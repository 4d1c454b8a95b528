/*
 * Builds a repository with an upstream and drives it through a local commit, a conflicting merge,
 * a stopped rebase and a detached HEAD. After each step it reads a fresh row and checks the
 * details text and tooltip the renderer writes for it. Rows read the shared cache, so the fetch
 * status the poll stored shows in the tooltip. A folder that was never created is checked last as
 * a missing row.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.syntevo.q.gui.StyledTextBuilder;

/** The Repositories panel's rows: details text and tooltip of each repository state. */
class ReposRowTest {
    @TempDir
    File tmp;

    /**
     * The same cache goes to the renderer twice and to every row read, so what the poll records is
     * what rendering sees.
     */
    private final RepositoryCache cache = new RepositoryCache();
    private final RepositoryNodeRenderer renderer = new RepositoryNodeRenderer(cache, cache);

    private RepositoryRow row(File dir) {
        return RepositoryRow.read(new Repository(dir, true, false), cache);
    }

    /**
     * The name is appended first, so expected details are the name followed by what appendDetails
     * adds, e.g. "a" then " (main)".
     */
    private String details(RepositoryRow item) {
        StyledTextBuilder b = new StyledTextBuilder();
        b.append(item.getRepository().getName());
        renderer.appendDetails(item, new RenderState(false), b);
        return b.toString();
    }

    private String tooltip(RepositoryRow item) {
        StyledTextBuilder b = new StyledTextBuilder();
        renderer.appendTooltip(item, b);
        return b.toString();
    }

    @Test
    void rowsShowBranchUpstreamMergeRebaseCommitAndMissing() throws Exception {
        File dir = new File(tmp, "a");
        try (Git git = TestRepos.init(dir)) {
            TestRepos.bareOrigin(git, new File(tmp, "origin.git"));
            StoredConfig config = git.getRepository().getConfig();
            config.setString("branch", "main", "remote", "origin");
            config.setString("branch", "main", "merge", "refs/heads/main");
            config.save();
            // git's placeholder description is no note: the location is still shown
            Files.writeString(new File(dir, ".git/description").toPath(), "Unnamed repository; edit this file 'description' to name the repository.\n");
            // This commit puts main one ahead of origin/main, which the tooltip shows as
            // "Modified" and "main 1> origin/main".
            TestRepos.commit(git, "a.txt", "own\n", "Own commit");
            RepoFetcher.poll(dir, RemoteSession.create(new RemoteFactory(), new Credentials()), cache, () -> { });
            cache.release(dir);

            RepositoryRow clean = row(dir);
            assertEquals(RepositoryType.DEFAULT, clean.getType());
            assertEquals("a (main)", details(clean));
            String tip = tooltip(clean);
            assertTrue(tip.startsWith("Modified\n"), tip);
            assertTrue(tip.contains("Location: " + PathFormatter.getInstance().format(dir.getAbsolutePath())), tip);
            assertTrue(tip.contains("Branch: main 1> origin/main"), tip);

            // a conflicting merge
            git.checkout().setCreateBranch(true).setName("side").setStartPoint("HEAD~1").call();
            TestRepos.commit(git, "a.txt", "side\n", "Side");
            git.checkout().setName("main").call();
            git.merge().include(git.getRepository().resolve("side")).call();
            assertEquals("a <merging>", details(row(dir)));
            assertTrue(tooltip(row(dir)).contains("\nMerging "), tooltip(row(dir)));

            // a rebase stopped on a conflict
            git.reset().setMode(ResetType.HARD).call();
            // With the merge cleared by the hard reset, replaying side onto main hits the same
            // a.txt conflict and stops mid-rebase.
            git.checkout().setName("side").call();
            git.rebase().setUpstream("main").call();
            assertEquals("a <rebasing>", details(row(dir)));
            assertTrue(tooltip(row(dir)).endsWith("\nRebasing"), tooltip(row(dir)));

            // detached HEAD: the commit
            git.rebase().setOperation(org.eclipse.jgit.api.RebaseCommand.Operation.ABORT).call();
            // Aborting returns HEAD to side, whose newest commit is "Side"; checking out its id
            // detaches HEAD, and details show its first seven hex digits and subject.
            RevCommit head = git.log().setMaxCount(1).call().iterator().next();
            git.checkout().setName(head.name()).call();
            assertEquals("a (" + head.name().substring(0, 7) + ": Side)", details(row(dir)));
            assertTrue(tooltip(row(dir)).contains("Commit: " + head.name()), tooltip(row(dir)));
        }

        // Nothing exists at gone, so the row is MISSING, details hold only the name, and the
        // tooltip opens with "Missing".
        RepositoryRow missing = row(new File(tmp, "gone"));
        assertEquals(RepositoryType.MISSING, missing.getType());
        assertEquals("gone", details(missing));
        assertTrue(tooltip(missing).startsWith("Missing\nLocation: "), tooltip(missing));
    }
}
