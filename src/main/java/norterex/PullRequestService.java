/*
 * Talks to a hosting server's REST API through Java's HttpClient. fromConfig builds an instance
 * from Git config, getArray performs one GET that must return a JSON array, and fetchPages walks
 * numbered pages, handing each object to a callback and calling finish at the end.
 * loadPullRequests, loadIssueComments and loadReviewComments each pass their own callback and
 * result list to fetchPages, and loadOverview joins their results into one text report.
 */
package norterex;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.Config;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads pull requests and their comments from a hosting server's REST API, page by page.
 */
final class PullRequestService {

    static final Logger LOG = LoggerFactory.getLogger("norterex.hosting");
    /**
     * Items requested per page, sent as the per_page query parameter.
     */
    static final int PER_PAGE = 50;

    /**
     * One client is shared by every request this service makes.
     */
    final HttpClient client = HttpClient.newHttpClient();
    private final String baseUrl;
    private final String repository;
    private final String token;
    private final int pageLimit;

    PullRequestService(String baseUrl, String repository, String token, int pageLimit) {
        this.baseUrl = baseUrl;
        this.repository = repository;
        this.token = token;
        this.pageLimit = pageLimit;
    }

    /**
     * The server from the repository's settings hosting.url, hosting.repository, hosting.token and
     * hosting.pages.
     */
    static PullRequestService fromConfig(Config config) throws IOException {
        String url = config.getString("hosting", null, "url");
        String repository = config.getString("hosting", null, "repository");
        if (url == null || repository == null)
            throw new IOException("No hosting server set: run 'git config hosting.url <base URL>' and 'git config hosting.repository <owner/name>'.");
        // Trailing slashes are removed so that request paths, which begin with "/", join with a
        // single slash. The token may be null, and the page count defaults to 10.
        return new PullRequestService(url.replaceAll("/+$", ""), repository,
                                      config.getString("hosting", null, "token"), config.getInt("hosting", "pages", 10));
    }

    String getRepository() {
        return repository;
    }

    Date parseDate(String text) throws IOException {
        try {
            // OffsetDateTime.parse needs an ISO-8601 time with an offset such as "Z" or "+02:00";
            // text without one fails and is reported as an IOException.
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException e) {
            throw new IOException("Invalid date '" + text + "'.");
        }
    }

    PullRequest parsePullRequest(JSONObject item) throws IOException {
        long number = JsonFields.getRequired(item, "number", Long.class);
        String title = JsonFields.getRequired(item, "title", String.class);
        String state = JsonFields.getRequired(item, "state", String.class);
        String user = JsonFields.getRequired(item, "user/login", String.class);
        String sourceBranch = JsonFields.getRequired(item, "head/ref", String.class);
        String sourceHead = JsonFields.getRequired(item, "head/sha", String.class);
        String targetBranch = JsonFields.getRequired(item, "base/ref", String.class);
        String targetHead = JsonFields.getRequired(item, "base/sha", String.class);
        Date createdAt = parseDate(JsonFields.getRequired(item, "created_at", String.class));
        Date updatedAt = parseDate(JsonFields.getRequired(item, "updated_at", String.class));
        long repositoryId = JsonFields.getRequired(item, "base/repo/id", Long.class);
        String repositoryName = JsonFields.getRequired(item, "base/repo/full_name", String.class);
        // Returns null instead of throwing, so a pull request whose head repo is gone is dropped,
        // after its other fields were already read.
        if (JsonFields.getOptional(item, "head/repo", JSONObject.class) == null) {
            LOG.warn("Skipping pull request #" + number + ": its source repository no longer exists.");
            return null;
        }
        return new PullRequest(number, title, state, user, sourceBranch, sourceHead, targetBranch, targetHead,
                               createdAt, updatedAt, new PullRequest.HostedRepository(repositoryId, repositoryName));
    }

