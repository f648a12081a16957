package pl.selvalor.security.docrypt;

import java.util.Date;

/**
 * Weryfikacja podpisanych dokumentow
 */
public interface IDocumentVerifier {

    public VerifyResult verify(ISignedDocument signeddoc) throws DocryptException;

    /**
     * @param index - numer podpisu w dokumencie, od 0
     */
    public VerifyResult verify(ISignedDocument signeddoc, int index) throws DocryptException;

    /**
     * @param dateOfCheck - data, na ktora sprawdzany jest certyfikat
     */
    public VerifyResult verify(ISignedDocument signeddoc, Date dateOfCheck) throws DocryptException;

    public VerifyResult verify(ISignedDocument signeddoc, Date dateOfCheck, int index) throws DocryptException;

    public int getSignaturesCount(ISignedDocument signeddoc) throws DocryptException;

    public ICert getSignerCert(ISignedDocument signeddoc) throws DocryptException;

    public ICert getSignerCert(ISignedDocument signeddoc, int index) throws DocryptException;
}
