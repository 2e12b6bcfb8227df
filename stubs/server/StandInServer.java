/*
 * Serves the app's online requests over plain HTTP on 127.0.0.1. handle reads form parameters from
 * both query and body, then runs route while holding the server's lock, so the maps of users,
 * licences, token copies, challenges and pending transactions change one request at a time. Calls
 * must come in order: /admin/user registers a registrationId before /activation or /license accept
 * it, /license records the serial that /instance requires, and /instance stores the challenge that
 * /postactivation compares when present. Each issued token is activated once with a fixed server
 * password and kept as its static and dynamic vectors. check computes codes with OcraEngine from
 * that copy up to ten steps ahead, stores the dynamic vector of the matching step, and throws
 * INVALID_CODE when none matches. A RequestError becomes an html reply carrying its retCode, any
 * other RuntimeException gives retCode 9, and an unknown path gives HTTP 404.
 */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.ActivationData;
import unnamed.ActivationUtils;
import unnamed.CodedException;
import unnamed.InstanceActivationMessage;
import unnamed.LabeledPayloadException;
import unnamed.OcraEngine;
import unnamed.PacketEntry;

/**
 * Stand-in for the app's online servers (registration, licence and instance activation,
 * post-activation, internal validation, transaction data signing and time synchronisation),
 * which can't be had here. Plain HTTP on 127.0.0.1 only. It issues tokens from the template static
 * vector of the shipped configuration with the app's own ActivationData and
 * InstanceActivationMessage, checks codes by computing them with OcraEngine on its copy of each
 * token, and keeps the pending transactions to sign. As the provider's back end, it also issues
 * the secure messages for the tokens and licences it gave out.
 *
 * <p>Paths (form parameters from query and body, as the configuration sends them): /activation,
 * /license, /instance, /postactivation, /validate, /tds/list, /tds/validate, /time, /help; and to
 * provision it, /admin/user (registrationId, authorizationCode, activationPassword, userId) and
 * /admin/transaction (serial, field1..field8); to issue a secure message, /admin/message (serial,
 * type, text, encrypted). Replies are {@code <html>retCode=..;message=..</html>}
 * or XML of UPPER-CASE elements, the two formats NetworkManager reads. A wrong request gets
 * retCode &gt; 0 with a message; an unknown path HTTP 404.
 *
 * <p>Start, from the project directory after {@code mvn compile}:
 * {@code java -cp target/classes server.StandInServer [port [config.xml]]} (defaults 18080 and
 * src/main/assets/xml/en.xml, whose staticVector is the token template).
 */
public final class StandInServer {
    static final int MISSING_PARAMETER = 1;
    static final int UNKNOWN_USER = 2;
    static final int INVALID_CODE = 3;
    static final int UNKNOWN_TRANSACTION = 4;
    static final int UNKNOWN_SERIAL = 5;
    static final int BAD_REQUEST = 9;
    /** The password of the server's own copy of each token (the code does not depend on it). */
    private static final String SERVER_PASSWORD = "stand-in";
    /** How many codes ahead of its copy a token may be (codes the server did not see). */
    private static final int LOOK_AHEAD = 10;

    private final HttpServer http;
    private final byte[] template;
    private final SecureRandom random = new SecureRandom();
    /** Seconds the server clock is ahead of this machine's (0 unless set). */
    private long clockOffset;
    private int nextSerial = 1;
    private int nextTransaction = 1;
    /** Registered users by registration identifier: authorizationCode, activationPassword, userId. */
    private final Map<String, Map<String, String>> users = new HashMap<>();
    /** Licences given out by instance serial: registrationId. */
    private final Map<String, Map<String, String>> licences = new HashMap<>();
    /** The server's copy of each activated token (static and dynamic vector), and the challenge it sent. */
    private final Map<String, byte[][]> tokens = new HashMap<>();
    private final Map<String, String> challenges = new HashMap<>();
    /** Pending transactions by serial number, each with "key" and its field values "1".."n". */
    private final Map<String, List<Map<String, String>>> pending = new HashMap<>();

