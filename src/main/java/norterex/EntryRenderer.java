package norterex;

import com.syntevo.q.gui.StyledTextBuilder;
import org.eclipse.swt.SWT;

/** Writes an entry's label, greyed when the entry is deleted, closed or merged. */
final class EntryRenderer {
    private EntryRenderer() {
    }

    static void render(ContentWriter writer, Reportable entry, StyledTextBuilder out) {
        boolean inactive = entry.isDeleted() || entry.isClosed() || entry.isMerged();
        if (inactive) {
            out.setColorIndex(SWT.COLOR_DARK_GRAY);
        }
        writer.render(out);
        if (inactive) {
            out.setColorIndex(0);
        }
    }
}
