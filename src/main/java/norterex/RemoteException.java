/*
 * An OperationFailedException for failed repository access. The cause-only constructor uses the
 * cause's message, or its toString when the message is null.
 */
package norterex;

public class RemoteException extends OperationFailedException {

    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, String details) {
        super(message, details);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, null, cause);
    }

    public RemoteException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), null, cause);
    }
}
