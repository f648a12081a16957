package pl.selvalor.security.docrypt;

/**
 * Weryfikator, ktoremu mozna przekazac liste CRL i odczytac uzyta liste
 */
public interface IDocumentVerifierWithCRL {

    /**
     * @param crlencoded - lista CRL w postaci "data;base64"
     */
    public void setCRL(String crlencoded) throws DocryptException;

    public String getCRL() throws DocryptException;
}
