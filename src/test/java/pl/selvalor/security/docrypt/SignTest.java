/*
 * Exercises document signing through a session built from a profile, with a key fetched by
 * password, and writes the signed XML to target/out.signed.xml. Only deklaracjaSign carries @Test.
 * The other two methods sign a sample using a key store file set on the profile, and sign the same
 * input forty times in a loop.
 */
package pl.selvalor.security.docrypt;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignTest {

    public SignTest() {
    }

    
    public void signLocalUS() throws DocryptException, IOException {                               

        InputStream inXmlStream = getClass().getResourceAsStream("in.xml");

        DocryptProfileF docryptProfile = new DocryptProfileF();
        docryptProfile.setPrivateCertsFile("test/pl/selvalor/security/docrypt/RSA-2048_SHA256WithRSA.jks");
                      
        DocryptSession session = new DocryptSession(docryptProfile);        
        // The key store is loaded with the password before the key and certificate are fetched
        // with that same password.
        session.getPrivateKeyCertLoader().load("passwd");
        IPrivateKeyCert privateKeyCert = session.getPrivateKeyCertLoader().getPrivateKeyCert("", "passwd");

        ISignedDocument doc = session.getSigner().sign(inXmlStream, privateKeyCert, true);
        String outString = doc.getXMLString();
        // FileWriter with a Charset writes the XML as UTF-8. Both signing methods that write
        // output use this same path, so the last one run leaves its file.
        Writer out = new FileWriter("target/out.signed.xml", StandardCharsets.UTF_8);
        out.write(outString);
        out.close();
    }
    
    @Test
    public void deklaracjaSign() throws DocryptException, IOException {

        InputStream inXmlStream = getClass().getResourceAsStream("deklaracja.xml");

        DocryptProfileQ docryptProfile = new DocryptProfileQ();

        DocryptSession session = new DocryptSession(docryptProfile);
        session.getPrivateKeyCertLoader().load("135531");
        IPrivateKeyCert privateKeyCert = session.getPrivateKeyCertLoader().getPrivateKeyCert("", "135531");

        // This overload also passes the current time as a Date, along with two flags.
        ISignedDocument doc = session.getSigner().sign(inXmlStream, privateKeyCert, new Date(), true, true);
        String outString = doc.getXMLString();
        Writer out = new FileWriter("target/out.signed.xml", StandardCharsets.UTF_8);
        out.write(outString);
        out.close();
    }

    public void multipleSigns() throws DocryptException, IOException {
      

        DocryptProfileQ docryptProfile = new DocryptProfileQ();

        DocryptSession session = new DocryptSession(docryptProfile);        
        for (int i = 0; i < 40; i++) {
            // A fresh resource stream is opened on each of the 40 passes rather than reusing one
            // stream.
            InputStream inXmlStream = getClass().getResourceAsStream("in.xml");
            session.getPrivateKeyCertLoader().load("135531");
            IPrivateKeyCert privateKeyCert = session.getPrivateKeyCertLoader().getPrivateKeyCert("", "135531");

            session.getSigner().sign(inXmlStream, privateKeyCert, false);
            // Prints the pass index, 0 through 39, to show progress.
            System.out.println(i);
        }

    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        Class.forName("pl.selvalor.security.docrypt.providers.apachexml.ProviderFactory"); 
    }

}
