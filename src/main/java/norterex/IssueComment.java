/*
 * Holds one conversation comment as final fields, together with the HTTP client it was read with.
 * toString renders it as the user, the date as an ISO-8601 UTC instant, and the message, for
 * display or logging.
 */
package norterex;

import java.net.http.HttpClient;
import java.util.Date;

/**
 * A comment on a hosted pull request's conversation.
 */
class IssueComment {

    final HttpClient client;
    final long id;
    final long repositoryId;
    final Date date;
    final String user;
    final String message;

    IssueComment(HttpClient client, long id, long repositoryId, Date date, String user, String message) {
        this.client = client;
        this.id = id;
        this.repositoryId = repositoryId;
        this.date = date;
        this.user = user;
        this.message = message;
    }

    @Override
    public String toString() {
        return user + " " + date.toInstant() + ": " + message;
    }
}
