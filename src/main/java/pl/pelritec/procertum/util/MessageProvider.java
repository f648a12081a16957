package pl.pelritec.procertum.util;

/**
 * Dostarcza komunikaty o podanym identyfikatorze.
 */
public interface MessageProvider {

    public String getMessage(String pId);

    public String getMessage(String pId, String pDefault);

    /**
     * Parametry zastepuja %0, %1 ... w tresci komunikatu
     */
    public String getMessage(String pId, String[] pParameters);

    public String getMessage(String pId, String pDefault, String[] pParameters);

}
