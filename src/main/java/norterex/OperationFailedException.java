/*
 * Failure kind of operation exception whose details default to null; only subclasses can pass a
 * cause, through the protected constructor.
 */
package norterex;

public class OperationFailedException extends OperationException {

    public OperationFailedException(String message) {
        super(message, null);
    }

    public OperationFailedException(String message, String details) {
        super(message, details);
    }

    protected OperationFailedException(String message, String details, Throwable cause) {
        super(message, details, cause);
    }
}
