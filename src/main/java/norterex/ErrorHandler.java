package norterex;

/**
 * Reports an error that ends a background job: it is logged.
 */
public final class ErrorHandler {

    public static final ErrorHandler DEFAULT = new ErrorHandler();

    private static final Logger LOG = LoggerFactory.getLogger("norterex.errors");

    public void handle(String message, Throwable t) {
        LOG.warn(message, t);
    }
}
