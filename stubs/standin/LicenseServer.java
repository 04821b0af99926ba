// Stand-in for the licence server: a loopback HTTP server that refuses every key, always. It never accepts.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class LicenseServer {

    public static final String REASON = "License key refused: this licence server stand-in accepts no key";

    private final HttpServer server;

    /** Listens on 127.0.0.1 on a free port. */
    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = REASON.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The value for the addon's smc.license.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/validate";
    }

    public void stop() {
        server.stop(0);
    }
}
