package pl.selvalor.security.docrypt.providers;

import java.io.InputStream;

import org.w3c.dom.Document;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.ICertLoader;
import pl.selvalor.security.docrypt.IDocumentVerifier;
import pl.selvalor.security.docrypt.IEncrypter;
import pl.selvalor.security.docrypt.ISignedDocument;
import pl.selvalor.security.docrypt.ISigner;
import pl.selvalor.security.docrypt.ITimeStamper;

/**
 * Interfejs (FACADE) bibliteki docrypt
 * 
 */
public interface IDocryptSession {

    /**
     * Ladowanie podpisanego dokumentu z tekstu xml
     *
     * @param xml - tresc dokumentu xml
     */
    public ISignedDocument loadSignedDocument(String xml) throws DocryptException;

    /**
     * This overload takes an already parsed DOM Document instead of XML text.
     */
    public ISignedDocument loadSignedDocument(Document doc) throws DocryptException;

    /**
     * Ladowanie podpisanego dokumentu z tekstu xml
     *
     * @param sig - tresc xml podpisu
     * @param sigmat - tresc xml podpisanego dokumentu
     */
    public ISignedDocument loadSignedDocument(String sig, String sigmat) throws DocryptException;

    /**
     * Ladowanie podpisanego dokumentu
     *
     * @param signaturecontent - tresc xml podpisu
     * @param signeddocstream - strumien z podpisanym dokumentem
     * @return wczytana facade podpisanego dokumentu
     */
    public ISignedDocument loadSignedDocument(String signaturecontent, InputStream signeddocstream) throws DocryptException;

    /**
     * Ladowanie podpisanego dokumentu z pliku
     *
     * @param signaturecontent - tresc xml podpisu
     * @param filename - nazwa pliku z podpisanym dokumentem
     * @return wczytana facade podpisanego dokumentu
     * @throws pl.selvalor.security.docrypt.DocryptException
     */
    public ISignedDocument loadSignedDocumentFromFile(String signaturecontent, String filename) throws DocryptException;

    /**
     * This overload has no separate signature and reads the signed document straight from the stream.
     * The tests load their resources this way.
     */
    public ISignedDocument loadSignedDocument(InputStream inXmlStream) throws DocryptException;
    
    /**
     * Ladowanie certyfikatu prywatnego
     */
    public ICertLoader getPrivateKeyCertLoader() throws DocryptException;

    /**
     * Each accessor declares DocryptException, so callers must handle an implementation that
     * cannot supply that part.
     */
    public ISigner getSigner() throws DocryptException;

    public IDocumentVerifier getVerifier() throws DocryptException;

    /**
     * The timestamper returned here accepts documents loaded by this session's loadSignedDocument
     * methods.
     */
    public ITimeStamper getTimestamper() throws DocryptException;

    /**
     * Niektore implementacje moga blokowac mozliwosc szyfrowania.
     */
    public IEncrypter getEncrypter() throws DocryptException;



}
