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

    /** The text with its first letter as mnemonic. */
    public static String withMnemonic(String text) {
        return "&" + getLabel(text);
    }
}
