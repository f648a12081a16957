/*
 * Entry point of the library. The constructor asks the ProviderManager instance for an
 * IDocryptSession matching the given profile, and every method forwards to that object unchanged.
 * Which loader, signer, verifier, time stamper and encrypter a caller gets therefore depends on
 * the profile passed in and on what ProviderManager returns for it. The example program passes a
 * DocryptProfileF, and CardTest passes a DocryptProfileQ.
 */
package pl.selvalor.security.docrypt;

import java.io.InputStream;

import org.w3c.dom.Document;

import pl.selvalor.security.docrypt.providers.DocryptProfile;
import pl.selvalor.security.docrypt.providers.IDocryptSession;
import pl.selvalor.security.docrypt.providers.ProviderManager;

/**
 * Sesja docrypt: przekazuje wywolania do implementacji wybranej przez ProviderManager
 * dla podanego profilu
 */
public class DocryptSession implements IDocryptSession {

    /**
     * Assigned once in the constructor and never replaced, so all calls on this session reach the
     * same delegate.
     */
    private IDocryptSession session;

    public DocryptSession(DocryptProfile profile) {
        session = ProviderManager.getInstance().getDocryptSession(profile);
    }

    /**
     * The loadSignedDocument overloads differ only in how the input arrives: an XML string, a DOM
     * Document, an XML stream, or signature content paired with a string, a stream or a file name.
     */
    public ISignedDocument loadSignedDocument(String xml) throws DocryptException {
        return session.loadSignedDocument(xml);
    }

    public ISignedDocument loadSignedDocument(Document doc) throws DocryptException {
        return session.loadSignedDocument(doc);
    }

    public ISignedDocument loadSignedDocument(String sig, String sigmat) throws DocryptException {
        return session.loadSignedDocument(sig, sigmat);
    }

    public ISignedDocument loadSignedDocument(String signaturecontent, InputStream signeddocstream) throws DocryptException {
        return session.loadSignedDocument(signaturecontent, signeddocstream);
    }

    public ISignedDocument loadSignedDocumentFromFile(String signaturecontent, String filename) throws DocryptException {
        return session.loadSignedDocumentFromFile(signaturecontent, filename);
    }

    public ISignedDocument loadSignedDocument(InputStream inXmlStream) throws DocryptException {
        return session.loadSignedDocument(inXmlStream);
    }

    /**
     * CardTest calls load on this loader before getPrivateKeyCert, which is the order the callers
     * here follow.
     */
    public ICertLoader getPrivateKeyCertLoader() throws DocryptException {
        return session.getPrivateKeyCertLoader();
    }

    public ISigner getSigner() throws DocryptException {
        return session.getSigner();
    }

    public IDocumentVerifier getVerifier() throws DocryptException {
        return session.getVerifier();
    }

    public ITimeStamper getTimestamper() throws DocryptException {
        return session.getTimestamper();
    }

    public IEncrypter getEncrypter() throws DocryptException {
        return session.getEncrypter();
    }
}
