import java.io.FileInputStream;

import pl.selvalor.security.docrypt.DocryptProfileF;
import pl.selvalor.security.docrypt.DocryptSession;
import pl.selvalor.security.docrypt.IPrivateKeyCert;
import pl.selvalor.security.docrypt.ISignedDocument;

/**
 * Podpisuje example/dokument.xml (podpis otoczony) kluczem z example/przyklad.jks
 * i wypisuje liczbe podpisow w wyniku.
 */
public class SignAndVerify {

    public static void main(String[] args) throws Exception {
        Class.forName("pl.selvalor.security.docrypt.providers.apachexml.ProviderFactory");

        DocryptProfileF profile = new DocryptProfileF();
        profile.setPrivateCertsFile("example/przyklad.jks");
        DocryptSession session = new DocryptSession(profile);

        session.getPrivateKeyCertLoader().load("przyklad");
        IPrivateKeyCert key = session.getPrivateKeyCertLoader().getPrivateKeyCert("", "przyklad");

        ISignedDocument signed = session.getSigner().sign(new FileInputStream("example/dokument.xml"), key, false);
        System.out.println("Liczba podpisow: " + session.getVerifier().getSignaturesCount(signed));
    }
}
