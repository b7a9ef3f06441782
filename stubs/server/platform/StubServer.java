// Stand-in for the app platform's push server and payment server (a billing stand-in), on 127.0.0.1.
// Push: records op=add registrations. Payment: getPaypalEnvironment, setCheckout, getDetails and
// doPayment, answering one-line JSON whose first field is what the app reads. Payments are not
// "Completed" unless a test's own call sets paid.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public final String base;
    public final List<String> registrations = new CopyOnWriteArrayList<>();
    public final List<String> checkouts = new CopyOnWriteArrayList<>();
    public volatile int pushAttempts;
    public volatile boolean refusePush, paid;
    public volatile CountDownLatch pushHeld;
    public volatile String paypalAppId = "APP-STUB", paymentReply;

    final HttpServer server;
    final Map<String, String> payers = new HashMap<>();

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/registrations", this::push);
        server.createContext("/paypal/ec", this::payment);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void push(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        pushAttempts++;
        try {
            if (pushHeld != null) pushHeld.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (refusePush || !"add".equals(form.get("op"))) {
            reply(exchange, 503, "{\"error\":\"refused\"}");
            return;
        }
        registrations.add(field(form.get("data"), "idApp") + " " + field(form.get("data"), "token"));
        reply(exchange, 200, "{\"result\":\"ok\"}");
    }

    synchronized void payment(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String op = form.get("op"), data = form.get("data");
        String token = field(data, "token");
        if (paymentReply != null) {
            reply(exchange, 200, paymentReply);
        } else if ("getPaypalEnvironment".equals(op)) {
            reply(exchange, 200, "{\"paypalEnvironment\":1,\"paypalAppId\":\"" + paypalAppId
                    + "\",\"paypalUrl\":\"" + base + "/paypal/checkout?cmd=_express-checkout-mobile\"}");
        } else if ("setCheckout".equals(op) && positive(field(data, "amount"))) {
            token = "EC-" + UUID.randomUUID();
            payers.put(token, "PAYER-" + UUID.randomUUID());
            checkouts.add(data);
            reply(exchange, 200, "{\"TOKEN\":\"" + token + "\",\"ACK\":\"Success\"}");
        } else if ("getDetails".equals(op) && payers.containsKey(token)) {
            reply(exchange, 200, "{\"PAYERID\":\"" + payers.get(token) + "\"}");
        } else if ("doPayment".equals(op) && payers.containsKey(token) && payers.get(token).equals(field(data, "payerId"))) {
            reply(exchange, 200, "{\"PAYMENTINFO_0_TRANSACTIONID\":\"TX-" + UUID.randomUUID()
                    + "\",\"PAYMENTINFO_0_PAYMENTSTATUS\":\"" + (paid ? "Completed" : "Pending") + "\"}");
        } else {
            reply(exchange, 400, "{\"error\":\"refused\"}");
        }
    }

    static boolean positive(String amount) {
        try {
            return Double.parseDouble(amount) > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A field of the app's data, which is not strict JSON (unquoted names, a trailing comma). */
    static String field(String data, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*:\\s*\"?([^\",}]*)").matcher(data == null ? "" : data);
        return m.find() ? m.group(1).trim() : null;
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
