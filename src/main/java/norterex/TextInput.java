package norterex;

/** A text field's value. */
interface TextInput {
    /** The trimmed text, null when blank. */
    String getValue();
}
