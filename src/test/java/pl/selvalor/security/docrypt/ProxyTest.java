/*
 * Runs a loopback HTTP server as a forward proxy that demands Basic credentials, next to a stub
 * time-stamp server and the CRL server, and builds sessions whose profile sends their traffic
 * through that proxy. A request with the expected Proxy-Authorization header is replayed straight
 * to its target and counted, and any other request gets 407. One test checks that time-stamping
 * and verification pass through the proxy. The other checks that a wrong password comes back as a
 * connection exception carrying the 407 status. JVM-wide proxy properties are cleared after each
 * test so that settings do not leak into later tests.
 */
package pl.selvalor.security.docrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stub.tsa.TsaServer;

/**
 * Time-stamp and CRL requests through an authenticating HTTP proxy on loopback, with the proxy
 * user given in the profile (the credentials dialog is not opened then).
 */
public class ProxyTest {

    /**
     * Compared as an exact string with the request header, so a missing header or any other value
     * gets 407.
     */
    static final String CREDENTIALS = "Basic amFuOnRham5l"; // jan:tajne
    static HttpServer proxy;
    static TsaServer tsa;
    /**
     * Counts only requests whose target answered with a readable body; rejected requests never
     * reach the increment.
     */
    static AtomicInteger forwarded = new AtomicInteger();

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Class.forName initialises the class, so its static setup runs before any session is
        // built.
        Class.forName("pl.selvalor.security.docrypt.providers.apachexml.ProviderFactory");
        CrlServer.start();
        // Port 0 lets the system choose a free port; the session reads the real address back
        // through getURL.
        tsa = new TsaServer(0);
        // Bound to an ephemeral loopback port, which the session helper reads back from
        // getAddress.
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            if (!CREDENTIALS.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"test\"");
                // A length of -1 sends the 407 status with no body.
                exchange.sendResponseHeaders(407, -1);
                exchange.close();
                return;
            }
            // A request sent to a proxy carries an absolute URI, so it converts directly to a URL;
            // NO_PROXY keeps the forwarded call from being routed through any proxy again.
            HttpURLConnection target = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
            target.setRequestMethod(exchange.getRequestMethod());
            // Only POST requests have their body and content type copied; other methods are
            // forwarded without a body.
            if ("POST".equals(exchange.getRequestMethod())) {
                target.setDoOutput(true);
                target.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                try (OutputStream out = target.getOutputStream()) {
                    out.write(exchange.getRequestBody().readAllBytes());
                }
            }
            try (InputStream in = target.getInputStream()) {
                byte[] body = in.readAllBytes();
                // Incremented only after the target's whole body has been read, before the status
                // and body are relayed to the client.
                forwarded.incrementAndGet();
                exchange.sendResponseHeaders(target.getResponseCode(), body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        proxy.start();
    }

    @AfterClass
    public static void tearDownClass() {
        proxy.stop(0);
        tsa.stop();
        CrlServer.stop();
    }

    @After
    public void clearProxyProperties() {
        for (String name : new String[] {"proxySet", "proxyHost", "proxyPort", "http.proxyHost", "http.proxyPort"}) {
            System.getProperties().remove(name);
        }
    }

    /**
     * Only the proxy password varies between the tests; internet access is on, so the verifier
     * fetches the CRL itself.
     */
    static DocryptSession session(String password) {
        DocryptProfileF profile = new DocryptProfileF();
        profile.setPrivateCertsFile("src/test/resources/pki/signers.jks");
        profile.setInternetAvailable(true);
        profile.setTimeStampProviderURL(tsa.getURL());
        profile.setHttpProxyHost("localhost");
        profile.setHttpProxyPort(proxy.getAddress().getPort());
        profile.setHttpProxyUser("jan");
        profile.setHttpProxyPassword(password);
        return new DocryptSession(profile);
    }

    @Test
    public void timestampAndCrlGoThroughProxyWithCredentials() throws Exception {
        DocryptSession session = session("tajne");
        assertTrue(session.getPrivateKeyCertLoader().load("signers"));
        ISignedDocument signed = session.getSigner().sign("<doc>proxy</doc>",
                session.getPrivateKeyCertLoader().getPrivateKeyCert("signer", "signers"),
                new SimpleDateFormat("yyyy-MM-dd").parse("2026-06-01"), false);
        // Taken after signing, so the expected count of two covers only time-stamping and
        // verification.
        int before = forwarded.get();
        session.getTimestamper().timestamp(signed);
        assertEquals(ITimeStamper.TSP, session.getTimestamper().getTimestampType(signed));
        assertEquals(VerifyResult.ALLOK, session.getVerifier().verify(signed).getState());
        assertEquals(before + 2, forwarded.get());
    }

    @Test
    public void wrongProxyPasswordFailsTheTimestamp() throws Exception {
        // With the wrong password the proxy answers 407, and the timestamper is expected to report
        // this as a DocryptConnectionTimeoutException whose message contains the status.
        DocryptSession session = session("zle");
        // An already signed resource is loaded, so this test needs no key store.
        ISignedDocument signed = session.loadSignedDocument(getClass().getResourceAsStream("in.xml.signed.xml"));
        try {
            session.getTimestamper().timestamp(signed);
            fail();
        } catch (DocryptConnectionTimeoutException e) {
            assertTrue(e.getMessage().contains("407"));
        }
    }
}
