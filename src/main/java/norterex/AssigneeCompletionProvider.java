package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Suggests user aliases for the assignee field; without a user list it suggests nothing.
 */
final class AssigneeCompletionProvider
implements CompletionProvider {
    final UserList users;

    AssigneeCompletionProvider(UserList userList) {
        this.users = userList;
    }

    @Override
    public List getProposals(String string, int n) {
        if (this.users == null) {
            return Collections.emptyList();
        }
        ArrayList<AssigneeProposal> arrayList = new ArrayList<AssigneeProposal>();
        for (ReviewUser reviewUser : (List<ReviewUser>)this.users.getUsers()) {
            for (String string2 : (List<String>)reviewUser.getAliases()) {
                // Prefix match is case-sensitive. A user with several matching aliases gets one
                // proposal per alias.
                if (!string2.startsWith(string)) continue;
                arrayList.add(new AssigneeProposal(this, string2, n, reviewUser));
            }
        }
        return arrayList;
    }

    /**
     * Returns the largest first-occurrence index among ';', ',' and space, or 0 when none occurs.
     * Example: "a, b" gives max(-1, 1, 2) = 2.
     */
    @Override
    public int getPrefixLength(String string, int n) {
        int n2 = 0;
        int n3 = 0;
        while (n3 < ";, ".length()) {
            n2 = Math.max(string.indexOf(";, ".charAt(n3)), n2);
            ++n3;
        }
        return n2;
    }
}
