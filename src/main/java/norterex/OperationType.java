/*
 * Kinds of pending repository operations, each printed by toString as its label, so NONE prints as
 * an empty string.
 */
package norterex;

public enum OperationType {
    NONE(""), BISECTING("bisecting"), REVERTING("reverting"), APPLYING("applying patches"), SEVERE("locked (index.lock)");

    private final String label;

    OperationType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
