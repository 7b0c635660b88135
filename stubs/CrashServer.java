/*
 * Stand-in for the hosted crash-report service, which cannot be had here. It takes the SDK's
 * registrations (POST /init) and crash reports (POST /crash), checks their sign the way
 * SignatureUtil makes it, and keeps the reports in memory. It makes and judges no keys.
 * Run: java stubs/CrashServer.java [port]   (default 8080; 0 takes a free port, printed first)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CrashServer {

    /** Each request taken, as {path, body}. */
    public final List<String[]> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Object> reports = new ConcurrentHashMap<>();
    private final HttpServer server;

    public CrashServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new String[] {path, body});
        int status = 200;
        String reply;
        String crash = "";
        Map<?, ?> data = null;
        try {
            data = (Map<?, ?>) new Json(body).value();
        } catch (RuntimeException e) {
            // not a JSON object: answered below
        }
        if (!exchange.getRequestMethod().equals("POST") || !(path.equals("/init") || path.equals("/crash"))) {
            status = 404;
            reply = "{\"errors\":\"not found\"}";
        } else if (data == null) {
            status = 400;
            reply = "{\"errors\":\"body is not a JSON object\"}";
        } else if (!sign(String.valueOf(data.get("ts")), String.valueOf(data.get("key"))).equals(data.get("sign"))) {
            status = 403;
            reply = "{\"errors\":\"sign invalid\"}";
        } else if (path.equals("/init")) {
            reply = "{\"status\":\"ok\"}";
        } else {
            Object requestId = data.get("request_id");
            Object error = data.get("crash");
            crash = " " + requestId + " " + (error instanceof Map ? ((Map<?, ?>) error).get("title") : null);
            if (requestId == null) {
                status = 400;
                reply = "{\"errors\":\"request_id missing\"}";
            } else if (reports.putIfAbsent(requestId.toString(), data) != null) {
                reply = "{\"errors\":\"request_id repeated\"}";
            } else {
                reply = "{\"status\":\"ok\"}";
            }
        }
        System.out.println(path + " " + status + " " + reply + crash);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** Characters 8 to 12 of md5(ts + md5(key + "block")). */
    static String sign(String ts, String key) {
        return md5(ts + md5(key + "block")).substring(8, 12);
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads JSON into maps, lists, strings, booleans, null, and numbers kept as their text. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (peek() == '}') {
                    at++;
                    return map;
                }
                do {
                    if (next() != '"') {
                        throw new IllegalArgumentException("key expected at " + at);
                    }
                    String key = string();
                    if (next() != ':') {
                        throw new IllegalArgumentException("':' expected at " + at);
                    }
                    map.put(key, value());
                } while (next() == ',');
                return closed(map, '}');
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (peek() == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                } while (next() == ',');
                return closed(list, ']');
            }
            if (c == '"') {
                return string();
            }
            int start = at - 1;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word;
        }

        private Object closed(Object value, char close) {
            if (text.charAt(at - 1) != close) {
                throw new IllegalArgumentException("'" + close + "' expected at " + at);
            }
            return value;
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c == '\\') {
                    c = text.charAt(at++);
                    switch (c) {
                        case 'n': c = '\n'; break;
                        case 't': c = '\t'; break;
                        case 'r': c = '\r'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'u': c = (char) Integer.parseInt(text.substring(at, at += 4), 16); break;
                        default: break;
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private char peek() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at);
        }

        private char next() {
            char c = peek();
            at++;
            return c;
        }
    }

    public static void main(String[] args) throws IOException {
        CrashServer server = new CrashServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.port());
    }
}
