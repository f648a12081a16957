/*
 * Package-specific exception that adds nothing to PKIException: each constructor forwards
 * unchanged to the matching parent constructor, so codes, parameters and message resolution behave
 * identically.
 */
package pl.pelritec.procertum.tst2;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniTSTException extends PKIException {

    public UniTSTException(PKIException e) {
		super(e);
	}
    
	public UniTSTException(Exception e) {
        super(e);
    }

    public UniTSTException(Exception e, PKIErrorCode code, String... params) {
        super(e, code, params);
    }
    
    public UniTSTException(PKIErrorCode code, String... params) {
        super(code, params);
    }

}
