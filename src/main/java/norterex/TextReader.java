/*
 * Writes the given leading bytes and then the rest of the stream into one buffer, and wraps the
 * result as JGit RawText, so the text is split into lines.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jgit.diff.RawText;

/**
 * Reads a whole stream as line text.
 */
final class TextReader {

    private TextReader() {
    }

    static LineText read(InputStream in, byte[] head) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head);
        in.transferTo(out);
        return new LineText(new RawText(out.toByteArray()));
    }
}
