/*
 * Exercises the UniTST time-stamp client against a local TsaServer that is started once for the
 * class and stopped afterwards. Each test gets a UniTST through client(), which points it at the
 * server's URL. The tests cover getting and verifying tokens from bytes and from a stream, a nonce
 * in the streamed token, and a hash mismatch reported as a nested error code. They also cover
 * refusing a response whose signer is not in the trusted set, rejecting an https URL before any
 * request, and rejecting a hash of the wrong length.
 */
package pl.pelritec.procertum.tst2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.HashSet;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import stub.tsa.TsaServer;

/**
 * UniTST against the TSA stand-in, which the tests' ks/trusted.ks trusts.
 */
public class UniTSTTest {

    static TsaServer tsa;
    static final byte[] DATA = "dane do oznakowania".getBytes();

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Port 0 lets the system choose a free port, and getURL then reports the actual address.
        tsa = new TsaServer(0);
    }

    @AfterClass
    public static void tearDownClass() {
        tsa.stop();
    }

    static UniTST client() throws Exception {
        UniTST tst = UniTST.getInstance();
        tst.setTSAURL(tsa.getURL());
        return tst;
    }

    @Test
    public void stampsAndVerifiesData() throws Exception {
        UniTST tst = client();
        byte[] token = tst.getTimeStamp(DATA);
        // verifyTimeStamp returns nothing, so the check passes when no exception is thrown.
        tst.verifyTimeStamp(token, DATA);
        byte[] fromStream = tst.getTimeStamp(new ByteArrayInputStream(DATA));
        // Parses the streamed token as CMS SignedData and reads its TSTInfo. A non-null nonce
        // shows that the stream variant requested one.
        assertTrue(new TimeStampToken(new CMSSignedData(fromStream)).getTimeStampInfo().getNonce() != null);
        tst.verifyTimeStamp(fromStream, DATA);
        try {
            // Checking the token against other data must raise UniTSTException with the general
            // verify error code, wrapping a PKIException whose code reports unequal hashes.
            tst.verifyTimeStamp(token, "inne dane".getBytes());
            fail();
        } catch (UniTSTException e) {
            assertEquals(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, e.getErrorCode());
            assertEquals(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR_HASH_NOT_EQUALS, ((PKIException) e.getCause()).getErrorCode());
        }
    }

    @Test
    public void refusesTsaOffTheTrustedList() throws Exception {
        UniTST tst = client();
        // With an empty trusted set, no certificate can match the response signer. The cause
        // message ends with the server certificate's subject DN, and the outer message ends with
        // the cause message.
        tst.setTrustedCerts(new HashSet<>());
        try {
            tst.getTimeStamp(DATA);
            fail();
        } catch (UniTSTException e) {
            PKIException cause = (PKIException) e.getCause();
            assertEquals(PKIErrorCode.UNI_TST_RESPONSE_SIGNER_NOT_FOUND_IN_KEYSTORE, cause.getErrorCode());
            assertEquals("Nie znaleziono certyfikatu podpisuj\u0105cego odpowied\u017a TST w magazynie zaufanych: CN=Test TSA, O=Test, C=PL",
                    cause.getMessage());
            assertTrue(e.getMessage().endsWith(cause.getMessage()));
        }
    }

    @Test
    public void refusesHttpsAndWrongHashLength() throws Exception {
        try {
            // The https scheme is rejected inside setTSAURL with UNSUPPORTED_PROTOCOL, before any
            // connection is made.
            UniTST.getInstance().setTSAURL("https://localhost/tsa");
            fail();
        } catch (PKIException e) {
            assertEquals(PKIErrorCode.UNSUPPORTED_PROTOCOL, e.getErrorCode());
            assertEquals("Nieobs\u0142ugiwany protok\u00f3\u0142: https", e.getMessage());
        }
        try {
            // A 19-byte array matches no common digest length (SHA-1 gives 20 bytes) and is
            // refused with INVALID_HASH_VALUE.
            client().getTimeStampFromHash(new byte[19]);
            fail();
        } catch (PKIException e) {
            assertEquals(PKIErrorCode.INVALID_HASH_VALUE, e.getErrorCode());
        }
    }
}
