/*
 * Serves one fixed CRL from the test classpath over HTTP on a fixed loopback port and counts every
 * request, so tests can tell how many times a CRL was really downloaded. The server is a single
 * static instance, so start must run before any fetch and stop after the tests that use it.
 */
package pl.selvalor.security.docrypt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves the test CA's CRL on loopback, at the distribution point that the test signers'
 * certificates name (http://localhost:18089/ca.crl).
 */
public class CrlServer {

    /**
     * Never reset; tests read it before and after an action and compare the difference.
     */
    public static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer server;

    public static void start() throws IOException {
        // Read once at start, so every request gets the same bytes.
        final byte[] crl = IOUtils.toByteArray(CrlServer.class.getResourceAsStream("/pki/ca.crl"));
        server = HttpServer.create(new InetSocketAddress("localhost", 18089), 0);
        server.createContext("/ca.crl", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, crl.length);
            exchange.getResponseBody().write(crl);
            exchange.close();
        });
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }
}
