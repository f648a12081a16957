/*
 * Tests timestamping of signed XML documents through a DocryptSession's timestamper, against the
 * TSA whose URL is held in the docrypt.tsa.url system property. setUpClass must run first: it
 * loads the provider factory and, when the property is absent, starts a TsaServer and publishes
 * its URL, which tearDownClass later stops. Each test builds a session from a DocryptProfileQ
 * given that URL, loads a bundled resource, stamps it and then checks the XAdES markup, the
 * timestamp type or the date read back.
 */
package pl.selvalor.security.docrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Assert;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.selvalor.security.docrypt.providers.certloaders.PFXFileCertLoader;
import stub.tsa.TsaServer;

public class TimestampTest {

    /**
     * Set only when setUpClass started the server itself, so it stays null when the property came
     * from outside, and tearDownClass then stops nothing.
     */
    static TsaServer tsa;

    @BeforeClass
    public static void setUpClass() throws Exception {
        Class.forName("pl.selvalor.security.docrypt.providers.apachexml.ProviderFactory");       
        // the setting docrypt.tsa.url names the TSA; without it the tests start the stand-in
        if (System.getProperty("docrypt.tsa.url") == null) {
            // The server is created with port 0, and the URL is read back from it, so no test
            // depends on a fixed port.
            tsa = new TsaServer(0);
            // Every later read of the property, in profile() and in timestampPELRITEC, now points
            // at this server.
            System.setProperty("docrypt.tsa.url", tsa.getURL());
        }
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        if (tsa != null) {
            tsa.stop();
        }
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    /**
     *  UWAGA: domyslnie nie uruchamiamy tego testu, bo rzeczywiscie zamawia odcisk stemplem
     */
    public void timestampKIR() throws DocryptException {

        // This method has no @Test, so JUnit never runs it.
        InputStream inXmlStream = getClass().getResourceAsStream("in.xml.signed.xml");               

        DocryptProfileQ docryptProfile = new DocryptProfileQ();
        docryptProfile.setTimeStampProviderURL("http://www.ts.kir.com.pl/HttpTspServer");

        DocryptSession session = new DocryptSession(docryptProfile);
        ISignedDocument signedDocument = session.loadSignedDocument(inXmlStream);
        
        ITimeStamper timestamper = session.getTimestamper();
        
        // If load returns false, nothing is stamped and the method ends without an error.
        if (session.getPrivateKeyCertLoader().load("135531")) {
            IPrivateKeyCert privateKey = session.getPrivateKeyCertLoader().getPrivateKeyCert("", "135531");
            timestamper.timestamp(signedDocument, privateKey);
        }
    }
    
    @Test
    public void timestampPELRITEC() throws DocryptException {
        // An IOException is logged and fails the test, and a DocryptException propagates and fails
        // it too.
        try {

            InputStream inXmlStream = getClass().getResourceAsStream("in.xml.signed.xml");
            DocryptProfileQ docryptProfile = new DocryptProfileQ();
            docryptProfile.setTimeStampProviderURL(System.getProperty("docrypt.tsa.url"));

            DocryptSession session = new DocryptSession(docryptProfile);
            ISignedDocument signedDocument = session.loadSignedDocument(inXmlStream);

            ITimeStamper timestamper = session.getTimestamper();
            
            // The key comes from a bundled PFX resource through its own loader, not from the
            // session's loader.
            PFXFileCertLoader certloader = new PFXFileCertLoader(getClass().getResourceAsStream("selvalor-sa.pfx"));                    
            if (certloader.load("")) {
                // This call passes a null alias, where the session loaders elsewhere are given "".
                IPrivateKeyCert key = certloader.getPrivateKeyCert(null, "");
                // The provider name "BC" is passed as is to the three-argument timestamp overload.
                timestamper.timestamp(signedDocument, key, "BC");
            }
            // This check runs even when the PFX fails to load; the same resource reports
            // EXTERNAL_TIME before stamping, as timestampDateAndType shows, so an unstamped
            // document fails here instead of passing silently.
            Assert.assertEquals(ITimeStamper.TSP, timestamper.getTimestampType(signedDocument));
        } catch (IOException ex) {
            Logger.getLogger(TimestampTest.class.getName()).                    
                    log(Level.SEVERE, null, ex);
            Assert.fail(ex.toString());
        }                
    }

    /**
     * Reads the property at each call, so it only yields the right URL once setUpClass has run.
     */
    static DocryptProfileQ profile() {
        DocryptProfileQ profile = new DocryptProfileQ();
        profile.setTimeStampProviderURL(System.getProperty("docrypt.tsa.url"));
        return profile;
    }

    @Test
    public void unsignedRequestStampsSignatureAndUnsignedDocumentIsRefused() throws Exception {
        DocryptSession session = new DocryptSession(profile());
        ISignedDocument signedDocument = session.loadSignedDocument(getClass().getResourceAsStream("in.xml.signed.xml"));
        // The one-argument overload is given no private key.
        session.getTimestamper().timestamp(signedDocument);
        // The pattern requires a SignatureTimeStamp inside UnsignedSignatureProperties, an Include
        // element either self-closed or closed, and an EncapsulatedTimeStamp whose Id starts with
        // "ID-" and whose text begins with "M".
        Assert.assertTrue(signedDocument.getXMLString().matches(
                "(?s).*<xades:UnsignedSignatureProperties><xades:SignatureTimeStamp><xades:Include [^>]*/?>(</xades:Include>)?<xades:EncapsulatedTimeStamp Id=\"ID-[^\"]+\">M.*"));

        // a SignatureValue without an Id: the Include names the Id it is given
        ISignedDocument noId = session.loadSignedDocument(org.apache.commons.io.IOUtils.toString(getClass().getResourceAsStream("in.xml.signed.xml"), "UTF-8")
                .replace("<ds:SignatureValue Id=\"ID-95df422d-a000-473c-ab2b-1991ac184577\">", "<ds:SignatureValue>"));
        session.getTimestamper().timestamp(noId);
        // The replaceAll keeps only the fragment after "#" in the Include URI. The assertion then
        // shows that the timestamper gave the Id-less SignatureValue that same Id.
        String include = noId.getXMLString().replaceAll("(?s).*<xades:Include URI=\"#([^\"]+)\".*", "$1");
        Assert.assertTrue(include, noId.getXMLString().contains("<ds:SignatureValue Id=\"" + include + "\">"));

        // The DOM is parsed namespace-aware and passed straight to loadSignedDocument. in.xml
        // carries no signature, so timestamp must throw a DocryptException with exactly this
        // message.
        javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        ISignedDocument unsigned = session.loadSignedDocument(factory.newDocumentBuilder()
                .parse(getClass().getResourceAsStream("in.xml")));
        try {
            session.getTimestamper().timestamp(unsigned);
            // Reached only if no exception was thrown.
            Assert.fail();
        } catch (DocryptException e) {
            Assert.assertEquals("Podany dokument nie zawiera poprawnego podpisu", e.getMessage());
        }
    }

    @Test
    public void pfxProfileSignsRequestThroughUniTST() throws Exception {
        DocryptProfileQ profile = profile();
        // With the PFX bytes set on the profile, the key-less timestamp call is the one under test
        // here.
        profile.setTimeStampPelritecPFX(org.apache.commons.io.IOUtils.toByteArray(getClass().getResourceAsStream("selvalor-sa.pfx")));
        DocryptSession session = new DocryptSession(profile);
        ISignedDocument signedDocument = session.loadSignedDocument(getClass().getResourceAsStream("in.xml.signed.xml"));
        session.getTimestamper().timestamp(signedDocument);
        Assert.assertEquals(ITimeStamper.TSP, session.getTimestamper().getTimestampType(signedDocument));
        // the token's imprint is the SHA-1 of the SignatureValue
        org.w3c.dom.Document doc = ((pl.selvalor.security.docrypt.providers.apachexml.SignedDocument) signedDocument).getXMLSignatureDocument();
        // The digest is taken over the XMLSignatureInput bytes of the first SignatureValue. It is
        // compared with the message imprint of the token, which is Base64-decoded and parsed as
        // CMS signed data.
        org.w3c.dom.Element signatureValue = (org.w3c.dom.Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0);
        String token = doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedTimeStamp").item(0).getTextContent();
        Assert.assertArrayEquals(java.security.MessageDigest.getInstance("SHA1").digest(new org.apache.xml.security.signature.XMLSignatureInput(signatureValue).getBytes()),
                new org.bouncycastle.tsp.TimeStampToken(new org.bouncycastle.cms.CMSSignedData(org.apache.xml.security.utils.Base64.decode(token))).getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    public void timestampDateAndType() throws Exception {
        DocryptSession session = new DocryptSession(profile());
        ITimeStamper timestamper = session.getTimestamper();
        String signed = org.apache.commons.io.IOUtils.toString(getClass().getResourceAsStream("in.xml.signed.xml"), "UTF-8");
        ISignedDocument signingTimeOnly = session.loadSignedDocument(signed);
        Assert.assertEquals(ITimeStamper.EXTERNAL_TIME, timestamper.getTimestampType(signingTimeOnly));
        // The greedy leading ".*" makes the group capture the last SigningTime text. It is parsed
        // without a zone, in the default time zone, so equality means getTimestampDate returns the
        // signing time for EXTERNAL_TIME.
        String signingTime = signed.replaceAll("(?s).*<xades:SigningTime>([^<]*)<.*", "$1");
        Assert.assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(signingTime),
                timestamper.getTimestampDate(signingTimeOnly));

        // Rounded down to whole seconds, because the stamped time may carry no milliseconds. For
        // example, 12345 becomes 12000, so a token generated in that same second still passes the
        // lower bound.
        long before = System.currentTimeMillis() / 1000 * 1000;
        timestamper.timestamp(signingTimeOnly);
        Assert.assertEquals(ITimeStamper.TSP, timestamper.getTimestampType(signingTimeOnly));
        long genTime = timestamper.getTimestampDate(signingTimeOnly).getTime();
        Assert.assertTrue(genTime >= before && genTime <= System.currentTimeMillis());

        // Removing every SigningTime element leaves neither a token nor a signing time, so the
        // type falls to NONE.
        ISignedDocument neither = session.loadSignedDocument(signed.replaceAll("<xades:SigningTime>[^<]*</xades:SigningTime>", ""));
        Assert.assertEquals(ITimeStamper.NONE, timestamper.getTimestampType(neither));
    }
}
