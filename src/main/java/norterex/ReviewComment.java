/*
 * An issue comment that also carries the diff position, file path and pull request it was made on.
 * Only the pull request has a getter, while path and position appear in the text form.
 */
package norterex;

import java.net.http.HttpClient;
import java.util.Date;

/**
 * A comment on one line of a hosted pull request's diff.
 */
final class ReviewComment extends IssueComment {

    private final int position;
    private final RepositoryPath path;
    private final PullRequest pullRequest;

    ReviewComment(HttpClient client, long id, long repositoryId, Date date, String user, int position,
                  RepositoryPath path, String message, PullRequest pullRequest) {
        super(client, id, repositoryId, date, user, message);
        this.position = position;
        this.path = path;
        this.pullRequest = pullRequest;
    }

    PullRequest getPullRequest() {
        return pullRequest;
    }

    @Override
    public String toString() {
        // The date is printed through toInstant, so it shows as a UTC instant whatever the local
        // time zone, followed by path:position and the message.
        return user + " " + date.toInstant() + " " + path + ":" + position + ": " + message;
    }
}
