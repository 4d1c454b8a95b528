/*
 * Runs a job against one repository location. create opens a connection from the session and
 * passes it to the subclass hook with a new response body. The connection is closed in finally,
 * even when the hook throws. The returned follow-up shows the body, then the hook's own follow-up
 * if it returned one, then tells the location's listeners that it changed.
 */
package norterex;

/**
 * A job on a connection of one repository whose hook returns its own UI follow-up.
 */
public abstract class ConnectionCallback implements TaskFactoryBase<SessionHandle> {

    private final RepoLocation location;

    protected ConnectionCallback(RepoLocation location) {
        this.location = location;
    }

    protected abstract TaskExecutable execute(RepoLocation location, Connection connection, ResponseBody body, ResponseMeta meta, RequestOptions options, ResponseHandler handler) throws OperationException;

    @Override
    public final TaskExecutable create(SessionHandle session, RequestOptions options, ResponseHandler handler, TaskListener listener) throws OperationException {
        Connection connection = session.open(location);
        ResponseBody body = new ResponseBody(listener);
        // The hook's result is kept outside the try so the follow-up lambda can run it after the
        // connection has closed.
        TaskExecutable next;
        try {
            next = execute(location, connection, body, new ResponseMeta(), options, handler);
        } finally {
            connection.close();
        }
        return l -> {
            body.show(l);
            // A hook may return null when it has no follow-up of its own.
            if (next != null) {
                next.show(l);
            }
            location.fireChanged();
        };
    }
}
