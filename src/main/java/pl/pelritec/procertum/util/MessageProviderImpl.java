/*
 * Looks up message texts by key in the Messages resource bundle and substitutes %n parameters into
 * them. A missing bundle or key produces a caller-supplied default rather than an exception.
 */
package pl.pelritec.procertum.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Implementacja MessageProvider.
 */
class MessageProviderImpl implements MessageProvider {

    private static final String LOCALE_BASENAME = "pl.pelritec.procertum.resources.Messages";
    private static final String LOCALE_BASENAME_PATH = "pl/pelritec/procertum/resources/Messages";

    /**
     * With no explicit default, the key itself is returned when the bundle or the key is missing.
     */
    public String getMessage(String pId) {
        return getMessage(pId, pId);
    }

    public String getMessage(String pId, String pDefault) {
        try {
            ResourceBundle messageSet = ResourceBundle.getBundle(LOCALE_BASENAME_PATH);
            if (messageSet == null) {
                return pDefault;
            }            
            return messageSet.getString(pId);
        } catch (MissingResourceException e) {
            return pDefault;
        }
    }

    public String getMessage(String pId, String[] pParameters) {
        return getMessage(pId, pId, pParameters);
    }

    /**
     * Parameters are substituted after the lookup, so they also apply when the default text was
     * returned.
     */
    public String getMessage(String pId, String pDefault, String[] pParameters) {
        String message = getMessage(pId, pDefault);
        message = StringUtils.replaceParams(message, pParameters);
        return message;
    }

}
