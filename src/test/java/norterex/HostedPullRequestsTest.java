/*
 * Tests reading pull requests from a hosting HTTP API served locally by HostingServer from JSON
 * files. It covers two paths: the desktop Tools menu and PullRequestService called directly. The
 * menu test builds the main window by reflection. It points hosting.url and hosting.repository
 * first at a stopped server and then at a running one, and checks the error box and then the
 * overview window. The other tests cover paging and the token check, and how the issue and review
 * comment parsers keep, drop or reject comment JSON, with the IOException message each bad input
 * gives.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import com.sun.net.httpserver.HttpServer;
import hosting.HostingServer;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostedPullRequestsTest {
    @TempDir
    File tmp;

    /**
     * The expected overview for stubs/hosting-data.json has one block per pull request: a header
     * line, then its comments indented, a blank line between blocks and a final newline. Issue
     * comments come before review comments whatever their times, and a review comment carries
     * path:position after its time.
     */
    static final String OVERVIEW = String.join("\n",
            "team/project#12 [open] Add parser (alice) feature@1a2b3c4 -> main@5d6e7f8, opened 2024-03-01T09:15:00Z, updated 2024-03-02T16:40:00Z",
            "    bob 2024-03-02T10:00:00Z: Looks good, one question below.",
            "    alice 2024-03-02T12:05:00Z: Thanks, answered.",
            "    bob 2024-03-02T09:55:00Z src/Parser.java:4: Why not reuse the tokenizer here?",
            "",
            "team/project#13 [closed] Fix typo in README (bob) typo@2b3c4d5 -> main@5d6e7f8, opened 2024-03-03T10:00:00Z, updated 2024-03-04T11:30:00Z",
            "    alice 2024-03-04T11:30:00Z: Merged, thank you.",
            "");

    /** Tools > Hosted Pull Requests: with the server stopped an error box, then with it running the overview. */
    @Test
    void toolsMenuShowsTheHostedPullRequestsOfTheShippedData() throws Exception {
        // Started only to get a free port and then stopped, so that port refuses connections.
        HttpServer stopped = HostingServer.start(0, Path.of("stubs/hosting-data.json"));
        stopped.stop(0);
        try (Git git = TestRepos.init(new File(tmp, "repo"))) {
            setHosting(git, stopped.getAddress().getPort());
            Connection c = Connection.open(new RepoLocation(git.getRepository().getWorkTree()));
            Display display = Display.getDefault();
            List<Shell> before = Arrays.asList(display.getShells());
            // Main's constructor is not public, so it is made accessible and called with the
            // display, the work tree, a home directory, the connection and no arguments.
            Constructor<Main> main = Main.class.getDeclaredConstructor(Display.class, File.class, File.class, Connection.class, String[].class);
            main.setAccessible(true);
            File home = new File(tmp, "home");
            home.mkdirs();
            main.newInstance(display, git.getRepository().getWorkTree(), home, c, new String[0]);
            // The main window is the one shell that was not there before the constructor ran.
            Shell shell = Arrays.stream(display.getShells()).filter(s -> !before.contains(s)).findFirst().orElseThrow();
            HttpServer server = null;
            try {
                // Armed before the click, because the error box blocks inside its open() and only
                // a timer already queued can close it.
                AtomicBoolean box = closeErrorBox();
                click(shell, "Hosted Pull Requests");
                TestRepos.waitFor(box::get);
                // The failed load leaves the main window open.
                assertFalse(shell.isDisposed());
                String url = "http://127.0.0.1:" + stopped.getAddress().getPort();
                // Calling the service directly shows the same failure; the message ends with the
                // connection error's class name.
                IOException e = assertThrows(IOException.class, () -> new PullRequestService(url, "team/project", null, 1).loadOverview());
                assertTrue(e.getMessage().endsWith("failed: java.net.ConnectException"), e.getMessage());

                server = HostingServer.start(0, Path.of("stubs/hosting-data.json"));
                // The new server listens on a new port, so the config is rewritten before the
                // second click, and the menu picks up the change.
                setHosting(git, server.getAddress().getPort());
                click(shell, "Hosted Pull Requests");
                // The overview opens as a child shell of the main window, and its first child is
                // the Text holding the whole overview.
                TestRepos.waitFor(() -> shell.getShells().length > 0);
                Shell window = shell.getShells()[0];
                assertEquals("Hosted Pull Requests \u2014 team/project", window.getText());
                assertEquals(OVERVIEW, ((Text) window.getChildren()[0]).getText());
            } finally {
                // server stays null if the second start throws, so only a started server is
                // stopped.
                if (server != null) {
                    server.stop(0);
                }
                shell.dispose();
                c.close();
            }
        }
    }

    @Test
    void pagesArriveUpToThePageLimitAndTheTokenIsSent() throws Exception {
        StringBuilder pulls = new StringBuilder();
        // 120 pull requests are spread over several pages. With a page limit of 10 all 120 arrive;
        // with 2 only 100 arrive, so each page holds 50, and item 99 being number 100 shows that
        // the order is kept.
        for (int i = 1; i <= 120; i++) {
            pulls.append(i > 1 ? "," : "").append("{\"number\":").append(i).append(",\"title\":\"t\",\"state\":\"open\",\"user\":\"u\",")
                    .append("\"head\":\"h\",\"head_sha\":\"1111111\",\"head_repository\":\"o/p\",\"base\":\"main\",\"base_sha\":\"2222222\",")
                    .append("\"created_at\":\"2024-01-01T00:00:00Z\",\"updated_at\":\"2024-01-01T00:00:00Z\"}");
        }
        Path data = new File(tmp, "data.json").toPath();
        // The file demands a token and holds one repository whose full name is the one the service
        // asks for.
        Files.writeString(data, "{\"token\":\"s3cret\",\"repositories\":[{\"id\":7,\"full_name\":\"o/p\",\"pulls\":[" + pulls + "]}]}");
        HttpServer server = HostingServer.start(0, data);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(120, new PullRequestService(url, "o/p", "s3cret", 10).loadPullRequests(null).size());
            List<?> two = new PullRequestService(url, "o/p", "s3cret", 2).loadPullRequests(null);
            assertEquals(100, two.size());
            assertEquals(100, ((PullRequest) two.get(99)).getNumber());
            // Without the token the server answers 401, and the message ends with that status.
            IOException e = assertThrows(IOException.class, () -> new PullRequestService(url, "o/p", null, 10).loadPullRequests(null));
            assertTrue(e.getMessage().endsWith("failed: HTTP 401"), e.getMessage());
            // An unknown repository and a URL without a scheme both end in an IOException.
            assertThrows(IOException.class, () -> new PullRequestService(url, "o/q", "s3cret", 10).loadOverview());
            assertThrows(IOException.class, () -> new PullRequestService("127.0.0.1:1", "o/p", null, 10).loadOverview());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void commentsNamingAnotherPullRequestAreLeftOut() throws Exception {
        // Only parsing is used below.
        PullRequestService service = new PullRequestService("http://127.0.0.1:1", "o/p", null, 1);
        PullRequest pr = service.parsePullRequest(json("{'number':5,'title':'t','state':'open','user':{'login':'u'},"
                + "'head':{'ref':'h','sha':'1111111','repo':{'full_name':'o/p'}},'base':{'ref':'m','sha':'2222222','repo':{'id':7,'full_name':'o/p'}},"
                + "'created_at':'2024-01-01T00:00:00Z','updated_at':'2024-01-01T00:00:00Z'}"));
        List<Object> issue = new ArrayList<>();
        IssueCommentParser issues = new IssueCommentParser(service, pr, issue);
        // An issue comment is kept only when its issue_url ends in this pull request's number, so
        // 6 is dropped and 5 kept. The entry shows login, updated_at and body; the updated time is
        // a day after the created one.
        issues.parseItem(json(comment("'issue_url':'http://h/repos/o/p/issues/6'")));
        issues.parseItem(json(comment("'issue_url':'http://h/repos/o/p/issues/5'")));
        assertEquals(List.of("u 2024-01-02T00:00:00Z: b"), issue.stream().map(String::valueOf).toList());

        List<Object> review = new ArrayList<>();
        // Review comments find their pull request by number in the map; pull 6 is not in it and is
        // dropped.
        ReviewCommentParser reviews = new ReviewCommentParser(service, Map.of(5L, pr), review);
        reviews.parseItem(json(comment("'position':3,'path':'a/b.txt','pull_request_url':'http://h/repos/o/p/pulls/6'")));
        // With no position this comment is left out without an error, even though 'bad' is no
        // valid URL.
        reviews.parseItem(json(comment("'path':'a/b.txt','pull_request_url':'bad'")));
        reviews.parseItem(json(comment("'position':3,'path':'a/b.txt','pull_request_url':'http://h/repos/o/p/pulls/5'")));
        assertEquals(1, review.size());
        // A review entry adds path:position after the time.
        assertEquals("u 2024-01-02T00:00:00Z a/b.txt:3: b", review.get(0).toString());

        // Bad URLs and missing or mistyped fields are errors with a message.
        assertError("Invalid pull request URL 'bad'.", () -> issues.parseItem(json(comment("'issue_url':'bad'"))));
        assertError("Invalid pull request URL 'http://h/issues/x'.", () -> issues.parseItem(json(comment("'issue_url':'http://h/issues/x'"))));
        assertError("Invalid pull request URL 'p/99999999999'.", () -> reviews.parseItem(json(comment("'position':1,'path':'a','pull_request_url':'p/99999999999'"))));
        // Each field check has its own message. The id-only object fails on id rather than on the
        // missing issue_url, so id is checked first.
        assertError("Missing JSON field 'issue_url'.", () -> issues.parseItem(json(comment("'x':1"))));
        assertError("JSON field 'user' is not an object.", () -> issues.parseItem(json("{'id':1,'issue_url':'p/5','body':'b','updated_at':'2024-01-01T00:00:00Z','user':'u'}")));
        assertError("JSON field 'id' is not a Long.", () -> issues.parseItem(json("{'id':'1'}")));
        assertError("Invalid date 'yesterday'.", () -> issues.parseItem(json("{'id':1,'issue_url':'p/5','body':'b','updated_at':'yesterday'}")));
        // Nested fields are named by their path with slashes, so an empty base.repo reports
        // base/repo/id.
        assertError("Missing JSON field 'base/repo/id'.", () -> service.parsePullRequest(json("{'number':5,'title':'t','state':'open','user':{'login':'u'},"
                + "'head':{'ref':'h','sha':'1'},'base':{'ref':'m','sha':'2','repo':{}},'created_at':'2024-01-01T00:00:00Z','updated_at':'2024-01-01T00:00:00Z'}")));
    }

    /**
     * Fixed comment fields with created and updated times a day apart, so the output shows which
     * one is used; more is spliced in just before the closing brace.
     */
    private static String comment(String more) {
        return "{'id':1,'body':'b','user':{'login':'u'},'created_at':'2024-01-01T00:00:00Z','updated_at':'2024-01-02T00:00:00Z'," + more + "}";
    }

    private static JSONObject json(String text) throws Exception {
        // Lets the JSON in these tests be written with single quotes; every single quote, in
        // values too, becomes a double quote.
        return (JSONObject) new JSONParser().parse(text.replace('\'', '"'));
    }

    /**
     * Requires an IOException whose message equals the expected text exactly.
     */
    private static void assertError(String message, org.junit.jupiter.api.function.Executable run) {
        assertEquals(message, assertThrows(IOException.class, run).getMessage());
    }

    /**
     * Saved to the repository's config file, from which the application takes the server URL and
     * the repository name.
     */
    private static void setHosting(Git git, int port) throws IOException {
        StoredConfig config = git.getRepository().getConfig();
        config.setString("hosting", null, "url", "http://127.0.0.1:" + port + "/");
        config.setString("hosting", null, "repository", "team/project");
        config.save();
    }

    /**
     * Searches each menu of the menu bar one level deep and fires Selection as a click would; if
     * no item has the text, the test fails.
     */
    private static void click(Shell shell, String text) {
        for (MenuItem menu : shell.getMenuBar().getItems()) {
            for (MenuItem item : menu.getMenu().getItems()) {
                if (item.getText().equals(text)) {
                    item.notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
        }
        fail("no menu item " + text);
    }

    /** Closes the next native message box and tells whether one was open (its open() is on the stack). */
    static AtomicBoolean closeErrorBox() {
        // Set only when a message box was found and closed; the caller waits on it.
        AtomicBoolean shown = new AtomicBoolean();
        Display display = Display.getDefault();
        display.timerExec(50, new Runnable() {
            @Override
            public void run() {
                // Finding MessageBox.open on the current stack means this timer is running inside
                // that box's modal loop, so closing it there ends the open() call.
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    if (e.getClassName().equals(MessageBox.class.getName()) && e.getMethodName().equals("open")) {
                        shown.set(true);
                        TestRepos.closeNextDialog();
                        return;
                    }
                }
                // Re-arms itself every 50 ms until a box shows up; it has no other stop.
                display.timerExec(50, this);
            }
        });
        return shown;
    }
}
