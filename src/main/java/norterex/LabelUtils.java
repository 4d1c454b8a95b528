package norterex;

/**
 * Menu and button texts for SWT: a literal {@code &} is doubled so it shows as itself.
 */
public final class LabelUtils {

    private LabelUtils() {
    }

    public static String getLabel(String text) {
        return text.replace("&", "&&");
    }

    public static String createLabel(String text) {
        return getLabel(text);
    }

    public static String label(String text) {
        return getLabel(text);
    }

    public static String text(String text) {
        return getLabel(text);
    }

    /** The text with its first letter as mnemonic. */
    public static String withMnemonic(String text) {
        return "&" + getLabel(text);
    }
}
