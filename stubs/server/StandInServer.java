package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's online servers (registration, licence and instance activation,
 * post-activation, internal validation, transaction data signing and time synchronisation),
 * which can't be had here. Plain HTTP on 127.0.0.1 only. Each path takes the form parameters the
 * shipped configuration sends (query and form body) and answers either
 * {@code <html>retCode=..;message=..;...</html>} or an XML reply of UPPER-CASE elements, the two
 * formats NetworkManager reads. A wrong request gets retCode &gt; 0 with a message; an unknown path
 * gets HTTP 404.
 *
 * <p>Start: {@code java -cp target/classes server.StandInServer [port]} (default 18080).
 */
public final class StandInServer {
    /** retCode values of the error replies. */
    static final int MISSING_PARAMETER = 1;
    static final int UNKNOWN_USER = 2;
    static final int INVALID_CODE = 3;
    static final int UNKNOWN_TRANSACTION = 4;
    static final int UNKNOWN_SERIAL = 5;
    static final int BAD_REQUEST = 9;

    private final HttpServer http;
    /** Pending transactions by serial number, each a map with "key" and its field values "1".."n". */
    private final Map<String, List<Map<String, String>>> pending = new HashMap<>();
    private int nextTransaction = 1;

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort() + "/");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, String> p = readParameters(exchange);
            String path = exchange.getRequestURI().getPath();
            System.out.println("stand-in server: " + path + " " + p);
            synchronized (this) {
                reply = route(path, p);
            }
        } catch (RequestError e) {
            reply = keyValues(e.code, e.getMessage(), null);
        } catch (RuntimeException e) {
            reply = keyValues(BAD_REQUEST, "Bad request: " + e, null);
        }
        byte[] body = reply == null ? "Not found".getBytes(StandardCharsets.UTF_8) : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (reply != null && reply.startsWith("<?xml") ? "application/xml" : "text/html") + "; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply for one request, or null for an unknown path. */
    private String route(String path, Map<String, String> p) {
        switch (path) {
            case "/sync":
                return keyValues(0, "Time synchronized", "serverTime=" + System.currentTimeMillis() / 1000L);
            case "/admin/transaction":
                return addTransaction(p);
            default:
                return null;
        }
    }

    /** Queues a transaction to sign for a serial: parameters serial, field1..field8. */
    private String addTransaction(Map<String, String> p) {
        String serial = require(p, "serial");
        Map<String, String> tx = new LinkedHashMap<>();
        tx.put("key", "TX" + nextTransaction++);
        for (int i = 1; i <= 8; i++) {
            if (p.get("field" + i) != null) {
                tx.put(Integer.toString(i), p.get("field" + i));
            }
        }
        pending.computeIfAbsent(serial, s -> new ArrayList<>()).add(tx);
        return keyValues(0, tx.get("key"), null);
    }

    static String require(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.isEmpty()) {
            throw new RequestError(MISSING_PARAMETER, "Missing parameter " + name);
        }
        return value;
    }

    static String keyValues(int retCode, String message, String extra) {
        return "<html>retCode=" + retCode + ";message=" + message.replace(';', ',').replace('=', ':')
                + (extra == null ? "" : ";" + extra) + "</html>";
    }

    /** An XML reply; values are escaped, null ones left out, element names used as given. */
    static String xml(Map<String, String> values, List<Map<String, String>> transactions) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue() != null) {
                sb.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
                        .append("</").append(e.getKey()).append('>');
            }
        }
        if (transactions != null) {
            sb.append("<TRANSACTIONS>");
            for (Map<String, String> tx : transactions) {
                sb.append("<TRANSACTION key=\"").append(escape(tx.get("key"))).append("\">");
                for (Map.Entry<String, String> f : tx.entrySet()) {
                    if (!f.getKey().equals("key")) {
                        sb.append("<FIELD index=\"").append(f.getKey()).append("\">")
                                .append(escape(f.getValue())).append("</FIELD>");
                    }
                }
                sb.append("</TRANSACTION>");
            }
            sb.append("</TRANSACTIONS>");
        }
        return sb.append("</response>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> readParameters(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), p);
        try (InputStream in = exchange.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** A wrong request: answered with retCode = code and the message. */
    static final class RequestError extends RuntimeException {
        final int code;

        RequestError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
