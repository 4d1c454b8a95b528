package norterex;

/**
 * One line of text (without its newline) and its content hash.
 */
final class TextLine {

    private final int key;
    private final String text;

    TextLine(int key, String text) {
        this.key = key;
        this.text = text;
    }

    int getKey() {
        return key;
    }

    String getText() {
        return text;
    }
}
