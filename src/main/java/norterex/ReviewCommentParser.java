/*
 * Converts review comment JSON items into ReviewComment objects for any pull request in a
 * number-keyed map, appending them to a shared list. Items without a position, or whose
 * pull_request_url number is not in the map, are skipped without error.
 */
package norterex;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

class ReviewCommentParser extends JsonCallback
{
  final Map pullRequestsByNumber;
  final List results;
  final PullRequestService owner;

  ReviewCommentParser (PullRequestService owner, Map pullRequestsByNumber, List results)
  {
    this.owner = owner;
    this.pullRequestsByNumber = pullRequestsByNumber;
    this.results = results;
  }

  @Override
  public void parseItem(JSONObject item) throws IOException {
    long id = JsonFields.getRequired(item, "id", Long.class).longValue();

    // A null position skips the item before its URL is read, so such items never raise IOException
    // here.
    Long position = JsonFields.getOptional(item, "position", Long.class);
    if (position == null) {
      return;
    }
    String pullRequestUrl = JsonFields.getRequired(item, "pull_request_url", String.class);
    int index = pullRequestUrl.lastIndexOf("/");
    if (index < 0) {
      throw new IOException("Invalid pull request URL '" + pullRequestUrl + "'.");
    }
    long pullRequestNumber;
    try {
      // The number is the last path segment: a URL ending in /pulls/7 gives 7. Non-digits there
      // become an IOException.
      pullRequestNumber = Integer.parseInt(pullRequestUrl.substring(index + 1));
    } catch (NumberFormatException e) {
      throw new IOException("Invalid pull request URL '" + pullRequestUrl + "'."); }
    // The long is boxed to a Long for the lookup, so the map must be keyed by Long values to get
    // any hits.
    PullRequest pullRequest = (PullRequest)this.pullRequestsByNumber.get(pullRequestNumber);
    if (pullRequest == null) {
      return;
    }
    // The position is narrowed to int and stored with the file path and the matched pull request.
    int rawPosition = (int)position.longValue();
    String path = JsonFields.getRequired(item, "path", String.class);

    String message = JsonFields.getRequired(item, "body", String.class);
    Date createdAt = this.owner.parseDate(JsonFields.getRequired(item, "updated_at", String.class));

    String user = JsonFields.getRequired(item, "user/login", String.class);

    ReviewComment reviewComment = new ReviewComment(this.owner.client, id, pullRequest.getRepository().getId(), createdAt, user, rawPosition, RepositoryPath.of(path), message, pullRequest);

    this.results.add(reviewComment);
  }
}
