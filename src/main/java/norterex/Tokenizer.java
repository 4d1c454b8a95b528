/*
 * Static string helpers; split scans one position past the end of the text, so the last part is
 * closed like any part that ends at a delimiter.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * String helpers: splitting, trimming, line endings and joining.
 */
public final class Tokenizer {

    private Tokenizer() {
    }

    /** The parts of text between any of the delimiter characters. */
    public static List<String> split(String text, String delimiters, boolean keepEmpty) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        // Example: split("a,,b", ",", false) gives [a, b], and with keepEmpty it gives [a, "", b];
        // an empty text gives [] or [""] in the same two cases.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || delimiters.indexOf(text.charAt(i)) >= 0) {
                if (keepEmpty || i > start) {
                    parts.add(text.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parts;
    }

    public static String trimToNull(String text) {
        // Null and whitespace-only text both give null.
        String trimmed = text == null ? "" : text.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /** LF line endings, no trailing whitespace. */
    public static String normalize(String text) {
        // "\r\n" is replaced first so each pair becomes one newline; a lone "\r" is converted
        // after that.
        return text.replace("\r\n", "\n").replace('\r', '\n').stripTrailing();
    }

    public static String toPlainText(String markdown) {
        return CommentFormatter.toPlainText(markdown);
    }

    public static <T> void join(Collection<? extends T> items, StringBuilder out, Function<? super T, String> f) {
        // The separator is empty before the first item and ", " after it; an empty collection
        // appends nothing.
        String separator = "";
        for (T item : items) {
            out.append(separator).append(f.apply(item));
            separator = ", ";
        }
    }
}
