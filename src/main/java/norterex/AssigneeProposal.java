package norterex;

import org.eclipse.swt.widgets.Text;

/** Proposes a user's alias for the token before the caret. */
final class AssigneeProposal {
    private final AssigneeCompletionProvider provider;
    private final String alias;
    private final int caret;
    private final ReviewUser user;

    AssigneeProposal(AssigneeCompletionProvider provider, String alias, int caret, ReviewUser user) {
        this.provider = provider;
        this.alias = alias;
        this.caret = caret;
        this.user = user;
    }

    String getLabel() {
        return user.getName() == null ? alias : alias + " (" + user.getName() + ")";
    }

    /** Replaces the token before the caret by the alias. */
    void apply(Text text) {
        String before = text.getText().substring(0, caret);
        int start = AutoCompletion.tokenStart(before, provider);
        text.setText(before.substring(0, start) + alias + text.getText().substring(caret));
        text.setSelection(start + alias.length());
    }
}
