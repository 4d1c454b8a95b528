/*
 * Checks the user list against a review database in a temp repository and in memory. Synced users
 * load back, lookup by email, name or alias ignores case, and mentions in text resolve to users. A
 * second sync both updates kept entries and deletes dropped ones.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserListTest {
    @TempDir
    File tmp;

    @Test
    void syncedUsersAreStoredInTheReviewDatabase() throws Exception {
        try (Git git = TestRepos.init(tmp)) {
            Connection c = Connection.open(new RepoLocation(tmp));
            try {
                ReviewDatabase db = new ReviewDatabase(c);
                ReviewUser user = ReviewUser.of("ann@example.com", "Ann", null, List.of("ann"));
                UserList.syncUsers(UserList.of(List.of(user)), db, RequestOptions.DEFAULT);
                // A second ReviewDatabase over the same connection reads back what the sync wrote.
                List<?> users = UserList.load(new ReviewDatabase(c)).getUsers();
                assertEquals(1, users.size());
                assertEquals("Ann", ((ReviewUser) users.get(0)).getName());
            } finally {
                c.close();
            }
        }
    }

    @Test
    void findsUsersByEmailNameAndAliasInAnyCase() {
        ReviewUser ann = ReviewUser.of("Ann@Example.com", "Ann Lee", null, List.of("ann", "Annie"));
        ReviewUser bob = ReviewUser.of("bob@example.com", null, null, List.of());
        UserList users = UserList.of(List.of(ann, bob));
        assertSame(ann, users.findUser("ann@example.com"));
        assertSame(ann, users.findUser("Ann Lee"));
        assertSame(ann, users.findUser("ANNIE"));
        assertSame(bob, users.findUser("Bob@example.com"));
        // bob has no name or alias, and the local part of an email is not matched alone, so this
        // finds nobody.
        assertNull(users.findUser("bob"));
    }

    @Test
    void findMentionsListsEachMentionedUserOnceInOrder() {
        ReviewUser ann = ReviewUser.of("ann@example.com", "Ann", null, List.of("ann_l"));
        ReviewUser bob = ReviewUser.of("bob@example.com", "Bob", null, List.of("bob"));
        UserList users = UserList.of(List.of(ann, bob));
        // Trace: @Bob matches bob's alias in another case, @ann_l matches ann's alias, @nobody
        // matches no one, and @ANN matches ann's name after ann is listed. So each user appears
        // once, in order of first mention.
        assertEquals(List.of(bob, ann), users.findMentions("hi @Bob, see @ann_l@bob and @nobody, @ANN"));
        // bob without @ and a lone @ are no mentions, giving an empty list.
        assertEquals(List.of(), users.findMentions("mail bob at example.com, or @ alone"));
    }

    @Test
    void syncUsersUpdatesKeptUsersAndDeletesTheOthers() throws Exception {
        try (Git git = TestRepos.init(tmp)) {
            Connection c = Connection.open(new RepoLocation(tmp));
            try {
                ReviewDatabase db = new ReviewDatabase(c);
                UserList.syncUsers(UserList.of(List.of(ReviewUser.of("ann@example.com", "Ann", null, List.of("ann")),
                        ReviewUser.of("bob@example.com", "Bob", null, List.of("bob")))), db, RequestOptions.DEFAULT);
                List<ReviewUser> loaded = new ArrayList<>((List<ReviewUser>) UserList.load(db).getUsers());
                // Drops bob and renames ann in the loaded copy; syncing it must update ann and
                // delete bob.
                loaded.remove(1);
                loaded.get(0).setName("Ann Lee");
                UserList.syncUsers(UserList.of(loaded), db, RequestOptions.DEFAULT);
                List<ReviewUser> users = (List<ReviewUser>) UserList.load(db).getUsers();
                assertEquals(1, users.size());
                assertEquals("Ann Lee", users.get(0).getName());
                // Only one entry is found for the users set, so bob's entry was deleted rather
                // than left beside ann's.
                assertEquals(1, db.findEntries(null, null, null, java.util.Set.of("users"), null).size());
            } finally {
                c.close();
            }
        }
    }
}
