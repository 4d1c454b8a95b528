/*
 * Turns JSON comment items for one pull request into IssueComment objects appended to a shared
 * result list. Items whose issue_url ends in a different number are logged and skipped. Malformed
 * URLs raise IOException.
 */
package norterex;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONObject;

class IssueCommentParser extends JsonCallback
{
  final PullRequest pullRequest;
  final List results;
  final PullRequestService owner;

  IssueCommentParser (PullRequestService owner, PullRequest pullRequest, List results)
  {
    this.owner = owner;
    this.pullRequest = pullRequest;
    this.results = results;
  }

  @Override
  public int getPageLimit()
  {
    // Integer.MAX_VALUE, the largest value this int can report.
    return 2147483647;
  }

  @Override
  public void parseItem(JSONObject comment) throws IOException {
    long id = ((Long)JsonFields.getRequired(comment, "id", Long.class)).longValue();

    String issueUrl = (String)JsonFields.getRequired(comment, "issue_url", String.class);
    // The issue number is the text after the last slash: for a URL ending in /issues/42 it is 42.
    // A URL with no slash, or with non-digits after it, becomes an IOException.
    int index = issueUrl.lastIndexOf("/");
    if (index < 0) {
      throw new IOException("Invalid pull request URL '" + issueUrl + "'.");
    }
    long pullRequestNumber;
    try {
      pullRequestNumber = Integer.parseInt(issueUrl.substring(index + 1));
    } catch (NumberFormatException e) {
      throw new IOException("Invalid pull request URL '" + issueUrl + "'."); }
    // A comment for another number is not an error; it is logged and dropped, and parsing
    // continues with the next item.
    if (pullRequestNumber != this.pullRequest.getNumber()) {
      PullRequestService.LOG.warn("Unexpected issue comment " + id + " received for issue #" + pullRequestNumber + " instead of pull request #" + this.pullRequest.getNumber());

      return;
    }

    String message = (String)JsonFields.getRequired(comment, "body", String.class);
    // The comment's date comes from updated_at, parsed by the owning service's parseDate.
    Date createdAt = this.owner.parseDate((String)JsonFields.getRequired(comment, "updated_at", String.class));

    String user = (String)JsonFields.getRequired(comment, "user/login", String.class);

    IssueComment reviewComment = new IssueComment(this.owner.client, id, this.pullRequest.getRepository().getId(), createdAt, user, message);

    this.results.add(reviewComment);
  }
}