    /**
     * @param template the static vector new tokens are made from (hex, as in the configuration's
     *                 Activations staticVector)
     */
    public StandInServer(int port, String template) throws IOException {
        this.template = ActivationUtils.hexToBytes(template);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** The static vector of a configuration file (its Activations staticVector attribute). */
    public static String readTemplate(String configFile) throws IOException {
        Matcher m = Pattern.compile("staticVector=\"([0-9A-Fa-f]+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8));
        if (!m.find()) {
            throw new IOException("No staticVector in " + configFile);
        }
        return m.group(1);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String config = args.length > 1 ? args[1] : "src/main/assets/xml/en.xml";
        StandInServer server = new StandInServer(port, readTemplate(config));
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort() + "/");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Sets the server clock this many seconds ahead of the machine's (negative: behind). */
    public void setClockOffset(long seconds) {
        clockOffset = seconds;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, String> p = readParameters(exchange);
            String path = exchange.getRequestURI().getPath();
            System.out.println("stand-in server: " + path + " " + p.keySet());
            synchronized (this) {
                reply = route(path, p);
            }
        } catch (RequestError e) {
            reply = keyValues(e.code, e.getMessage(), null);
        } catch (RuntimeException e) {
            reply = keyValues(BAD_REQUEST, "Bad request: " + e, null);
        }
        byte[] body = (reply == null ? "Not found" : reply).getBytes(StandardCharsets.UTF_8);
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
            case "/time":
                return keyValues(0, "Time synchronized", "serverTime=" + (System.currentTimeMillis() / 1000L + clockOffset));
            case "/activation":
                return activate(p);
            case "/license":
                return licence(p);
            case "/instance":
                return instance(p);
            case "/postactivation":
                return postActivation(p);
            case "/validate":
                return validate(p);
            case "/tds/list":
                return transactionList(p);
            case "/tds/validate":
                return validateTransaction(p);
            case "/help":
                return "<html>Help for version " + p.get("version") + "</html>";
            case "/admin/user":
                require(p, "authorizationCode");
                users.put(require(p, "registrationId"), p);
                return keyValues(0, "User added", null);
            case "/admin/transaction":
                return addTransaction(p);
            case "/admin/message":
                return secureMessage(p);
            default:
                return null;
        }
    }

    /** Online activation: activation data for a new serial, its key wrapped under the activation password. */
    private String activate(Map<String, String> p) {
        Map<String, String> user = user(p);
        String serial = newSerial();
        String password = ActivationUtils.isEmpty(user.get("activationPassword")) ? null : user.get("activationPassword");
        // A key wrapped under the activation password the user enters is a second step (flag 01).
        byte[] sv = template.clone();
        sv[11] |= password == null ? 0 : 1;
        String data = issue(sv, serial, password);
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("RETCODE", "0");
        reply.put("XFAD", data);
        reply.put("USERID", user.get("userId"));
        return xml(reply, null);
    }

    /** Licence activation: a licence message (type 1) naming the serial of the new instance. */
    private String licence(Map<String, String> p) {
        user(p);
        String serial = newSerial();
        Map<String, String> licence = new HashMap<>();
        licence.put("registrationId", p.get("registrationId"));
        licences.put(serial, licence);
        String message = new InstanceActivationMessage(1, templateSerial(), serial, false, "").toString();
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("RETCODE", "0");
        reply.put("LICENSE_ACTIVATION_MESSAGE", message);
        return xml(reply, null);
    }

    /**
     * Instance activation: for a licence given out to this registration, a message (type 0) whose
     * activation data has its key wrapped under the device code the app showed (only that device
     * can unwrap it), and a challenge for the post-activation code.
     */
    private String instance(Map<String, String> p) {
        String serial = require(p, "serial");
        Map<String, String> licence = licences.get(serial);
        if (licence == null || !licence.get("registrationId").equals(p.get("registrationId"))) {
            throw new RequestError(UNKNOWN_SERIAL, "No licence " + serial + " for this registration");
        }
        String data = issue(template, serial, require(p, "deviceCode"));
        String challenge = String.format("%08d", random.nextInt(100000000));
        challenges.put(serial, challenge);
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("RETCODE", "0");
        reply.put("INSTANCE_ACTIVATION_MESSAGE",
                new InstanceActivationMessage(0, templateSerial(), serial, false, data).toString());
        reply.put("CHALLENGE", challenge);
        return xml(reply, null);
    }

