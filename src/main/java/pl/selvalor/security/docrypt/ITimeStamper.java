package pl.selvalor.security.docrypt;

import java.util.Date;

/**
 * getTimestampType returns one of the five constants below, 0 to 4. It judges only the certificate
 * data and unsigned attributes, so a result such as TRUSTED_TSP does not prove the signature
 * itself is valid. Check that separately with IDocumentVerifier.verifySignedDoc. NONE (4) means
 * the document carries no timestamp.
 */
public interface ITimeStamper {

    /** we have valid TSP stamp validated with out trusted entities */ public static final int TRUSTED_TSP = 0;
    /** we have time stamp from TSP with untrusted signer cert */ public static final int TSP = 1;    
    /** we have only clock synchronized and signed timestamp */ public static final int SYNC_CLOCK = 2;
    /** we have time from reliable external source */ public static final int EXTERNAL_TIME = 3;
    /** we don't have timestamp */ public static final int NONE = 4;

    /**
     * uzywa domyslnego certyfikatu klienta bez haslem - w miare potrzeby
     * prosi o wpisanie hasla .. tylko dla implementacji GUI
     * @param signedDocument
     * @throws pl.selvalor.security.docrypt.DocryptException
     */
    public void timestamp(ISignedDocument signedDocument) throws DocryptException;

    /**    
     * @param signedDocument - podpisany dokument
     * @param privateKey - klucz prywatny i certyfikat - tylko dla trybu
     *   z wykorzystaniem certyfikatu klienta do podpisu
     */
    public void timestamp(ISignedDocument signedDocument, IPrivateKeyCert privateKey) throws DocryptException;

    /**    
     * @param signedDocument - podpisany dokument
     * @param privateKey - klucz prywatny i certyfikat - tylko dla trybu
     *   z wykorzystaniem certyfikatu klienta do podpisu
     * @param provider - nazwa providera
     */
    public void timestamp(ISignedDocument signedDocument, IPrivateKeyCert privateKey, String provider) throws DocryptException;

    /**
     * pobiera date sygnowanej pieczatki czasowej
     *
     * @param signedDocument - podpisany i z dodanym timestampem dokument
     * @return date
     * @throws DocryptException
     */
    public Date getTimestampDate(ISignedDocument signedDocument) throws DocryptException;

    /**
     * Zwraca typ pieczatki czasowej, typ jest okreslany tylko na podstawie informacji
     * x509 i usuggned_data, dlatego dobrze czy poprawności samej signatury nalezy jeszcze
     * skorzystać z metody {@link pl.selvalor.security.docrypt.IDocumentVerifier#verifySignedDoc}
     * 
     *  @param doc - podpisany i ze stemplem czasowym dokument
     *
     */
    public int getTimestampType(ISignedDocument doc) throws DocryptException;

}
