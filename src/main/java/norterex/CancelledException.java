/*
 * Signals that work stopped because its handler reported cancellation.
 */
package norterex;

public class CancelledException extends OperationCancelledException {

    public CancelledException() {
    }
}
