/*
 * Tests a qualified-signature session built from DocryptProfileQ, whose key lives on the PKCS#11
 * token described by pkcs11.config in the working directory. Class setup loads ProviderFactory by
 * name and starts CrlServer, which is stopped afterwards. The tests check that a wrong PIN makes
 * load return false and the right one loads a key whose CN is "Test signer". They also check that
 * a token configuration without an accepted issuer makes load throw, and that a signature made on
 * the card verifies as ALLOK.
 */
package pl.selvalor.security.docrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Qualified signing with the key on the PKCS#11 token that stubs/softhsm-token.sh sets up
 * (pkcs11.config in the working directory, PIN 135531).
 */
public class CardTest {

    static final String PIN = "135531";

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Loading the factory class runs its static initialisation before any session is created
        // in the tests.
        Class.forName("pl.selvalor.security.docrypt.providers.apachexml.ProviderFactory");
        CrlServer.start();
    }

    @AfterClass
    public static void tearDownClass() {
        CrlServer.stop();
    }

    @Test
    public void wrongPinIsRefusedThenRightPinLoads() throws Exception {
        ICertLoader loader = new DocryptSession(new DocryptProfileQ()).getPrivateKeyCertLoader();
        // A wrong PIN makes load return false instead of throwing, and the same loader then
        // accepts the right PIN.
        assertFalse(loader.load("000000"));
        assertTrue(loader.load(PIN));
        // An empty certificate name is passed, with the PIN serving as the password.
        assertEquals("Test signer", loader.getPrivateKeyCert("", PIN).getOwnerField("CN"));
    }

    @Test
    public void tokenWithoutAcceptedIssuerIsRefused() throws Exception {
        Path config = Paths.get("pkcs11.config");
        // The original configuration bytes are kept and written back in finally, so the other
        // tests see the original token even when this one fails.
        byte[] card = Files.readAllBytes(config);
        Files.copy(Paths.get("pkcs11-obcy.config"), config, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        try {
            new DocryptSession(new DocryptProfileQ()).getPrivateKeyCertLoader().load(PIN);
            fail();
        } catch (DocryptException e) {
            // The loader refuses the other token with a message starting "Nie znaleziono
            // wymaganego certyfikatu".
            assertTrue(e.getMessage().startsWith("Nie znaleziono wymaganego certyfikatu"));
        } finally {
            Files.write(config, card);
        }
    }

    @Test
    public void cardSignatureVerifies() throws Exception {
        DocryptProfileQ profile = new DocryptProfileQ();
        // Only this session is marked as having internet access.
        profile.setInternetAvailable(true);
        DocryptSession session = new DocryptSession(profile);
        assertTrue(session.getPrivateKeyCertLoader().load(PIN));
        IPrivateKeyCert key = session.getPrivateKeyCertLoader().getPrivateKeyCert("", PIN);
        // The signing date is parsed with the yyyy-MM-dd pattern, so it falls at local midnight,
        // and detached=false gives an enveloped signature.
        ISignedDocument signed = session.getSigner().sign("<doc>karta</doc>", key,
                new SimpleDateFormat("yyyy-MM-dd").parse("2026-06-01"), false);
        // The signature makes a round trip through its XML string and loadSignedDocument before
        // being verified, and the signer certificate is read from the result.
        VerifyResult result = session.getVerifier().verify(session.loadSignedDocument(signed.getXMLString()));
        assertEquals(VerifyResult.ALLOK, result.getState());
        assertEquals("Test signer", result.getSignerCert().getOwnerField("CN"));
    }
}
