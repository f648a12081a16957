/*
 * Checked exception that carries an optional PKIErrorCode plus string parameters. Its message is
 * not fixed at construction: getMessage resolves it through the shared MessageProvider. Subclasses
 * pass their cause, code and parameters up through these constructors.
 */
package pl.pelritec.procertum.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.MessageProvider;
import pl.pelritec.procertum.util.MessageProviderFactory;

public class PKIException extends Exception {

    private static final Logger log = LoggerFactory.getLogger(PKIException.class);
	
    protected PKIErrorCode errorCode;
    protected String[] errorCodeParams;
    
    public PKIException(Throwable e){
    	super(e);
    }
    
    /**
     * Wrapping another PKIException copies its code and parameters, so the wrapper resolves to the
     * same localized message as the one it wraps.
     */
    public PKIException(PKIException e){
    	super(e);
    	errorCode = e.getErrorCode();
    	errorCodeParams = e.getErrorCodeParams();
    }

    public PKIException(Throwable e, PKIErrorCode code, String... params) {
        super(e);
        this.errorCode = code;
        this.errorCodeParams = params;
    }
    
    public PKIException(PKIErrorCode code, String... params) {
        this.errorCode = code;
        this.errorCodeParams = params;
    }

    public String getErrorCodeName() {
        return errorCode.name();
    }
    
    public PKIErrorCode getErrorCode(){
    	return errorCode;
    }

    public String[] getErrorCodeParams() {
        return errorCodeParams;
    }

    @Override
    public String getMessage() {
        // A null or EXTERNAL_EXCEPTION code falls back to Throwable's message, which for the
        // cause-only constructor is the cause's toString. Any other code is looked up by name with
        // the parameters substituted, or returned as the bare name if no provider can be obtained.
        if (null == errorCode || errorCode.equals( PKIErrorCode.EXTERNAL_EXCEPTION)) {
            return super.getMessage();
        } else {
            MessageProvider mp = null;
            try {
                mp = MessageProviderFactory.getInstance();
            } catch (Throwable e) {
                log.error("Błąd podczas pobierania instancji MessageProvider", e);
            }
            if (mp != null ) {
                return mp.getMessage(errorCode.name(), errorCodeParams);
            } else {
                return errorCode.name();
            }
        }
        
    }
    
    
}
