/*
 * Checks the static HttpTransport methods against a JDK HttpServer bound to the loopback address
 * on a free port. /echo answers a GET with "odpowiedz" and any other method with "echo:", the
 * request body, ":" and the Content-type header. /zip reads the request body as a ZIP stream and
 * answers with "name=content;" for each entry in order. /blad answers 500 with no body, and the
 * unregistered /brak yields the server's 404. The tests check POST of bytes and of a stream, GET
 * through both methods, ZIP entry order, an IOException for each error answer, and an
 * IllegalArgumentException naming the parameter for null arguments.
 */
package pl.pelritec.procertum.util.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpTransportTest {

    static HttpServer server;
    static String base;

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Binding to loopback with port 0 keeps the server local and lets the system pick the
        // port. A backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            // Echoing the Content-type header lets the tests confirm that doPOST sends the content
            // type it was given.
            byte[] body = ("GET".equals(exchange.getRequestMethod()) ? "odpowiedz" : "echo:" + new String(exchange.getRequestBody().readAllBytes())
                    + ":" + exchange.getRequestHeaders().getFirst("Content-type")).getBytes();
            // The body length is known before sending, so the response is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/zip", exchange -> {
            StringBuilder entries = new StringBuilder();
            ZipInputStream zip = new ZipInputStream(exchange.getRequestBody());
            // getNextEntry returns null after the last entry, and readAllBytes on the
            // ZipInputStream reads only to the end of the current entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                entries.append(entry.getName()).append('=').append(new String(zip.readAllBytes())).append(';');
            }
            byte[] body = entries.toString().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/blad", exchange -> {
            // A length of -1 sends the 500 status with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        // The base URL takes its port from the bound address, because the port was chosen by the
        // system.
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void tearDownClass() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void postsAndGets() throws Exception {
        // For example, posting "abc" with text/plain comes back as "echo:abc:text/plain".
        assertEquals("echo:abc:text/plain", new String(HttpTransport.doPOST("abc".getBytes(), new URL(base + "/echo"), "text/plain")));
        assertEquals("echo:def:text/xml", new String(HttpTransport.doPOST(new ByteArrayInputStream("def".getBytes()), new URL(base + "/echo"), "text/xml")));
        // With the extra false argument, doPOST returns null even though /echo sends a body.
        assertNull(HttpTransport.doPOST(new ByteArrayInputStream("x".getBytes()), new URL(base + "/echo"), "text/plain", false));
        assertArrayEquals("odpowiedz".getBytes(), HttpTransport.doGET(new URL(base + "/echo")));
        assertArrayEquals("odpowiedz".getBytes(), HttpTransport.doGETviaHttp(new URL(base + "/echo")));
    }

    @Test
    public void zipPostKeepsEntryNamesAndOrder() throws Exception {
        // The entries are given as b.xml then a.xml, and the answer "b.xml=2;a.xml=1;" shows that
        // names and streams are paired by index and written in array order, not sorted.
        byte[] answer = HttpTransport.doZipPOST(new InputStream[] {new ByteArrayInputStream("2".getBytes()), new ByteArrayInputStream("1".getBytes())},
                new String[] {"b.xml", "a.xml"}, new URL(base + "/zip"), "application/zip");
        assertEquals("b.xml=2;a.xml=1;", new String(answer));
    }

    @Test
    public void errorAnswersAndNullArgumentsAreRefused() throws Exception {
        URL error = new URL(base + "/blad");
        URL missing = new URL(base + "/brak");
        // Each of the four cases must throw an IOException. The catch is empty because any
        // IOException passes, and the fail message names the case that did not throw. Cases 0 and
        // 2 hit the 500 handler, while cases 1 and 3 hit the unregistered path.
        for (int i = 0; i < 4; i++) {
            try {
                switch (i) {
                    case 0: HttpTransport.doPOST("a".getBytes(), error, null); break;
                    case 1: HttpTransport.doZipPOST(new InputStream[0], new String[0], missing, null); break;
                    case 2: HttpTransport.doGET(error); break;
                    default: HttpTransport.doGETviaHttp(missing);
                }
                fail("case " + i);
            } catch (IOException e) {
            }
        }
        try {
            // The cast selects the byte-array overload. A null request must be refused with
            // IllegalArgumentException("request"), while the null content type alone is accepted
            // in case 0.
            HttpTransport.doPOST((byte[]) null, error, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("request", e.getMessage());
        }
        try {
            // A null URL is refused with the message "url".
            HttpTransport.doGETviaHttp(null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("url", e.getMessage());
        }
    }
}
