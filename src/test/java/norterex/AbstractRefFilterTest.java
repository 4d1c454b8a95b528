/*
 * Tests AbstractRefFilter through a subclass whose accept looks for a commit whose message
 * FilterUtils keeps for the text "login". The done callback and the failure listener both complete
 * one shared future. The test therefore waits on that future for either the accepted ref set or an
 * exception.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AbstractRefFilter through a caller's subclass: keeps the refs whose commit matches the log filter. */
class AbstractRefFilterTest {
    /**
     * Accepts a ref's commit set as soon as one message there is kept by FilterUtils for the
     * filter text.
     */
    static class MessageRefFilter extends AbstractRefFilter {
        private final RepoLocation location;
        private final String text;

        MessageRefFilter(Set<Branch> refs, RepoLocation location, FilterOptions options, FilterCallback done, FilterListener failed) {
            super(refs, location, options, done, failed);
            this.location = location;
            // The filter text, read once from the options the test passes in ("login").
            this.text = options.getFilter();
        }

        @Override
        protected boolean accept(Set commits) {
            for (Commit c : (Set<Commit>) commits) {
                // Fresh options for each commit, built from the same text with the commit as the
                // last argument.
                if (FilterUtils.isFiltered(location, c.getMessage(), false, new FilterOptions(text, null, null, c))) {
                    return true;
                }
            }
            return false;
        }
    }

    @TempDir
    File tmp;
    /**
     * Completed by whichever callback runs, the accepted set on success or the error on failure.
     */
    final CompletableFuture<Object> result = new CompletableFuture<>();

    private Object refresh(File dir, Set<Branch> refs) throws Exception {
        FilterOptions options = new FilterOptions("login", new TaskScheduler("filter"), NullProgressMonitor.INSTANCE);
        new MessageRefFilter(refs, new RepoLocation(dir), options, result::complete, result::complete).refresh();
        // Bounded wait; without a callback within ten seconds the test fails with a timeout.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void refreshHandsTheAcceptedRefsToTheCallback() throws Exception {
        try (Git git = TestRepos.init(tmp)) {
            git.checkout().setName("topic").setCreateBranch(true).call();
            // The message has "Login" capitalized while the filter is "login", so the expected
            // result shows that matching ignores case.
            TestRepos.commit(git, "login.txt", "x\n", "Fix the Login page");
            Branch main = Branch.forLocalName("main"), topic = Branch.forLocalName("topic");
            // Only topic is expected: main and a branch with no ref here are both left out.
            assertEquals(Set.of(topic), refresh(tmp, Set.of(main, topic, Branch.forLocalName("missing"))));
        }
    }

    @Test
    void aMissingRepositoryIsReportedToTheListener() throws Exception {
        // A directory that doesn't exist makes the failure listener complete the future with an
        // exception.
        assertTrue(refresh(new File(tmp, "none"), Set.of(Branch.forLocalName("main"))) instanceof Exception);
    }
}
