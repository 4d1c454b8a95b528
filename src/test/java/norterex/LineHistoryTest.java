/*
 * Tests how LineDiffer works out per-line history and line hunks. Each history test builds a
 * throwaway repository through TestRepos, commits versions of a file and checks which commit every
 * row of the resulting LineMatrix names. The hunk test feeds two texts straight to LineDiffer.diff
 * and prints each Hunk as "currentStart-currentEnd <- previousStart-previousEnd".
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LineHistoryTest {
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so each test's
     * repository starts empty.
     */
    @TempDir
    File tmp;

    /** Each line of the newest version names the commit that last changed it; commits not touching the file are skipped. */
    @Test
    void eachLineShowsTheCommitThatLastChangedIt() throws Exception {
        try (Git git = TestRepos.init(tmp)) {
            RevCommit c1 = TestRepos.commit(git, "a.txt", "one\ntwo\nthree\nfour\n", "c1");
            RevCommit c2 = TestRepos.commit(git, "a.txt", "one\nTWO\nthree\nfour\n", "c2 modifies");
            TestRepos.commit(git, "b.txt", "other\n", "c3 other file");
            RevCommit c4 = TestRepos.commit(git, "a.txt", "zero\none\nTWO\nfour\n", "c4 inserts and deletes");
            RevCommit c5 = TestRepos.commit(git, "a.txt", "zero\none\nTWO\nfour\nfive\nsix\n", "c5 appends");
            LineMatrix m = LineDiffer.history(git.getRepository(), new FileEntry("a.txt"));
            // Newest text is "zero one TWO four five six": "zero" comes from c4, "one" and "four"
            // from c1, "TWO" from c2, and "five" and "six" from c5. "three" was deleted by c4, so
            // it has no row, and c3 touched only b.txt, so it never appears.
            assertEquals(List.of(c4, c1, c2, c1, c5, c5).stream().map(RevCommit::getName).toList(), ids(m));
            // Row 2 is "TWO", the line c2 rewrote.
            assertEquals("c2 modifies", m.get(2).getRevision().getCommit().getSummary());
            assertFalse(m.isBinary());

            // A path that HEAD does not contain fails with an IOException that quotes the path.
            IOException e = assertThrows(IOException.class, () -> LineDiffer.history(git.getRepository(), new FileEntry("none.txt")));
            assertEquals("'none.txt' is not in HEAD.", e.getMessage());
        }
    }

    /** Lines a merge brought in have no commit (shown as merged); a binary file is reported as binary. */
    @Test
    void mergedLinesAreMarkedAndBinaryFilesReported() throws Exception {
        try (Git git = TestRepos.init(tmp)) {
            RevCommit base = TestRepos.commit(git, "a.txt", "one\ntwo\nthree\n", "base");
            git.branchCreate().setName("side").call();
            RevCommit main = TestRepos.commit(git, "a.txt", "ONE\ntwo\nthree\n", "main edit");
            git.checkout().setName("side").call();
            TestRepos.commit(git, "a.txt", "one\ntwo\nthree\nfour\n", "side edit");
            git.checkout().setName("main").call();
            git.merge().include(git.getRepository().resolve("side")).setFastForward(MergeCommand.FastForwardMode.NO_FF)
                    .setMessage("merge side").call();
            LineMatrix m = LineDiffer.history(git.getRepository(), new FileEntry("a.txt"));
            // "ONE" was changed on main and "two" and "three" come from base. "four" was added on
            // side and arrived only through the no-fast-forward merge, so its row has no revision.
            assertEquals(List.of(main.getName(), base.getName(), base.getName(), "(merged)"), ids(m));

            // The content contains zero bytes. ISO-8859-1 maps each byte to the char of the same
            // value, so the bytes reach the commit as given.
            byte[] bytes = {'G', 'I', 'F', 0, 1, 2, '\n', 0, 3};
            TestRepos.commit(git, "x.bin", new String(bytes, StandardCharsets.ISO_8859_1), "binary");
            assertTrue(LineDiffer.history(git.getRepository(), new FileEntry("x.bin")).isBinary());
        }
    }

    /** Hunks: modified, inserted into and deleted from the newer text ("previous"), and how lines map between them. */
    @Test
    void diffHunksAndLineMapping() throws Exception {
        // Indices are zero-based and both ends are inclusive. An empty range is written with its
        // end one below its start, as in "1-0" for the line that is missing in the current text.
        assertEquals(List.of("1-1 <- 1-1"), hunks("a\nx\nc\n", "a\nb\nc\n"));
        assertEquals(List.of("1-0 <- 1-1"), hunks("a\nc\n", "a\nb\nc\n"));
        assertEquals(List.of("1-1 <- 1-0"), hunks("a\nb\nc\n", "a\nc\n"));
        // "x y" in the current text replaces "p q r" (previous 0-2). The trailing "e" of the
        // previous text is missing from the current one, so it shows as an empty current range at
        // index 4.
        assertEquals(List.of("0-1 <- 0-2", "4-3 <- 5-5"), hunks("x\ny\nc\nd\n", "p\nq\nr\nc\nd\ne\n"));
        assertEquals(11, LineMatrix.mapIndex(0, 3, 2, 10, 11));
        assertEquals(4, LineMatrix.mapIndex(0, 0, 0, 5, 4));
        assertEquals(0, LineMatrix.mapIndex(0, 0, 0, 0, -1));
    }

    /**
     * Lists every hunk between the two texts as a string so the tests can compare them in one
     * assertion.
     */
    private static List<String> hunks(String current, String previous) throws IOException {
        List<String> result = new ArrayList<>();
        for (Object o : LineDiffer.diff(text(current), text(previous))) {
            // LineDiffer.diff is iterated as plain Objects, so each element is cast to Hunk here.
            Hunk h = (Hunk) o;
            result.add(h.getCurrentStart() + "-" + h.getCurrentEnd() + " <- " + h.getPreviousStart() + "-" + h.getPreviousEnd());
        }
        return result;
    }

    private static LineText text(String s) throws IOException {
        // The string is encoded as UTF-8 and read back through the same reader the history code
        // uses.
        return LineDiffer.readText(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<String> ids(LineMatrix m) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) {
            Revision r = m.get(i).getRevision();
            // A null revision marks a line that a merge brought in, as the second test expects.
            ids.add(r == null ? "(merged)" : r.getCommit().getId());
        }
        return ids;
    }
}
