package norterex;

/**
 * A job on a connection of one repository: the hook runs on the worker, then the reported
 * messages are shown and the location's listeners are told.
 */
public abstract class CommentTask implements TaskFactoryBase<SessionHandle> {

    private final RepoLocation location;

    protected CommentTask(RepoLocation location, TaskListener listener) {
        this.location = location;
    }

    protected abstract void execute(Connection connection, ItemContext user, ResponseBody body, ResponseMeta meta, RequestOptions options, ResponseHandler handler, TaskListener listener) throws OperationException;

    @Override
    public final TaskExecutable create(SessionHandle session, RequestOptions options, ResponseHandler handler, TaskListener listener) throws OperationException {
        Connection connection = session.open(location);
        ResponseBody body = new ResponseBody(listener);
        try {
            execute(connection, location.getCurrentUser(), body, new ResponseMeta(), options, handler, listener);
        } finally {
            connection.close();
        }
        return l -> {
            body.show(l);
            location.fireChanged();
        };
    }
}
