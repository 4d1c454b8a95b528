package norterex;

/**
 * Background work of a queued job; the returned follow-up runs on the UI thread.
 */
public interface TaskFactoryBase<S> {

    TaskExecutable create(S session, RequestOptions options, ResponseHandler handler, TaskListener listener) throws OperationException;
}
