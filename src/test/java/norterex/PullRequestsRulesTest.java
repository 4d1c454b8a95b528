/*
 * Tests the rules under the pull-request features without the window: assignee parsing, draft
 * validation, grouping of entries into a PullRequestIndex, and vote counting. Entries are built
 * from JSON-like maps through PullRequestEntry.fromJson. The index test also renders a
 * PullRequestNode and compares the resulting label.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the pull-request jobs: assignee and draft parsing, the index, vote counting. */
class PullRequestsRulesTest {
    /**
     * The external form of a PersonIdent holds the name, the email, and the time and time zone
     * taken when it was created.
     */
    static final String TESTER = new PersonIdent("Tester", "tester@example.com").toExternalString();
    static final String ANN = new PersonIdent("Ann", "ann@example.com").toExternalString();
    /**
     * Forty characters is the length of a hex SHA-1 object id, so A and B pass as commit ids.
     */
    static final String A = "a".repeat(40);
    static final String B = "b".repeat(40);
    @TempDir
    File tmp;

    /**
     * properties are alternating key and value strings, so an odd count throws
     * ArrayIndexOutOfBoundsException. owner, type and path are put separately because Map.of
     * refuses null values, and these three may be null.
     */
    static PullRequestEntry entry(String id, String owner, String type, String... properties) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < properties.length; i += 2) {
            p.put(properties[i], properties[i + 1]);
        }
        Map<String, Object> json = new HashMap<>(Map.of("id", id, "text", "Title of " + id, "properties", p, "created", 1L));
        json.put("owner", owner);
        json.put("type", type);
        // Only typed entries, the pull requests, get a source path. Votes carry none.
        json.put("path", type != null ? "feature/x" : null);
        return PullRequestEntry.fromJson(json);
    }

    static PullRequestEntry pr(String id, String author, String target, String assignees) {
        // Every pull request has A as its target head and B as its source head, so votes on B are
        // on the current source head.
        return entry(id, null, "pull-request", "author", author, "target", target, "heads", A, "target-head", A, "source-head", B, "assignees", assignees);
    }

    static PullRequestEntry vote(String id, String pr, String author, String head, String kind) {
        // A vote's owner is the id of its pull request, and it has no type.
        return entry(id, pr, null, "author", author, "source-head", head, "kind", kind);
    }

    @Test
    void parseAssigneesMapsUsersAndRefusesDuplicateAndInvalidNames() throws Exception {
        UserList users = UserList.of(List.of(ReviewUser.of("ann@example.com", "Ann", null, List.of("ann")), ReviewUser.of("bob@example.com", "Bob", null, List.of())));
        // The list is split on ";" and ",", and spaces and the empty trailing part are dropped.
        // The alias "ann" and the name "Bob" both resolve to the users' email addresses, kept in
        // input order.
        assertEquals(List.of("ann@example.com", "bob@example.com"), CreatePullRequestDialog.parseAssignees(" ann; Bob,", users));
        // An alias and an email that name the same user count as a duplicate.
        assertEquals("User 'ann@example.com' occurs multiple times.", assertThrows(ValidationException.class, () -> CreatePullRequestDialog.parseAssignees("ann,ann@example.com", users)).getMessage());
        // Without a user list, names are taken as they stand but must be valid email addresses.
        assertEquals(List.of("x@y"), CreatePullRequestDialog.parseAssignees("x@y", null));
        assertEquals("'ann' is no valid email address.", assertThrows(ValidationException.class, () -> CreatePullRequestDialog.parseAssignees("ann", null)).getMessage());
    }

    @Test
    void draftParseRefusesIncompleteEntries() {
        // The "junk" item in heads is dropped, and the valid ids are kept in order.
        PullRequestDraft draft = PullRequestDraft.parse(entry("p", null, "pull-request", "author", TESTER, "target", "refs/heads/main", "heads", A + ",junk," + B, "target-head", A, "source-head", B));
        assertEquals(List.of(new Commit(A), new Commit(B)), draft.getHeads());
        assertNull(PullRequestDraft.parse(entry("c", "p", null, "author", TESTER, "target", "refs/heads/main", "heads", A, "target-head", A, "source-head", B)), "no type");
        String[] complete = {"author", TESTER, "target", "refs/heads/main", "heads", A, "target-head", A, "source-head", B};
        // Each pass spoils one property: author and target (i < 4) are blanked, and the commit-id
        // properties get "junk". Each spoiled entry must parse to null, and the failure message
        // names the spoiled key.
        for (int i = 0; i < complete.length; i += 2) {
            String[] p = complete.clone();
            p[i + 1] = i < 4 ? "" : "junk";
            assertNull(PullRequestDraft.parse(entry("p", null, "pull-request", p)), p[i]);
        }
    }

    @Test
    void indexGroupsBySourceAndTargetFlagsAndCountsVotes() throws Exception {
        try (Git git = TestRepos.init(tmp)) {
            // The connection is needed only for its review query and is closed before the
            // assertions.
            Connection c = Connection.open(new RepoLocation(tmp));
            // p1 and p2 share source feature/x and target main, while p3 targets develop, so the
            // index holds two records. v1 to v6 belong to p2 and v7 to p1.
            List<PullRequestEntry> entries = List.of(pr("p1", TESTER, "refs/heads/main", "bob@example.com"), pr("p2", ANN, "refs/heads/main", "ann@example.com"),
                    pr("p3", TESTER, "refs/heads/develop", null),
                    vote("v1", "p2", ANN, B, "approved"), vote("v2", "p2", TESTER, B, "approved"), vote("v3", "p2", ANN, B, "rejected"),
                    vote("v4", "p2", ANN, B, "neutral"), vote("v5", "p2", ANN, A, "approved"), vote("v6", "p2", ANN, B, null), vote("v7", "p1", ANN, B, "approved"));
            // The index is computed from Ann's point of view, and Ann is p2's author and also its
            // assignee.
            ItemContext ann = ItemContext.fromIdent(new PersonIdent("Ann", "ann@example.com"));
            PullRequestIndex index = PullRequestIndex.create(entries, ann, List.of(), c.getReviewQuery());
            // The same entries with their source branch local, the ordinary case.
            entries.forEach(e -> e.localSourceRef = Branch.forLocalName("feature/x"));
            PullRequestRecord local = PullRequestIndex.create(entries, ann, List.of(), c.getReviewQuery()).find(Branch.forLocalName("feature/x"), Branch.fromName("refs/heads/main"));
            c.close();
            assertTrue(local.isLocked() && local.isMerged(), "Ann is author and assignee, the source branch local");
            assertEquals(List.of("ann@example.com", "bob@example.com"), local.getAssignees());
            assertEquals(2, index.values().size());
            PullRequestRecord pr = index.find(Branch.forLocalName("feature/x"), Branch.fromName("refs/heads/main"));
            // Sorted by author path, Ann's entry comes first: its assignees first, its votes only.
            assertEquals(List.of("p2", "p1"), pr.getItems().stream().map(e -> ((PullRequestEntry) e).getId()).toList());
            assertEquals(List.of("ann@example.com", "bob@example.com"), pr.getAssignees());
            assertTrue(pr.isLocked() && pr.isMerged(), "Ann is author and assignee");
            // The node is rendered into a builder so that the panel label can be compared as plain
            // text.
            PullRequestNode node = new PullRequestNode(pr, com.syntevo.sc.markdown.MarkdownStyle.DEFAULT);
            com.syntevo.q.gui.StyledTextBuilder b = new com.syntevo.q.gui.StyledTextBuilder();
            node.render(new SectionModel(null, 0, List.of(node), 1), b, new RenderContext(new Formats()));
            assertEquals("(+2 -1 ~1 ?1) (missing) feature/x \u21d2 main: Title of p2", b.toString());
        }
    }
}
