package pl.selvalor.security.docrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.selvalor.security.docrypt.providers.certloaders.PFXFileCertLoader;

public class TimestampTest {

    @BeforeClass
    public static void setUpClass() throws Exception {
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
        // Only IOException is caught and logged. A DocryptException still propagates and fails the
        // test.
        try {

            InputStream inXmlStream = getClass().getResourceAsStream("in.xml.signed.xml");
            DocryptProfileQ docryptProfile = new DocryptProfileQ();
            docryptProfile.setTimeStampProviderURL("http://tsa-client.example:802/ps-tsa");         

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
        } catch (IOException ex) {
            Logger.getLogger(TimestampTest.class.getName()).                    
                    log(Level.SEVERE, null, ex);
        }                
    }
}
