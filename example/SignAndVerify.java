/*
 * Signs an XML file with a key from a JKS keystore, then checks the result. It builds a
 * DocryptProfileF that points at the keystore file, opens a session for it, loads the "signers"
 * store and takes the "signer" key. It then makes an enveloped signature of example/dokument.xml
 * and prints the signature count and the verification state with its details.
 */
import java.io.FileInputStream;

import pl.selvalor.security.docrypt.DocryptProfileF;
import pl.selvalor.security.docrypt.DocryptSession;
import pl.selvalor.security.docrypt.IPrivateKeyCert;
import pl.selvalor.security.docrypt.ISignedDocument;
import pl.selvalor.security.docrypt.VerifyResult;

/**
 * Podpisuje example/dokument.xml (podpis otoczony) kluczem "signer" testowego PKI,
 * wypisuje liczbe podpisow w wyniku i stan jego weryfikacji.
 */
public class SignAndVerify {

    public static void main(String[] args) throws Exception {
        // Loading the class by name runs its static initialisation, and this happens before the
        // session asks ProviderManager for an implementation.
        Class.forName("pl.selvalor.security.docrypt.providers.apachexml.ProviderFactory");

        DocryptProfileF profile = new DocryptProfileF();
        profile.setPrivateCertsFile("src/test/resources/pki/signers.jks");
        DocryptSession session = new DocryptSession(profile);

        session.getPrivateKeyCertLoader().load("signers");
        IPrivateKeyCert key = session.getPrivateKeyCertLoader().getPrivateKeyCert("signer", "signers");

        // Passing false for detached keeps the signed document inside the signature.
        ISignedDocument signed = session.getSigner().sign(new FileInputStream("example/dokument.xml"), key, false);
        System.out.println("Liczba podpisow: " + session.getVerifier().getSignaturesCount(signed));

        VerifyResult result = session.getVerifier().verify(signed);
        System.out.println("Stan weryfikacji: " + result.getState() + ", szczegoly: " + result.getDetails());
    }
}
