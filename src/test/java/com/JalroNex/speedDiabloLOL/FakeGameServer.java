/*
 * Stands in for the game's HTTP servers in Robolectric tests. The constructor starts a JDK
 * HttpServer on a free loopback port and points the JVM's http.proxyHost and http.proxyPort at it,
 * so the app's plain-http requests arrive here carrying their absolute URI. For each request it
 * stores the form fields, taken from the body or else the query, plus _path and _host, once the
 * reply is sent; tests read them with requestsTo or await. gate can hold replies back, and close
 * must run to stop the server and clear the proxy settings before the next test.
 */
package com.JalroNex.speedDiabloLOL;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The game's servers on this machine: the JVM's http proxy settings send every request of the app
 * here, whatever host its URL names. Replies are set per path; an unset path gets an empty reply.
 */
class FakeGameServer implements AutoCloseable {
    /**
     * Paths the app is expected to call; tests use them both to set replies and to pick out
     * recorded requests.
     */
    static final String ORDER_PATH = "/heroportedbe/vip/addorderlog";
    static final String GOOGLE_ORDER_PATH = "/heroportedbe/vip/addgoogleorder";
    static final String PUSH_PATH = "/heroportedbe/push/addtoken";
    static final String CHECK_PATH = "/heroportedbe/Verifyuser/verpacket";
    static final String BLACKLIST_PATH = "/heroportedbe/blacklist/addset";
    static final String EXTRA_DEVICE_PATH = "/heroportedbe/Verifyuser/extradevice";

    private final HttpServer server;
    /**
     * Copy-on-write, because handler threads append while the test thread iterates.
     */
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /** While set, requests wait for it before they are answered. */
    volatile CountDownLatch gate = null;

    FakeGameServer() throws IOException {
        // Port 0 lets the OS choose a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so several requests can wait at the
        // gate at once.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A GET has no body, so its query string is parsed instead; an empty POST body also
            // falls back to the query.
            Map<String, String> request = parse(body.isEmpty() ? exchange.getRequestURI().getRawQuery() : body);
            request.put("_path", path);
            // Proxied requests carry the full URL, so this is the host the app named, not this
            // server's address.
            request.put("_host", exchange.getRequestURI().getHost());
            // Read once into a local, so replacing or clearing gate later neither releases nor
            // blocks a request that is already waiting.
            CountDownLatch wait = gate;
            try {
                if (wait != null) {
                    // An interrupt ends the wait early; the flag is restored and the reply still
                    // goes out.
                    wait.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] reply = replies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer there is no body; 0 would mean a chunked body of any length.
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
            // Recorded only after the reply is written, so a request held at the gate is not yet
            // visible to requestsTo or await.
            requests.add(request);
        });
        server.start();
        // Set after start, so the bound port is known.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    void reply(String path, String body) {
        replies.put(path, body);
    }

    List<Map<String, String>> requestsTo(String path) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> request : requests) {
            if (path.equals(request.get("_path"))) {
                result.add(request);
            }
        }
        return result;
    }

    /** Waits, running the main looper, until count requests reached path, and returns them. */
    List<Map<String, String>> await(String path, int count) {
        // Returns every matching request, which may be more than count.
        waitFor(() -> requestsTo(path).size() >= count);
        return requestsTo(path);
    }

    @Override
    public void close() {
        server.stop(0);
        // Clearing the properties makes later connections go direct again instead of to a stopped
        // port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static Map<String, String> parse(String form) {
        // Keys are kept raw and values are URL-decoded; a repeated key keeps its last value, and
        // null or empty input gives an empty map.
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // Each round first runs pending main-looper tasks, so callbacks posted by background
        // threads are delivered before the condition is tested, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Throws AssertionError, which fails the calling test.
        fail("timed out");
    }
}
