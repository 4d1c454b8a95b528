/*
 * Turns a cancel request seen on a response handler into a thrown CancelledException.
 */
package norterex;

public final class Cancellation {

    private Cancellation() {
    }

    public static void checkCancelled(ResponseHandler handler) throws CancelledException {
        if (handler.isCancelled()) {
            throw new CancelledException();
        }
    }
}
