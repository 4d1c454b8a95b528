/*
 * Reads a blob source line by line and appends each line, without its line terminator, to the
 * given list. The reader is closed even when reading fails.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

/**
 * Collects the lines of a blob.
 */
final class LineCollector {

    private LineCollector() {
    }

    static void collect(List lines, BlobLineSource source) throws IOException {
        try (BufferedReader reader = source.openReader()) {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                lines.add(line);
        }
    }
}
