/*
 * Stand-in for the parking backend (the REST API under /v1/... that the app's Retrofit services
 * call), which cannot be had here: a small in-memory server on a loopback port. Its state starts
 * from seed.json (zones, rates, spaces; nothing per user); every answer is computed from the
 * request and that state. Each area registers its endpoints in its own *Endpoints class.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    public static final int DEFAULT_PORT = 8089;

    public static final Gson GSON = new Gson();

    /** Thrown by a handler to answer with an HTTP error. */
    public static final class HttpError extends RuntimeException {
        final int code;

        public HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** What a handler reads: the path's {names}, the query, the JSON body and the bearer token. */
    public static final class Request {
        public final Map<String, String> path = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public JsonObject body = new JsonObject();
        public String token;
        /** Headers to send with the answer (e.g. X-Total-Count of a paged list). */
        public final Map<String, String> responseHeaders = new HashMap<>();

        public String query(String name, String fallback) {
            return query.getOrDefault(name, fallback);
        }
    }

    /** An HTML page for a browser, or with [location] a redirect there. */
    public static final class Page {
        final String html;
        final String location;

        public Page(String html, String location) {
            this.html = html;
            this.location = location;
        }
    }

    public interface Handler {
        Object handle(Request request);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            pattern = Pattern.compile(regex.toString());
        }
    }

    public final JsonObject seed;
    /** The auth endpoints, for the signed-in user of a request. */
    AuthEndpoints auth;
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer server;

    private BackendServer(int port, JsonObject seed) throws IOException {
        this.seed = seed;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts a server with a fresh state from seed.json. */
    public static BackendServer start(int port) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        BackendServer backend = new BackendServer(port, seed);
        // each area's endpoints
        ParkingEndpoints.register(backend);
        AuthEndpoints.register(backend);
        PaymentEndpoints.register(backend);
        SessionEndpoints.register(backend);
        return backend;
    }

    public void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler));
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        String type = "application/json";
        try {
            Object result = dispatch(exchange);
            if (result instanceof Page) {
                Page page = (Page) result;
                type = "text/html";
                answer = page.html == null ? "" : page.html;
                if (page.location != null) {
                    exchange.getResponseHeaders().set("Location", page.location);
                    code = 302;
                }
            } else {
                answer = result == null ? "" : GSON.toJson(result);
            }
        } catch (HttpError e) {
            code = e.code;
            answer = GSON.toJson(java.util.Collections.singletonMap("message", e.getMessage()));
        } catch (RuntimeException e) {
            code = 500;
            answer = GSON.toJson(java.util.Collections.singletonMap("message", String.valueOf(e)));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !m.matches()) continue;
            Request request = new Request();
            for (int i = 0; i < route.names.size(); i++) request.path.put(route.names.get(i), m.group(i + 1));
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    request.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            if (body.isJsonObject()) request.body = body.getAsJsonObject();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null) request.token = auth.replaceFirst("^Bearer ", "");
            Object result = route.handler.handle(request);
            request.responseHeaders.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            return result;
        }
        throw new HttpError(404, "no endpoint " + exchange.getRequestMethod() + " " + path);
    }

    /** Runs the server until the process ends: java backend.BackendServer [port]. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }
}
