/*
 * Checked exception for a failed check, with or without a message.
 */
package norterex;

public class ValidationException extends Exception {

    public ValidationException() {
    }

    public ValidationException(String message) {
        super(message);
    }
}
