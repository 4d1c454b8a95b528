// Stand-in for the outside markdown library's renderer (com.syntevo.sc.markdown.MarkdownRenderer); own code on commonmark.
package com.syntevo.sc.markdown;

import com.syntevo.common.gui.FontStyle;
import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.TextStyle;
import org.commonmark.node.*;
import org.commonmark.parser.Parser;
import org.eclipse.swt.SWT;

/** Writes markdown as styled text: blocks apart by an empty line, inline styles as runs. */
public final class MarkdownRenderer extends AbstractVisitor {
    private static final Parser PARSER = Parser.builder().build();

    private final StyledTextBuilder out;
    private final MarkdownStyle style;
    private boolean started;

    private MarkdownRenderer(StyledTextBuilder out, MarkdownStyle style) {
        this.out = out;
        this.style = style;
    }

    public static void render(String markdown, StyledTextBuilder out, MarkdownStyle style) {
        PARSER.parse(markdown == null ? "" : markdown).accept(new MarkdownRenderer(out, style));
    }

    private void block(Node node) {
        if (node.getParent() instanceof ListItem) {
            return;
        }
        if (started) {
            out.newLines(2);
        }
        started = true;
    }

    @Override
    public void visit(Paragraph paragraph) {
        block(paragraph);
        visitChildren(paragraph);
    }

    @Override
    public void visit(Heading heading) {
        block(heading);
        TextStyle old = out.getStyle();
        out.setStyle(new TextStyle(FontStyle.HEADER));
        visitChildren(heading);
        out.setStyle(old);
    }

    @Override
    public void visit(BlockQuote quote) {
        TextStyle old = out.getStyle();
        out.setStyle(TextStyle.SECONDARY);
        visitChildren(quote);
        out.setStyle(old);
    }

    @Override
    public void visit(BulletList list) {
        list(list, -1);
    }

    @Override
    public void visit(OrderedList list) {
        list(list, list.getStartNumber());
    }

    private void list(Node list, int number) {
        if (list.getParent() instanceof ListItem) {
            out.newLines(1);
        } else {
            block(list);
        }
        for (Node item = list.getFirstChild(); item != null; item = item.getNext()) {
            if (item != list.getFirstChild()) {
                out.newLines(1);
            }
            out.append(number < 0 ? "\u2022 " : number++ + ". ");
            visitChildren(item);
        }
    }

    @Override
    public void visit(FencedCodeBlock code) {
        block(code);
        out.appendColored(code.getLiteral().stripTrailing(), SWT.COLOR_DARK_BLUE);
    }

    @Override
    public void visit(IndentedCodeBlock code) {
        block(code);
        out.appendColored(code.getLiteral().stripTrailing(), SWT.COLOR_DARK_BLUE);
    }

    @Override
    public void visit(HtmlBlock html) {
        block(html);
        style.appendText(html.getLiteral().stripTrailing(), out);
    }

    @Override
    public void visit(Text text) {
        style.appendText(text.getLiteral(), out);
    }

    @Override
    public void visit(HtmlInline html) {
        style.appendText(html.getLiteral(), out);
    }

    @Override
    public void visit(Code code) {
        out.appendColored(code.getLiteral(), SWT.COLOR_DARK_BLUE);
    }

    @Override
    public void visit(Emphasis emphasis) {
        out.setEmphasis(true);
        visitChildren(emphasis);
        out.setEmphasis(false);
    }

    @Override
    public void visit(StrongEmphasis strong) {
        out.setBold(true);
        visitChildren(strong);
        out.setBold(false);
    }

    @Override
    public void visit(Link link) {
        StringBuilder text = new StringBuilder();
        for (Node n = link.getFirstChild(); n != null; n = n.getNext()) {
            text.append(n instanceof Text ? ((Text) n).getLiteral() : n instanceof Code ? ((Code) n).getLiteral() : "");
        }
        out.appendLink(text.length() > 0 ? text.toString() : link.getDestination(), link.getDestination());
    }

    @Override
    public void visit(SoftLineBreak lineBreak) {
        out.append(" ");
    }

    @Override
    public void visit(HardLineBreak lineBreak) {
        out.newLines(1);
    }
}
