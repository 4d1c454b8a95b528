/*
 * Returns fixed English captions for commit detail rows. Menu and label texts go through
 * LabelUtils.getLabel, which doubles each ampersand so that SWT shows it literally instead of as a
 * mnemonic marker.
 */
package norterex;

/**
 * Captions of detail rows and menu texts.
 */
public final class Labels {

    private Labels() {
    }

    public static String author() {
        return "Author";
    }

    public static String authorDate() {
        return "Author Date";
    }

    public static String committer() {
        return "Committer";
    }

    public static String committerDate() {
        return "Committer Date";
    }

    public static String commitDate() {
        return "Commit Date";
    }

    public static String getModifiedLabel() {
        return "Modified";
    }

    public static String getIdLabel() {
        return "ID";
    }

    public static String getSummaryLabel() {
        return "Summary";
    }

    /**
     * menuText and toLabel give the same result. For example, "A & B" becomes "A && B".
     */
    public static String menuText(String text) {
        return LabelUtils.getLabel(text);
    }

    public static String toLabel(String text) {
        return LabelUtils.getLabel(text);
    }
}
