package norterex;

import java.util.List;

/** Proposals for the text before the caret. */
interface CompletionProvider {
    List getProposals(String prefix, int caret);

    /** Where the token before the caret starts (a separator index, 0 when none). */
    int getPrefixLength(String text, int caret);
}
