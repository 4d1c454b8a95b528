/*
 * Writes plain text to the styled builder, putting each "@" plus following name characters in bold
 * when the user list knows that name; all other text is copied unchanged and in order.
 */
package norterex;

import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.sc.markdown.MarkdownStyle;

/**
 * Markdown style that writes mentions of known users ("@name") in bold.
 */
public final class MarkdownOptions extends MarkdownStyle {

    private final UserList users;

    public MarkdownOptions(UserList users) {
        this.users = users;
    }

    @Override
    public void appendText(String text, StyledTextBuilder out) {
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '@') {
                continue;
            }
            int end = i + 1;
            while (end < text.length() && UserList.isNameChar(text.charAt(end))) {
                end++;
            }
            if (end > i + 1 && users.findUser(text.substring(i + 1, end)) != null) {
                out.append(text.substring(start, i));
                out.appendBold(text.substring(i, end));
                start = end;
            }
            // Resumes after the scanned name so its characters are not rescanned; with "@bob x"
            // and unknown bob, scanning continues at the space.
            i = end - 1;
        }
        out.append(text.substring(start));
    }
}
