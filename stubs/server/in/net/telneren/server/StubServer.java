// Stand-in for the app's backend, which is not on these machines: a small HTTP server on loopback that
// keeps its state in memory, seeded from the JSON files beside this one, and answers only the endpoints
// the app calls. Each area's endpoints are in their own class (AccountApi, MapApi, RideApi, TripApi,
// LockApi, PaymentApi, HelpApi). Run it with `main`, or start it in-process for tests.
package in.net.telneren.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** Where the seed files lie, from the project's root (the working directory of Maven's runs). */
    static final Path SEED_DIR = Paths.get("stubs", "server", "in", "net", "telneren", "server");

    public interface Handler {
        /** Answers a request: a Reply, or a body sent as JSON with status 200. */
        Object handle(Req req);
    }

    public final Gson gson = new Gson();
    /** Users by id, each as the app's UserDomain JSON plus "password". */
    public final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final List<Object[]> routes = new ArrayList<>();
    private HttpServer http;

    public final AccountApi account;
    public final MapApi map;
    public final RideApi ride;
    public final TripApi trip;
    public final LockApi lock;
    public final PaymentApi payment;
    public final HelpApi help;

    public StubServer() {
        for (JsonElement user : seed("account").getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("userId").getAsLong(), user.getAsJsonObject());
        }
        account = new AccountApi(this);
        map = new MapApi(this);
        ride = new RideApi(this);
        trip = new TripApi(this);
        lock = new LockApi(this);
        payment = new PaymentApi(this);
        help = new HelpApi(this);
    }

    /** The seed file NAME.json beside this class. */
    public JsonObject seed(String name) {
        try {
            return JsonParser.parseString(Files.readString(SEED_DIR.resolve(name + ".json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed " + name, e);
        }
    }

    /** Registers a handler for METHOD and a path whose {name} parts match one path segment each. */
    public void route(String method, String path, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
        StringBuffer regex = new StringBuffer();
        while (m.find()) {
            names.add(m.group(1));
            m.appendReplacement(regex, "([^/]+)");
        }
        m.appendTail(regex);
        routes.add(new Object[]{method, Pattern.compile(regex.toString()), names, handler});
    }

    /** As route, but ahead of every route already registered: a test's own answer for an endpoint. */
    public void override(String method, String path, Handler handler) {
        route(method, path, handler);
        routes.add(0, routes.remove(routes.size() - 1));
    }

    /** A new session token for the user. */
    public synchronized String issueToken(long userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    public synchronized void revokeTokens(long userId) {
        tokens.values().removeIf(id -> id == userId);
    }

    synchronized Long userOfToken(String token) {
        return tokens.get(token);
    }

    public synchronized JsonObject user(long userId) {
        JsonObject user = users.get(userId);
        if (user == null) {
            throw Reply.error(404, 1004, "User not found");
        }
        return user;
    }

    /** Starts on the loopback address (port 0: any free port) and returns the base URL. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Reply r) {
            reply = r;
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, 0, String.valueOf(e));
        }
        // A byte[] body is sent as it is, as an HTML page (a proxy's or gateway's error page).
        byte[] body = reply.body == null ? new byte[0] : reply.body instanceof byte[] ? (byte[]) reply.body
                : gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.body instanceof byte[] ? "text/html" : "application/json");
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized Reply dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        for (Object[] route : routes) {
            Matcher m = ((Pattern) route[1]).matcher(path);
            if (!route[0].equals(exchange.getRequestMethod()) || !m.matches()) {
                continue;
            }
            Req req = new Req(this, exchange);
            List<String> names = (List<String>) route[2];
            for (int i = 0; i < names.size(); i++) {
                req.path.put(names.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
            }
            Object answer = ((Handler) route[3]).handle(req);
            return answer instanceof Reply ? (Reply) answer : new Reply(200, answer);
        }
        return Reply.error(404, 0, "No endpoint " + exchange.getRequestMethod() + " " + path);
    }

    /** A request as the handlers see it. */
    public static class Req {
        final StubServer server;
        public final Map<String, String> path = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public final String contentType;
        public final byte[] body;
        private final String auth;

        Req(StubServer server, HttpExchange exchange) throws IOException {
            this.server = server;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    // A repeated parameter (a list, as Retrofit sends arrays) keeps its values joined by commas.
                    query.merge(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"), (a, b) -> a + "," + b);
                }
            }
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            auth = exchange.getRequestHeaders().getFirst("RequestAuthorization");
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        public String path(String name) {
            return path.get(name);
        }

        public long pathLong(String name) {
            return Long.parseLong(path.get(name));
        }

        public String query(String name) {
            return query.get(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonObject json() {
            return JsonParser.parseString(text()).getAsJsonObject();
        }

        /** The user of the session token the request carries; a 401 when there is none. */
        public long userId() {
            Long userId = auth == null ? null : server.userOfToken(auth.replaceFirst("^telnerenAuthToken ", ""));
            if (userId == null) {
                throw Reply.error(401, 0, "Unauthorized access");
            }
            return userId;
        }

        /** The session's user, who must be the {userId} of the path when the path names one. */
        public JsonObject user() {
            long userId = userId();
            if (path.containsKey("userId") && pathLong("userId") != userId) {
                throw Reply.error(401, 0, "Unauthorized access");
            }
            return server.user(userId);
        }

        /** The form or multipart fields of the body (a multipart file part is kept as its bytes in Latin-1). */
        public Map<String, String> form() {
            Map<String, String> fields = new HashMap<>();
            if (contentType != null && contentType.startsWith("multipart/")) {
                String boundary = "--" + contentType.replaceFirst(".*boundary=", "");
                String all = new String(body, StandardCharsets.ISO_8859_1);
                for (String part : all.split(Pattern.quote(boundary))) {
                    int split = part.indexOf("\r\n\r\n");
                    Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                    if (split > 0 && name.find()) {
                        fields.put(name.group(1), part.substring(split + 4, Math.max(split + 4, part.length() - 2)));
                    }
                }
            } else {
                for (String pair : text().split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            return fields;
        }
    }

    /** A status and a body sent as JSON (a byte[] as HTML); thrown by handlers to answer an error at once. */
    public static class Reply extends RuntimeException {
        public final int status;
        public final Object body;

        public Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }

        /** The error JSON the app reads: errorCode and errorMessage. */
        public static Reply error(int status, int errorCode, String errorMessage) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", errorCode);
            error.addProperty("errorMessage", errorMessage);
            return new Reply(status, error);
        }
    }

    public static void main(String[] args) throws IOException {
        String url = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + url + " (run the app with -Dtelneren.baseURL=" + url + ")");
    }
}
