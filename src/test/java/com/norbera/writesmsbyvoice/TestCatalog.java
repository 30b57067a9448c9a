/*
 * Runs a loopback HTTP server for the tests and points the shared static AppConfig.apiHost at its
 * port, so the tests' catalog requests reach it. Each request is logged without its leading slash,
 * query included, and answered from bodies by path alone. The static helpers drive the Robolectric
 * main looper until a condition holds, seed a screen's cached catalog answer and fetch time in
 * PreferenceHelper, and build catalog JSON bodies.
 */
package com.norbera.writesmsbyvoice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import data.PreferenceHelper;
import remote.AppConfig;

/** A catalog server on loopback for the tests: answers each path from bodies, 404 otherwise, and logs the requests. */
class TestCatalog implements AutoCloseable {

    final Map<String, String> bodies = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    TestCatalog() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString().substring(1));
            String body = bodies.get(exchange.getRequestURI().getPath().substring(1));
            // An unknown path still gets a "{}" body, but with status 404.
            byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        AppConfig.apiHost = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Matching is by prefix, so count("list") also counts "list?page=2" and "lists".
     */
    long count(String prefix) {
        return requests.stream().filter(path -> path.startsWith(prefix)).count();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idles the looper before each check and then sleeps 20 ms, so work queued by background
        // fetches runs between polls.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Stores a catalog answer as a screen's cache, fetched the given hours and a minute ago. */
    static void cache(String bodyKey, String timeKey, String body, long hoursAgo) {
        PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.put(bodyKey, body);
        // For hoursAgo 2 the stored time is 7,200,000 + 60,000 ms before now, formatted in the
        // default time zone.
        prefs.put(timeKey, new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L - 60000L)));
    }

    /** A catalog answer with the given settings and one app per name. */
    static String catalog(String settings, String... names) {
        StringBuilder data = new StringBuilder();
        for (String name : names) {
            data.append(data.length() == 0 ? "" : ",").append("{\"application_name\":\"").append(name)
                    .append("\",\"application_link\":\"market://details?id=").append(name)
                    .append("\",\"icon\":\"").append(name).append(".png\",\"banner\":\"").append(name).append("_b.png\"}");
        }
        // settings are bare JSON members without braces, e.g. "\"x\":1"; when empty no comma is
        // added, giving {"data":[...]}.
        return "{" + settings + (settings.isEmpty() ? "" : ",") + "\"data\":[" + data + "]}";
    }
}
