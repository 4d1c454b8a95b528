/*
 * Attaches a popup list of proposals under a text field. Each Modify takes the token before the
 * caret, asks the provider for proposals and fills, sizes and shows the popup, or hides it when
 * there are none. While the popup is visible, arrow keys, Enter and Escape are kept from the text
 * field; Enter or a double-click applies the selected proposal. The applying flag stops update
 * from running while a proposal rewrites the text, and the popup is disposed with the text field.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Shows completion proposals in a popup list under a text field. */
final class AutoCompletion {
    private final Text text;
    private final CompletionProvider provider;
    private final Shell popup;
    private final org.eclipse.swt.widgets.List list;
    private List proposals = List.of();
    private boolean applying;

    private AutoCompletion(Text text, CompletionProvider provider) {
        this.text = text;
        this.provider = provider;
        popup = new Shell(text.getShell(), SWT.ON_TOP | SWT.TOOL);
        popup.setLayout(new FillLayout());
        list = new org.eclipse.swt.widgets.List(popup, SWT.SINGLE | SWT.V_SCROLL);
        text.addListener(SWT.Modify, e -> update());
        text.addListener(SWT.KeyDown, e -> {
            if (!popup.isVisible()) {
                return;
            }
            if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP) {
                int index = list.getSelectionIndex() + (e.keyCode == SWT.ARROW_DOWN ? 1 : -1);
                // The index is clamped to the list: Up at row 0 gives -1 and stays 0, Down on the
                // last row stays there.
                list.select(Math.max(0, Math.min(index, list.getItemCount() - 1)));
                e.doit = false;
            } else if (e.character == SWT.CR) {
                apply();
                e.doit = false;
            } else if (e.character == SWT.ESC) {
                popup.setVisible(false);
                e.doit = false;
            }
        });
        // Vetoing the traversal keeps Return from pressing the dialog's default button and Escape
        // from closing the dialog while the popup is open.
        text.addListener(SWT.Traverse, e -> {
            if (popup.isVisible() && (e.detail == SWT.TRAVERSE_RETURN || e.detail == SWT.TRAVERSE_ESCAPE)) {
                e.doit = false;
            }
        });
        list.addListener(SWT.DefaultSelection, e -> apply());
        // The check is deferred until focus has moved, so a click into the list, which takes
        // focus, leaves the popup open.
        text.addListener(SWT.FocusOut, e -> text.getDisplay().asyncExec(() -> {
            if (!popup.isDisposed() && !list.isFocusControl()) {
                popup.setVisible(false);
            }
        }));
        text.addListener(SWT.Dispose, e -> popup.dispose());
    }

    static void install(Text text, CompletionProvider provider) {
        new AutoCompletion(text, provider);
    }

    /** Start of the token before the caret: after the separator the provider finds. */
    static int tokenStart(String before, CompletionProvider provider) {
        int start = provider.getPrefixLength(before, before.length());
        // Separators at the start are skipped: if the provider returns 3 for "ann, bo", the comma
        // and space move the start to 5, giving the token "bo".
        while (start < before.length() && ";, ".indexOf(before.charAt(start)) >= 0) {
            start++;
        }
        return start;
    }

    private void update() {
        if (applying) {
            return;
        }
        int caret = text.getCaretPosition();
        String before = text.getText().substring(0, caret);
        String prefix = before.substring(tokenStart(before, provider));
        // An empty token, e.g. just after a separator, asks for nothing and hides the popup.
        proposals = prefix.isEmpty() ? List.of() : provider.getProposals(prefix, caret);
        list.removeAll();
        for (Object p : proposals) {
            list.add(((AssigneeProposal) p).getLabel());
        }
        if (proposals.isEmpty()) {
            popup.setVisible(false);
            return;
        }
        list.select(0);
        Rectangle bounds = text.getBounds();
        Point location = text.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
        // The popup matches the text field's width and shows at most 8 rows plus 8 pixels.
        popup.setBounds(location.x, location.y, bounds.width, Math.min(proposals.size(), 8) * list.getItemHeight() + 8);
        popup.setVisible(true);
    }

    private void apply() {
        int index = list.getSelectionIndex();
        popup.setVisible(false);
        if (index >= 0) {
            // Set around applying so the Modify events fired by the rewrite do not reopen the
            // popup.
            applying = true;
            ((AssigneeProposal) proposals.get(index)).apply(text);
            applying = false;
            text.setFocus();
        }
    }
}
