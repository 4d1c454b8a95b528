/*
 * Collects pull requests parsed from JSON items into a shared list and hands that list to an
 * optional callback in finish.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.json.simple.JSONObject;

class IssuePageCollector extends JsonCallback
{
  final int pageLimit;
  final List results;
  final PageCallback onComplete;
  final PullRequestService owner;

  IssuePageCollector (PullRequestService owner, int pageLimit, List results, PageCallback onComplete)
  {
    this.owner = owner;
    this.pageLimit = pageLimit;
    this.results = results;
    this.onComplete = onComplete;
  }

  @Override
  public int getPageLimit() {
    return this.pageLimit;
  }

  @Override
  public void parseItem(JSONObject item) throws IOException {
    PullRequest pullRequest = this.owner.parsePullRequest(item);
    // Items that the service's parsePullRequest turns into null are skipped.
    if (pullRequest == null)
      return;
    this.results.add(pullRequest);
  }

  @Override
  public void finish()
  {
    // The callback receives the same list instance that parseItem filled. A null callback makes
    // finish a no-op.
    if (this.onComplete != null)
      this.onComplete.onPage(this.results);
  }
}
