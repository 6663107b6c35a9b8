// Stand-in for the Tor bridge manifest endpoint that TorBridgeRefresh fetches: HTTPS on 127.0.0.1 serving the manifest JSON it is given at /bridges.json.
package com.pelritix.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** GET /bridges.json answers the current manifest; other paths 404. */
public final class TorManifest {
    private static HttpsServer server;
    private static volatile String manifest = "{}";
    private static final AtomicInteger fetches = new AtomicInteger();

    private TorManifest() {}

    /** Serves json from now on; starts the server once. Returns the manifest URL. */
    public static synchronized String serve(String json) throws Exception {
        manifest = json;
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
            server.setHttpsConfigurator(new HttpsConfigurator(LoopbackTls.serverContext()));
            server.createContext("/", ex -> {
                boolean found = ex.getRequestURI().getPath().equals("/bridges.json");
                if (found) fetches.incrementAndGet();
                byte[] body = (found ? manifest : "not found").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
                ex.sendResponseHeaders(found ? 200 : 404, body.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(body); }
            });
            server.start();
        }
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/bridges.json";
    }

    /** How many times the manifest was fetched. */
    public static int fetches() { return fetches.get(); }
}
