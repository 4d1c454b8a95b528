/*
 * Checked exception that carries a short message plus optional longer details, kept apart from the
 * message; subclasses can also attach a cause.
 */
package norterex;

public class OperationException extends Exception {

    private final String details;

    public OperationException(String message, String details) {
        this(message, details, null);
    }

    protected OperationException(String message, String details, Throwable cause) {
        super(message, cause);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
