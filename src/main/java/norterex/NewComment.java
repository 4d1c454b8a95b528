/*
 * When run as a comment task, builds the comment data from the file and the connected user, then
 * passes it with the commit, line and text to the review database.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Task that stores a new comment on a commit, or on a line of one of its files.
 */
final class NewComment extends CommentTask {

    private final Commit commit;
    private final Integer line;
    private final RepositoryPath file;
    private final String text;

    NewComment(Commit commit, @Nullable Integer line, @Nullable RepositoryPath file, String text, RepoLocation location, TaskListener listener) {
        super(location, listener);
        this.commit = commit;
        this.line = line;
        this.file = file;
        this.text = text;
    }

    @Override
    protected void execute(Connection connection, ItemContext user, ResponseBody body, ResponseMeta meta, RequestOptions options, ResponseHandler handler, TaskListener listener) throws OperationException {
        CommentBuilder builder = new CommentBuilder(file);
        builder.setAuthor(user);
        // The line goes through as given and may be null; each run makes a new database wrapper on
        // the supplied connection.
        new ReviewDatabase(connection).addComment(commit, line, text, builder.build());
    }
}