    void fetchPages(String path, JsonCallback callback) throws IOException {
        // Pages are numbered from 1. The loop stops at the first empty page or at the callback's
        // page limit, and finish runs after either stop but not when a request throws.
        for (int page = 1; page <= callback.getPageLimit(); page++) {
            JSONArray array = getArray(path + "?page=" + page + "&per_page=" + PER_PAGE);
            if (array.isEmpty())
                break;
            for (Object o : array)
                callback.parseItem((JSONObject) o);
        }
        callback.finish();
    }

    private JSONArray getArray(String pathAndQuery) throws IOException {
        String url = baseUrl + pathAndQuery;
        HttpRequest.Builder request;
        try {
            request = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json");
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid hosting URL '" + url + "': " + e.getMessage() + " (see 'git config hosting.url').", e);
        }
        // The Authorization header is sent only for a non-empty token, so without a token requests
        // go out with no credentials.
        if (token != null && !token.isEmpty())
            request.header("Authorization", "Bearer " + token);
        HttpResponse<String> response;
        try {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the InterruptedIOException is thrown, so
            // callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("GET " + url + " interrupted.");
        } catch (IOException e) {
            // A refused connection has no message of its own.
            throw new IOException("GET " + url + " failed: " + e, e);
        }
        // Any status other than 200 is a failure, including other 2xx codes and redirects, which a
        // default HttpClient does not follow.
        if (response.statusCode() != 200)
            throw new IOException("GET " + url + " failed: HTTP " + response.statusCode());
        Object json;
        try {
            json = new JSONParser().parse(response.body());
        } catch (ParseException e) {
            throw new IOException("GET " + url + " returned invalid JSON: " + e, e);
        }
        // A JSON object, such as an error body sent with status 200, is rejected here instead of
        // failing later on a cast.
        if (!(json instanceof JSONArray))
            throw new IOException("GET " + url + " returned no JSON array.");
        return (JSONArray) json;
    }

    List loadPullRequests(PageCallback onComplete) throws IOException {
        List list = new ArrayList();
        // Passes the configured page limit, the result list and the completion callback to the
        // collector.
        fetchPages("/repos/" + repository + "/pulls", new IssuePageCollector(this, pageLimit, list, onComplete));
        return list;
    }

    List loadIssueComments(PullRequest pr) throws IOException {
        List list = new ArrayList();
        fetchPages("/repos/" + repository + "/issues/" + pr.getNumber() + "/comments", new IssueCommentParser(this, pr, list));
        return list;
    }

    List loadReviewComments(Map byNumber) throws IOException {
        List list = new ArrayList();
        fetchPages("/repos/" + repository + "/pulls/comments", new ReviewCommentParser(this, byNumber, list));
        return list;
    }

    /**
     * Every pull request with its issue comments and then its review comments, as plain text.
     */
    String loadOverview() throws IOException {
        // The LinkedHashMap keeps the server's order; a repeated number keeps its first position
        // but holds the later object.
        Map<Long, PullRequest> byNumber = new LinkedHashMap<>();
        loadPullRequests(items -> {
            for (Object o : items)
                byNumber.put(((PullRequest) o).getNumber(), (PullRequest) o);
        });
        // With no pull requests, the review comments are never fetched.
        if (byNumber.isEmpty())
            return "No pull requests.";
        List reviewComments = loadReviewComments(byNumber);
        StringBuilder text = new StringBuilder();
        for (PullRequest pr : byNumber.values()) {
            // A blank line separates pull requests.
            if (text.length() > 0)
                text.append('\n');
            text.append(pr).append('\n');
            List comments = loadIssueComments(pr);
            // Matching is by identity, so only review comments whose pull request is the same
            // object found in byNumber are attached.
            for (Object c : reviewComments)
                if (((ReviewComment) c).getPullRequest() == pr)
                    comments.add(c);
            // Continuation lines of multi-line comments get the same four-space indent as their
            // first line.
            for (Object c : comments)
                text.append("    ").append(c.toString().replace("\n", "\n    ")).append('\n');
        }
        return text.toString();
    }
}
