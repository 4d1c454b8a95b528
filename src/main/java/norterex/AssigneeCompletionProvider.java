/*
 * Turns the typed prefix of an assignee field into completion proposals. Each alias of each user
 * in the user list that starts with the prefix becomes an AssigneeProposal tied to that user and
 * the caret.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AssigneeCompletionProvider
implements CompletionProvider {
    final UserList users;

    AssigneeCompletionProvider(UserList userList) {
        this.users = userList;
    }

    @Override
    public List getProposals(String prefix, int caret) {
        // A null user list gives an empty list, so completion offers nothing.
        if (this.users == null) {
            return Collections.emptyList();
        }
        ArrayList<AssigneeProposal> proposals = new ArrayList<AssigneeProposal>();
        for (ReviewUser reviewUser : (List<ReviewUser>)this.users.getUsers()) {
            for (String alias : (List<String>)reviewUser.getAliases()) {
                if (!alias.startsWith(prefix)) continue;
                proposals.add(new AssigneeProposal(this, alias, caret, reviewUser));
            }
        }
        return proposals;
    }

    @Override
    public int getPrefixLength(String text, int caret) {
        int length = 0;
        int i = 0;
        while (i < ";, ".length()) {
            // indexOf gives -1 for a separator that does not occur, so the result is 0 when none
            // occurs; "ann, bo" gives 4, the position of the space.
            length = Math.max(text.indexOf(";, ".charAt(i)), length);
            ++i;
        }
        return length;
    }
}