    /** Post-activation: the first code of the new token (slot "app"), checked as the app computes it. */
    private String postActivation(Map<String, String> p) {
        String sent = challenges.get(require(p, "serial"));
        if (sent != null && !sent.equals(p.get("challenge"))) {
            throw new RequestError(INVALID_CODE, "Challenge not valid");
        }
        int slot = Integer.parseInt(require(p, "app"));
        check(p, slot, challengeValues(p, slot));
        challenges.remove(p.get("serial"));
        return keyValues(0, "Activation confirmed", null);
    }

    /** Internal validation of a code (slot "app", default 1); answers with the second code as confirmation. */
    private String validate(Map<String, String> p) {
        int slot = Integer.parseInt(p.getOrDefault("app", "1"));
        LabeledPayloadException code = check(p, slot, challengeValues(p, slot));
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("RETCODE", "0");
        reply.put("MESSAGE", "Code valid");
        reply.put("CONFIRMATIONCODE", ActivationUtils.isEmpty(code.getAlias()) ? null : code.getAlias());
        return xml(reply, null);
    }

    /** As the app passes them: no data for a slot without data fields, else the challenge (or ""). */
    private String[] challengeValues(Map<String, String> p, int slot) {
        if (fieldCount(require(p, "serial"), slot) == 0) {
            return null;
        }
        return new String[]{p.getOrDefault("challenge", "")};
    }

    private int fieldCount(String serial, int slot) {
        PacketEntry entry = new ActivationData(token(serial)[0]).getPacketEntry(slot);
        if (entry == null) {
            throw new RequestError(INVALID_CODE, "No application " + slot);
        }
        return entry.getFieldCount();
    }

    /** The pending transactions of a token, after its log-on code (slot "app", default 1). */
    private String transactionList(Map<String, String> p) {
        check(p, Integer.parseInt(p.getOrDefault("app", "1")), null);
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("RETCODE", "0");
        return xml(reply, pending.getOrDefault(p.get("serial"), new ArrayList<>()));
    }

    /**
     * The signature of a pending transaction (slot "app", default 3) over its field values; a
     * valid one removes the transaction. Answers with a message and the transactions left.
     */
    private String validateTransaction(Map<String, String> p) {
        String serial = require(p, "serial");
        String key = require(p, "transactionId");
        List<Map<String, String>> list = pending.getOrDefault(serial, new ArrayList<>());
        Map<String, String> tx = null;
        for (Map<String, String> t : list) {
            if (t.get("key").equals(key)) {
                tx = t;
            }
        }
        if (tx == null) {
            throw new RequestError(UNKNOWN_TRANSACTION, "No pending transaction " + key);
        }
        int slot = Integer.parseInt(p.getOrDefault("app", "3"));
        String[] values = new String[fieldCount(serial, slot)];
        for (int i = 0; i < values.length; i++) {
            values[i] = tx.get(Integer.toString(i + 1));
        }
        check(p, slot, values);
        list.remove(tx);
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("RETCODE", "0");
        reply.put("MESSAGE", "Transaction " + key + " signed");
        return xml(reply, list);
    }

    /** Queues a transaction to sign for a serial: parameters serial, field1..field8. */
    private String addTransaction(Map<String, String> p) {
        Map<String, String> tx = new LinkedHashMap<>();
        tx.put("key", "TX" + nextTransaction++);
        for (int i = 1; i <= 8; i++) {
            if (p.get("field" + i) != null) {
                tx.put(Integer.toString(i), p.get("field" + i));
            }
        }
        pending.computeIfAbsent(require(p, "serial"), s -> new ArrayList<>()).add(tx);
        return keyValues(0, tx.get("key"), null);
    }

