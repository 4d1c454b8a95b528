/*
 * Wraps a JGit RawText. getLine pairs a line's string with its hash under
 * RawTextComparator.DEFAULT, the same comparator that LineDiffer.diff uses.
 */
package norterex;

import java.io.IOException;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;

/**
 * The lines of one version of a file.
 */
final class LineText {

    final RawText raw;

    LineText(RawText raw) {
        this.raw = raw;
    }

    int getLineCount() {
        return raw.size();
    }

    TextLine getLine(int index) throws IOException {
        return new TextLine(RawTextComparator.DEFAULT.hash(raw, index), raw.getString(index));
    }
}
