/*
 * Stand-in for the hosting server (a hosted Git service's REST API for pull requests and their
 * comments), which cannot be had on this machine. It serves the three GET endpoints the hosting
 * client reads, from a JSON data file, on a loopback port.
 */
package hosting;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("unchecked")
public final class HostingServer {

    private static final Pattern PULLS = Pattern.compile("/repos/([^/]+/[^/]+)/pulls");
    private static final Pattern ISSUE_COMMENTS = Pattern.compile("/repos/([^/]+/[^/]+)/issues/(\\d+)/comments");
    private static final Pattern REVIEW_COMMENTS = Pattern.compile("/repos/([^/]+/[^/]+)/pulls/comments");

    private HostingServer() {
    }

    /** Usage: HostingServer port data.json (port 0 picks a free one). */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Hosting stand-in on http://" + server.getAddress().getAddress().getHostAddress() + ":"
                           + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path dataFile) throws IOException {
        JSONObject data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = (JSONObject) new JSONParser().parse(reader);
        } catch (ParseException e) {
            throw new IOException("Invalid JSON in " + dataFile + ": " + e, e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, data);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, JSONObject data) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "Method not allowed.");
            return;
        }
        Object token = data.get("token");
        // Only the exact header Bearer followed by the token passes, whereas the real API also
        // accepts the token-prefixed form; when the data file has no token, every request passes.
        if (token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "Bad credentials.");
            return;
        }
        int page;
        int perPage;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            page = Integer.parseInt(query.getOrDefault("page", "1"));
            perPage = Math.min(100, Integer.parseInt(query.getOrDefault("per_page", "30")));
        } catch (NumberFormatException e) {
            send(exchange, 400, "Invalid page or per_page.");
            return;
        }
        if (page < 1 || perPage < 1) {
            send(exchange, 400, "Invalid page or per_page.");
            return;
        }

        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        List<JSONObject> items = new ArrayList<>();
        Matcher m;
        JSONObject repo;
        // Every pull request of the repository is listed, because the state, sort and direction
        // query parameters are ignored; the real API lists only open ones unless state says
        // otherwise.
        if ((m = PULLS.matcher(path)).matches() && (repo = findRepository(data, m.group(1))) != null) {
            for (Object o : list(repo, "pulls"))
                items.add(pull((JSONObject) o, repo));
        } else if ((m = ISSUE_COMMENTS.matcher(path)).matches() && (repo = findRepository(data, m.group(1))) != null) {
            long number = Long.parseLong(m.group(2));
            for (Object o : list(repo, "issue_comments")) {
                JSONObject c = (JSONObject) o;
                if (((Number) c.get("number")).longValue() == number) {
                    JSONObject item = comment(c);
                    item.put("issue_url", base + "/repos/" + repo.get("full_name") + "/issues/" + number);
                    items.add(item);
                }
            }
        } else if ((m = REVIEW_COMMENTS.matcher(path)).matches() && (repo = findRepository(data, m.group(1))) != null) {
            for (Object o : list(repo, "review_comments")) {
                JSONObject c = (JSONObject) o;
                JSONObject item = comment(c);
                item.put("path", c.get("path"));
                if (c.get("position") != null)
                    item.put("position", c.get("position"));
                item.put("pull_request_url", base + "/repos/" + repo.get("full_name") + "/pulls/" + c.get("number"));
                items.add(item);
            }
        } else {
            send(exchange, 404, "Not found.");
            return;
        }

        // Pages are cut from the full list, but no Link header is sent, unlike the real API, which
        // names the next and last pages there.
        long from = Math.min((page - 1L) * perPage, items.size());
        JSONArray reply = new JSONArray();
        reply.addAll(items.subList((int) from, (int) Math.min(from + perPage, items.size())));
        send(exchange, 200, reply.toJSONString());
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        return values;
    }

    private static JSONObject findRepository(JSONObject data, String fullName) {
        for (Object o : list(data, "repositories"))
            if (fullName.equals(((JSONObject) o).get("full_name")))
                return (JSONObject) o;
        return null;
    }

    private static List<?> list(JSONObject o, String key) {
        Object value = o.get(key);
        return value == null ? List.of() : (JSONArray) value;
    }

    /**
     * A pull request carries only these fields, far fewer than the real API returns; there is no
     * body, no URLs and no labels, for example.
     */
    private static JSONObject pull(JSONObject p, JSONObject repo) {
        JSONObject head = object("ref", p.get("head"), "sha", p.get("head_sha"),
                                 "repo", p.get("head_repository") == null ? null : object("full_name", p.get("head_repository")));
        JSONObject baseRepo = object("id", repo.get("id"), "full_name", repo.get("full_name"));
        return object("number", p.get("number"), "title", p.get("title"), "state", p.get("state"),
                      "user", object("login", p.get("user")), "head", head,
                      "base", object("ref", p.get("base"), "sha", p.get("base_sha"), "repo", baseRepo),
                      "created_at", p.get("created_at"), "updated_at", p.get("updated_at"));
    }

    private static JSONObject comment(JSONObject c) {
        return object("id", c.get("id"), "body", c.get("body"), "user", object("login", c.get("user")),
                      "created_at", c.get("created_at"), "updated_at", c.get("updated_at"));
    }

    private static JSONObject object(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put(keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        String json = status == 200 ? body : object("message", body).toJSONString();
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
