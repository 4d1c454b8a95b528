/*
 * Wraps an IOException as an unchecked exception of the unexpected-error kind.
 */
package norterex;

import java.io.IOException;

public class IoRuntimeException extends UnexpectedException {

    public IoRuntimeException(IOException cause) {
        super(cause);
    }
}
