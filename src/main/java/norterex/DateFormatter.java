/*
 * Formats dates with the date-and-time format of a Formats instance, either one it is given or one
 * taken from a render context.
 */
package norterex;

import java.util.Date;

/** Writes dates with the date-and-time format. */
final class DateFormatter {
    private final Formats formats;

    DateFormatter(Formats formats) {
        this.formats = formats;
    }

    String format(Date date) {
        return formats.getDateTimeFormat().format(date);
    }

    static String format(Date date, RenderContext context) {
        return new DateFormatter(context.getFormats()).format(date);
    }
}
