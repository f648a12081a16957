package pl.selvalor.security.docrypt;

/**
 * Podpisany dokument
 */
public interface ISignedDocument {

    /**
     * Zwraca tresc xml podpisu
     */
    public String getXMLString();

    public String getXMLStringEx();

    /**
     * Zwraca tresc xml podpisanego dokumentu
     */
    public String getEmbededXMLString();

    public String getXMLStringCanon();
}
