package pl.selvalor.security.docrypt;

/**
 * Interfejs certyfikatu cyfrowego
 */
public interface IX509Cert extends ICert {

    /**
     * Zwraca wystawce certyfikatu
     */
    public ICert getIssuer() throws DocryptException;

    /**
     * Zwraca opis wystawcy certyfikatu
     */
    public String getIssuerDesc() throws DocryptException;    
            
    /**
     * Zwraca listę OID z policy certyfikatu
     */    
    public String getPolicy() throws DocryptException;        

    /**
     * Zwraca opis pola key usage, z zasad użycia certyfikatu
     */
    public String getKeyUsageDesc() throws DocryptException;
    
}
