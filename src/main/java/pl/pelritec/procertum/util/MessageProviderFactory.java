/*
 * Lazily creates one MessageProviderImpl on the first getInstance call and hands that same
 * instance to every later caller, such as PKIException.getMessage.
 */
package pl.pelritec.procertum.util;

/**
 * Fabryka dostarczajaca implementacji MessageProvidera.
 */
public class MessageProviderFactory {
    
    private static MessageProvider messageProvider;
    
    /**
     * @return - instancja MessageProvider
     */
    public static MessageProvider getInstance() {
        if (null == messageProvider) {
            messageProvider = new MessageProviderImpl();
        }
        return messageProvider;
    }

}