    /**
     * A secure message (reply SECURE_MESSAGE): type 3 (transaction, text as TransactionPresenter
     * reads it) or 2 (deactivation, text the instance index) for a token the server holds, its text
     * encrypted under that token's key when encrypted=1; type 0 (instance activation) for a licence
     * it gave out, which the app takes as the licence of a new instance.
     */
    private String secureMessage(Map<String, String> p) {
        String serial = require(p, "serial");
        int type = Integer.parseInt(require(p, "type"));
        String text = p.getOrDefault("text", "");
        InstanceActivationMessage message;
        if (type == 0) {
            if (!licences.containsKey(serial)) {
                throw new RequestError(UNKNOWN_SERIAL, "No licence " + serial);
            }
            message = new InstanceActivationMessage(0, templateSerial(), serial, false, text);
        } else if (type == 2 || type == 3) {
            boolean encrypted = "1".equals(p.get("encrypted"));
            message = new InstanceActivationMessage(type, serial, serial, encrypted,
                    encrypted ? encryptText(token(serial)[0], text) : text);
        } else {
            throw new RequestError(BAD_REQUEST, "No secure message of type " + type);
        }
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("RETCODE", "0");
        reply.put("SECURE_MESSAGE", message.toString());
        return xml(reply, null);
    }

    /**
     * The hex of a message text encrypted as the app decrypts it: AES-128-CBC (PKCS#5, zero IV)
     * under the first 16 bytes of SHA-256 of the token's static vector, over the UTF-8 text.
     */
    private static String encryptText(byte[] staticVector, String text) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(staticVector), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return ActivationUtils.bytesToHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, String> user(Map<String, String> p) {
        Map<String, String> user = users.get(require(p, "registrationId"));
        if (user == null || !user.get("authorizationCode").equals(require(p, "authorizationCode"))) {
            throw new RequestError(UNKNOWN_USER, "Registration identifier or authorization code not valid");
        }
        return user;
    }

    private String templateSerial() {
        return new String(template, 1, 10, StandardCharsets.ISO_8859_1);
    }

    private String newSerial() {
        return templateSerial().substring(0, 3) + String.format("%07d", nextSerial++);
    }

    /**
     * Activation data from staticVector for serial with a new random seed, wrapped under code (or
     * in clear); the server keeps its own activated copy to check the token's codes.
     */
    private String issue(byte[] staticVector, String serial, String code) {
        byte[] seed = new byte[16];
        random.nextBytes(seed);
        String data = ActivationData.buildActivationData(staticVector, serial, seed, code);
        try {
            ActivationData token = new ActivationData(data).activate(serial, code, SERVER_PASSWORD);
            tokens.put(serial, new byte[][]{token.getStaticVector(), token.getDynamicVector()});
        } catch (CodedException e) {
            throw new IllegalStateException("Template static vector not valid: " + e.code, e);
        }
        return data;
    }

    private byte[][] token(String serial) {
        byte[][] token = tokens.get(serial);
        if (token == null) {
            throw new RequestError(UNKNOWN_SERIAL, "Unknown serial number " + serial);
        }
        return token;
    }

    /**
     * Checks the code in parameter "otp" against the codes of the server's copy of the token,
     * from its current state up to LOOK_AHEAD codes on; a match moves the copy on to it. The
     * first value, if any, is the challenge, as in the app.
     */
    private LabeledPayloadException check(Map<String, String> p, int slot, String[] values) {
        String serial = require(p, "serial");
        String otp = require(p, "otp");
        byte[] sv = token(serial)[0];
        byte[] dv = token(serial)[1];
        for (int i = 0; i < LOOK_AHEAD; i++) {
            LabeledPayloadException code = OcraEngine.computeOtp(sv, dv, clockOffset, slot, SERVER_PASSWORD, null, false,
                    null, false, values, values != null, values != null && values.length > 0 ? values[0] : null,
                    null, false, (byte) 0, false);
            if (code.getErrorCode() != 0) {
                throw new RequestError(INVALID_CODE, "Code not valid (" + code.getErrorCode() + ")");
            }
            dv = code.getPayload();
            if (otp.equals(code.getName())) {
                tokens.put(serial, new byte[][]{sv, dv});
                return code;
            }
        }
        throw new RequestError(INVALID_CODE, "Code not valid");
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

    /** An XML reply; values are escaped and null ones left out. */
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
