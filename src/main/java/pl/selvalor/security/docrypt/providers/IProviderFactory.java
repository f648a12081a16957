package pl.selvalor.security.docrypt.providers;

/**
 * Interfejs fabryki implementacji sesji docrypt
 */
public interface IProviderFactory {

    /**
     * Stopien dopasowania implementacji do profilu:
     * 0 - nie mozliwy, wieksza wartosc - lepsze dopasowanie
     */
    public int getApplicability(DocryptProfile profile);

    /**
     * Tworzy instancje nowej implementacji
     */
    public Object getInstance(DocryptProfile profile);

}
