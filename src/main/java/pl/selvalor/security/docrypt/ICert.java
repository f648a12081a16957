package pl.selvalor.security.docrypt;

import java.util.Date;

/**
 * Interfejs certyfikatu
 */
public interface ICert {

    /**
     * Zwraca nazwe wlasciciela certyfikatu
     */
    public String getOwnerName() throws DocryptException;

    /**
     * Zwraca pelna nazwe (DN) wlasciciela certyfikatu
     */
    public String getOwnerDetails() throws DocryptException;

    /**
     * Zwraca wartosc podanego pola nazwy wlasciciela, np. CN
     */
    public String getOwnerField(String fieldname) throws DocryptException;

    public Date getNotBefore() throws DocryptException;

    public Date getNotAfter() throws DocryptException;

    /**
     * Zwraca odcisk SHA1 certyfikatu
     */
    public String getFingerprintDesc() throws DocryptException;

    /**
     * Zwraca wlasciwosci certyfikatu w postaci "nazwa=wartosc"
     */
    public String[] getExtendedProperties() throws DocryptException;
}
