package norterex;

/** Text helpers. */
final class TextUtils {
    private TextUtils() {
    }

    /** The lines trimmed, blank ones dropped, joined by spaces. */
    static String toSingleLine(String text) {
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                sb.append(sb.length() > 0 ? " " : "").append(trimmed);
            }
        }
        return sb.toString();
    }
}
