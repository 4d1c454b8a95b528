/*
 * Sends each progress message of a request to the debug log and, when a listener was given, also
 * to that listener's status.
 */
package norterex;

/**
 * Options of one request: where its progress messages go.
 */
public final class RequestOptions {

    /**
     * Has no listener, so its messages reach only the log.
     */
    public static final RequestOptions DEFAULT = new RequestOptions(null);

    private static final Logger LOG = LoggerFactory.getLogger("norterex.commands");

    private final TaskListener listener;

    public RequestOptions(TaskListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        LOG.debug(message);
        if (listener != null) {
            listener.setStatus(message);
        }
    }
}
