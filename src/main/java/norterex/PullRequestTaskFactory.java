/*
 * Builds the execution step for an assign action: it opens a connection for the action's location,
 * loads the user list through a ReviewDatabase on it, closes the connection and returns a
 * PullRequestExecution that holds the users for the dialog.
 */
package norterex;

class PullRequestTaskFactory
    implements TaskFactoryBase<SessionHandle> {
    final PullRequestAction action;

    PullRequestTaskFactory(PullRequestAction action) {
        this.action = action;
    }

    @Override
    public TaskExecutable create(SessionHandle sessionHandle, RequestOptions options, ResponseHandler handler, TaskListener listener) {
        if (sessionHandle == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (options == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (handler == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        if (listener == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
        }
        Connection connection = sessionHandle.open(this.action.session);
        UserList users = null;
        try {
            // If loading throws, the finally block still closes the connection and the exception
            // propagates, so no execution is returned and users is never used while null.
            users = UserList.load(new ReviewDatabase(connection));
        }
        finally {
            // The connection is closed before the dialog opens, and the refresh task later
            // receives a connection of its own for sending the assignment.
            connection.close();
        }
        return new PullRequestExecution(this, users);
    }
}
