/*
 * Stand-in for the app maker's sign-in service (sessions and the devices of each line), for tests
 * and local runs. JDK only. Start:
 *   java stubs/SignInServer.java <port> <xtream base URL> [--limit N] [--device id=name]... [--removals N] [--no-removal]
 *
 * Listens on 127.0.0.1; every request takes form fields (POST body or query) and answers JSON:
 *   /login          username, password, device, name: {"session":...} for a line the Xtream server
 *                   accepts (asked at <xtream base URL>/player_api.php); {"error":"invalid_login"}
 *                   otherwise, {"error":"device_limit"} when the line already has --limit devices
 *                   (default 2) and this device is not one of them. A device that signs in is kept.
 *   /devices        username, password: {"limit":N,"devices":[{"id":...,"name":...}]}.
 *   /devices/remove username, password, device: removes it and answers the new list; answers
 *                   {"error":"removal_disabled"} with --no-removal, {"error":"removal_limit"} once the
 *                   line has had --removals removals (no limit by default).
 * Each line starts with the --device devices (e.g. --device tv=TV da sala). Every request is
 * printed on stdout as "POST <path> <status> <username>".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SignInServer {
    static String xtream;
    static int limit = 2;
    static int removals = Integer.MAX_VALUE;
    static boolean removalDisabled;
    static final Map<String, String> startDevices = new LinkedHashMap<>();
    /** Per line: its devices (id to name) and how many it has removed. */
    static final Map<String, Map<String, String>> devices = new HashMap<>();
    static final Map<String, Integer> removed = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        xtream = args[1].replaceAll("/+$", "");
        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "--limit": limit = Integer.parseInt(args[++i]); break;
                case "--removals": removals = Integer.parseInt(args[++i]); break;
                case "--no-removal": removalDisabled = true; break;
                case "--device": {
                    String[] d = args[++i].split("=", 2);
                    startDevices.put(d[0], d.length > 1 ? d[1] : d[0]);
                    break;
                }
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SignInServer::handle);
        server.start();
        System.out.println("SignInServer on http://127.0.0.1:" + port + " for " + xtream + " limit " + limit);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        try (InputStream in = ex.getRequestBody()) {
            q.putAll(form(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        String path = ex.getRequestURI().getPath();
        String user = q.getOrDefault("username", "");
        int status = 200;
        String body;
        try {
            if (!path.equals("/login") && !path.equals("/devices") && !path.equals("/devices/remove")) {
                status = 404;
                body = error("not_found");
            } else if (!lineAccepted(user, q.getOrDefault("password", ""))) {
                status = 401;
                body = error("invalid_login");
            } else {
                Map<String, String> line = devices.computeIfAbsent(user, u -> new LinkedHashMap<>(startDevices));
                String device = q.getOrDefault("device", "");
                if (path.equals("/login")) {
                    if (!line.containsKey(device) && line.size() >= limit) {
                        status = 403;
                        body = error("device_limit");
                    } else {
                        line.put(device, q.getOrDefault("name", device));
                        body = "{\"session\":" + quote(UUID.randomUUID().toString()) + "}";
                    }
                } else if (path.equals("/devices")) {
                    body = list(line);
                } else if (removalDisabled) {
                    status = 403;
                    body = error("removal_disabled");
                } else if (removed.getOrDefault(user, 0) >= removals) {
                    status = 429;
                    body = error("removal_limit");
                } else {
                    if (line.remove(device) != null) removed.merge(user, 1, Integer::sum);
                    body = list(line);
                }
            }
        } catch (IOException | InterruptedException e) {
            status = 502;
            body = error("xtream_unreachable");
        }
        System.out.println(ex.getRequestMethod() + " " + path + " " + status + " " + user);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The line is good when the Xtream server answers its account info with "auth":1. */
    static boolean lineAccepted(String user, String pass) throws IOException, InterruptedException {
        String url = xtream + "/player_api.php?username=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(pass, StandardCharsets.UTF_8);
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
        return r.body().replace(" ", "").contains("\"auth\":1");
    }

    static String list(Map<String, String> line) {
        StringBuilder sb = new StringBuilder("{\"limit\":" + limit + ",\"devices\":[");
        for (Map.Entry<String, String> d : line.entrySet()) {
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            sb.append("{\"id\":").append(quote(d.getKey())).append(",\"name\":").append(quote(d.getValue())).append('}');
        }
        return sb.append("]}").toString();
    }

    static String error(String code) {
        return "{\"error\":" + quote(code) + "}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }
}
