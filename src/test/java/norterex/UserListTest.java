package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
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
                RequestBuilder db = new RequestBuilder(c);
                ReviewUser user = ReviewUser.of("ann@example.com", "Ann", null, List.of("ann"));
                UserList.syncUsers(UserList.of(List.of(user)), db, RequestOptions.DEFAULT);
                List<?> users = UserList.load(new RequestBuilder(c)).getUsers();
                assertEquals(1, users.size());
                assertEquals("Ann", ((ReviewUser) users.get(0)).getName());
            } finally {
                c.close();
            }
        }
    }
}
