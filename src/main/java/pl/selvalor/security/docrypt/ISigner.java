/*
 * Declares signing of XML supplied as a string, a stream or a SAX InputSource with an
 * IPrivateKeyCert, each returning an ISignedDocument. The overloads add a signing date, given as a
 * Date or as formatted text, a choice between detached and enveloped signatures, given as a
 * boolean or as "T"/"N", and whether the document goes inside the signature. The example program
 * signs a stream with only the detached flag, and CardTest signs a string with a Date.
 */
package pl.selvalor.security.docrypt;

import java.io.InputStream;
import java.util.Date;

import org.xml.sax.InputSource;

/**
 * Podpisywanie dokumentow xml
 */
public interface ISigner {

    /**
     * With three arguments the string is XML text, while the two-argument String overload treats
     * its string as a file name to sign detached.
     */
    public ISignedDocument sign(String xmlstring, IPrivateKeyCert cert, boolean detached) throws DocryptException;

    public ISignedDocument sign(InputStream xmlstream, IPrivateKeyCert cert, boolean detached) throws DocryptException;

    /**
     * @param dateOfSign - data w formacie yyyy-MM-dd'T'HH:mm
     * @param detached - "T" lub "N"
     */
    public ISignedDocument sign(String xmlstring, IPrivateKeyCert cert, String dateOfSign, String detached) throws DocryptException;

    public ISignedDocument sign(String xmlstring, IPrivateKeyCert cert, String dateOfSign, String detached, String putDocumentInsideSignature) throws DocryptException;

    /**
     * CardTest passes a fixed signing date here together with detached=false.
     */
    public ISignedDocument sign(String xmlstring, IPrivateKeyCert cert, Date dateOfSign, boolean detached) throws DocryptException;

    public ISignedDocument sign(String xmlstring, IPrivateKeyCert cert, Date dateOfSign, boolean detached, boolean putDocumentInsideSignature) throws DocryptException;

    public ISignedDocument sign(InputStream xmlstream, IPrivateKeyCert cert, Date dateOfSign, boolean detached) throws DocryptException;

    public ISignedDocument sign(InputStream xmlstream, IPrivateKeyCert cert, Date dateOfSign, boolean detached, boolean putDocumentInsideSignature) throws DocryptException;

    /**
     * The InputSource overloads take the same date and flags as the string and stream ones.
     */
    public ISignedDocument sign(InputSource xmlInput, IPrivateKeyCert cert, Date dateOfSign, boolean detached) throws DocryptException;

    public ISignedDocument sign(InputSource xmlInput, IPrivateKeyCert cert, Date dateOfSign, boolean detached, boolean putDocumentInsideSignature) throws DocryptException;

    /**
     * Podpis zewnetrzny (detached) danych ze strumienia
     */
    public ISignedDocument sign(InputStream input, IPrivateKeyCert cert) throws DocryptException;

    /**
     * Podpis zewnetrzny (detached) pliku
     */
    public ISignedDocument sign(String filename, IPrivateKeyCert cert) throws DocryptException;
}
