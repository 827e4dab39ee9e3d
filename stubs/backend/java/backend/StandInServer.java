/*
 * Stand-in for the app's own backend, which can't be had here: a plain JDK HTTP server bound to
 * 127.0.0.1 that answers every endpoint the app calls, and the pages of the outside sites the HTTP
 * client sends to it in the LOCAL environment, computing each answer from the request and the data
 * files in stubs/backend/data. Every request is kept in a log that tests read.
 *
 * Alone: java backend.StandInServer [port]   (0 or none: a free port; the port is printed)
 * In tests: StandInServer.local() starts it once and points NetworkUtils at it.
 */
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {

    static final ObjectMapper JSON = new ObjectMapper();

    /** What a route is given. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> headers;
        final String body;

        Req(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String q(String name) {
            String value = query.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        Map<String, String> form() {
            return parseQuery(body);
        }

        String cookie(String name) {
            String cookies = headers.get("cookie");
            if (cookies != null) {
                for (String cookie : cookies.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(name)) {
                        return pair[1];
                    }
                }
            }
            return null;
        }
    }

    /** What a route answers. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) throws IOException {
            return new Reply(200, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
        }

        static Reply text(String type, String text) {
            return new Reply(200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(int status) {
            return new Reply(status, "text/plain", new byte[0]);
        }
    }

    interface Route {
        Reply handle(Req req) throws Exception;
    }

    /** One logged request; header names are lower case. */
    public static final class Logged {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;
        public final int status;

        Logged(Req req, int status) {
            method = req.method;
            path = req.path;
            query = req.query;
            headers = req.headers;
            body = req.body;
            this.status = status;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + " -> " + status;
        }
    }

    private static StandInServer local;

    private final HttpServer server;
    private final Data data;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Route> prefixRoutes = new LinkedHashMap<>();
    private final List<Logged> log = Collections.synchronizedList(new ArrayList<Logged>());
    private volatile boolean printing;

    private StandInServer(int port, File dataDir, File rawDir) throws IOException {
        data = new Data(dataDir, rawDir);
        new FlightRoutes(data).register(this);
        new TrainRoutes(data).register(this);
        new ContentRoutes(data).register(this);
        new AccountRoutes(data).register(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts on port (0: a free one), data from -Dbackend.data and -Dbackend.raw or the project's folders. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port, new File(System.getProperty("backend.data", "stubs/backend/data")),
                new File(System.getProperty("backend.raw", "src/main/res/raw")));
    }

    /**
     * The server for tests, started once on a free port; each call points NetworkUtils at it (call
     * it in every test's setup: each Robolectric sandbox loads its own copy of this class).
     */
    public static synchronized StandInServer local() throws IOException {
        if (local == null) {
            local = start(0);
        }
        System.setProperty("jalrono.baseUrl", local.url());
        return local;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.printing = true;
        System.out.println("Backend stand-in on " + server.url());
        Thread.currentThread().join();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Logged> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The logged requests for a path. */
    public List<Logged> requests(String path) {
        List<Logged> found = new ArrayList<>();
        for (Logged logged : requests()) {
            if (logged.path.equals(path)) {
                found.add(logged);
            }
        }
        return found;
    }

    public void clearRequests() {
        log.clear();
    }

    public void stop() {
        server.stop(0);
    }

    void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    /** A route for every path under prefix. */
    void routePrefix(String method, String prefix, Route route) {
        prefixRoutes.put(method + " " + prefix, route);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Req req = read(exchange);
        Reply reply;
        try {
            reply = dispatch(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        log.add(new Logged(req, reply.status));
        if (printing) {
            System.out.println(req.method + " " + exchange.getRequestURI() + " -> " + reply.status);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(Req req) throws Exception {
        Route route = routes.get(req.method + " " + req.path);
        if (route == null) {
            for (Map.Entry<String, Route> prefix : prefixRoutes.entrySet()) {
                if ((req.method + " " + req.path).startsWith(prefix.getKey())) {
                    route = prefix.getValue();
                    break;
                }
            }
        }
        if (route != null) {
            return route.handle(req);
        }
        return "GET".equals(req.method) ? data.staticFile(req.path) : Reply.status(404);
    }

    private static Req read(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        return new Req(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                parseQuery(exchange.getRequestURI().getRawQuery()), headers,
                new String(body.toByteArray(), StandardCharsets.UTF_8));
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    values.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
        }
        return values;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
