/*
 * Provides medium date and medium-date/short-time formats for the default locale, plus static
 * helpers for formatting a date and abbreviating a commit id.
 */
package norterex;

import java.text.DateFormat;
import java.util.Date;

/** The locale's date formats. */
final class Formats {
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    DateFormat getDateFormat() {
        return dateFormat;
    }

    DateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    static String format(Date date) {
        // Creates a new Formats object on each call, so no DateFormat instance is shared between
        // callers.
        return new Formats().dateTimeFormat.format(date);
    }

    /** A commit id, abbreviated. */
    static String format(String id) {
        return CommitFormat.format(id);
    }
}
