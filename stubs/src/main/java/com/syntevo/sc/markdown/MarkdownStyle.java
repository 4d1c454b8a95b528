// Stand-in for the outside markdown library's text style (com.syntevo.sc.markdown.MarkdownStyle); own code.
package com.syntevo.sc.markdown;

import com.syntevo.q.gui.StyledTextBuilder;

/** How plain markdown text is written; subclasses mark up parts of it. */
public class MarkdownStyle {
    public static final MarkdownStyle DEFAULT = new MarkdownStyle();

    public void appendText(String text, StyledTextBuilder out) {
        out.append(text);
    }
}
