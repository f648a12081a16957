/*
 * Tests signature counting on XML documents. One test reads a signed test resource and expects one
 * signature; another signs that same document again and expects two after reloading the output. A
 * third test, without the library, checks how a comma-separated distinguished name splits into
 * name=value fields.
 */
package pl.selvalor.security.docrypt;

import java.io.InputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MultiSignaturesTest {

    @BeforeClass
    public static void setUpClass() throws Exception {       
        // Loading the class by name runs its static initialization once, before any test in this
        // class.
        Class.forName("pl.selvalor.security.docrypt.providers.apachexml.ProviderFactory"); 
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }
   
    @Test
    public void fields() throws DocryptException {

        String fieldname = "SERIALNUMBER";
        // Splitting on commas leaves a leading space on every part after the first, e.g. "
        // SERIALNUMBER=PESEL: 12345678901".
        String[] fields = "SURNAME=Testowy, GIVENNAME=Adam, CN=Adam Testowy, SERIALNUMBER=PESEL: 12345678901, C=PL".split(",");       

        String result = null;
        for (int i = 0; i < fields.length; i++) {

            int idx = fields[i].indexOf("=");
            if (idx == -1) {
                continue;
            }
            // Only the name is trimmed; the value is everything after the first '=', so the
            // SERIALNUMBER part yields "PESEL: 12345678901" with its inner space kept. A later
            // part with the same name would overwrite an earlier match.
            String fname = fields[i].substring(0, idx).trim();
            String fvalue = fields[i].substring(idx + 1);
            if (fname.equals(fieldname)) {
                result = fvalue;
            }
        }
        
        Assert.assertEquals("PESEL: 12345678901", result);
    }

    @Test
    public void signaturesCount() throws DocryptException {

        // The resource path is resolved relative to this class's package.
        InputStream inXmlStream = getClass().getResourceAsStream("in.xml.signed.xml");

        DocryptProfileQ docryptProfile = new DocryptProfileQ();

        DocryptSession session = new DocryptSession(docryptProfile);
        ISignedDocument signedDocument = session.loadSignedDocument(inXmlStream);

        int signaturesCount = session.getVerifier().getSignaturesCount(signedDocument);
        
        Assert.assertEquals(1, signaturesCount);
    }

    @Test
    public void secondSign() throws DocryptException {

        InputStream inXmlStream = getClass().getResourceAsStream("in.xml.signed.xml");

        DocryptProfileQ docryptProfile = new DocryptProfileQ();
        DocryptSession session = new DocryptSession(docryptProfile);       
        ISignedDocument signedDocument = session.loadSignedDocument(inXmlStream);
        String inString = signedDocument.getXMLString();


        session.getPrivateKeyCertLoader().load("135531");
        IPrivateKeyCert privateKeyCert = session.getPrivateKeyCertLoader().getPrivateKeyCert("", "135531");
        // This signs the string of a document that already carries a signature; the reload below
        // expects the new signature to sit alongside the existing one.
        ISignedDocument doc = session.getSigner().sign(inString, privateKeyCert, false);

        String outString = doc.getXMLString();
                        
                
        ISignedDocument outDoc = session.loadSignedDocument(outString);
        int signaturesCount = session.getVerifier().getSignaturesCount(outDoc);
        Assert.assertEquals(2, signaturesCount);
    }
}
