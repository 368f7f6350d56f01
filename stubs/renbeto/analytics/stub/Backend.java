/*
 * Stand-in for the SDK's backend, which can't be had here: the auth server (sdk.ua-service.example,
 * /sdk/api/auth.php) and Amazon SQS's SendMessage (sqs.ap-northeast-1.amazonaws.com), served
 * over HTTPS on 127.0.0.1:443 with the certificate in stubs/standin.p12. It is not the real
 * services. stubs/hosts and the trust store settings in pom.xml point the SDK here.
 * Run from the project's folder, as root: java stubs/renbeto/analytics/stub/Backend.java
 */
package renbeto.analytics.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Issued tokens, by "dev_key app_key". */
    private final Map<String, String> tokens = new HashMap<>();
    /** Kept message bodies, by queue, in order. */
    private final Map<String, List<String>> queues = new HashMap<>();
    private final PrintStream log;
    private final HttpsServer server;

    /** Serves with the certificate in keystore, and prints each kept message to log. */
    public Backend(String keystore, PrintStream log) throws Exception {
        this.log = log;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/sdk/api/auth.php", this::auth);
        server.createContext("/AWS_ACCOUNT_ID/", this::sendMessage);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new Backend("stubs/standin.p12", System.out);
        System.out.println("serving auth.php and SendMessage on 127.0.0.1:443");
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies kept under a queue, oldest first. */
    public synchronized List<String> messages(String queue) {
        return new ArrayList<>(queues.getOrDefault(queue, new ArrayList<>()));
    }

    private synchronized void auth(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String devKey = form.get("dev_key");
        String appKey = form.get("app_key");
        if (devKey == null || devKey.isEmpty() || appKey == null || appKey.isEmpty()) {
            answer(exchange, 401, "{\"error\":\"dev_key and app_key are required\"}");
            return;
        }
        String token = tokens.computeIfAbsent(devKey + " " + appKey, pair -> UUID.randomUUID().toString());
        answer(exchange, 200, "{\"token\":\"" + token + "\"}");
    }

    private synchronized void sendMessage(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String queue = exchange.getRequestURI().getPath().substring("/AWS_ACCOUNT_ID/".length());
        String body = form.get("MessageBody");
        // Here Action must be in the query string, while SQS also accepts it as a form parameter
        // in the body.
        if (!"Action=SendMessage".equals(exchange.getRequestURI().getQuery())) {
            error(exchange, "InvalidAction", "Only SendMessage is served.");
        } else if (!queue.equals("active_user")
                && !(queue.startsWith("ua_errors_") && tokens.containsValue(queue.substring("ua_errors_".length())))) {
            error(exchange, "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist.");
        } else if (body == null) {
            error(exchange, "MissingParameter", "The request must contain the parameter MessageBody.");
        } else {
            queues.computeIfAbsent(queue, name -> new ArrayList<>()).add(body);
            log.println(queue + " " + body);
            // This answer holds only a MessageId, while SQS's SendMessage answer also carries
            // MD5OfMessageBody.
            answer(exchange, 200, "<SendMessageResponse><SendMessageResult><MessageId>" + UUID.randomUUID()
                    + "</MessageId></SendMessageResult></SendMessageResponse>");
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void error(HttpExchange exchange, String code, String message) throws IOException {
        answer(exchange, 400, "<ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code><Message>"
                + message + "</Message></Error></ErrorResponse>");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
