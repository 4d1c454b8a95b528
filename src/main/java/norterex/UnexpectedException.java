/*
 * Unchecked exception that carries another throwable as its cause.
 */
package norterex;

public class UnexpectedException extends RuntimeException {

    public UnexpectedException(Throwable cause) {
        super(cause);
    }
}
