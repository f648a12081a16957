package pl.selvalor.security.docrypt.providers.certvalidators;

import java.security.cert.X509Certificate;
import java.util.Date;

import pl.selvalor.security.docrypt.DocryptException;

/**
 * Reports validity as an int status code. Only 0 means valid; rejection reasons are codes, not
 * exceptions.
 */
public interface ICertVerifier {
	
	/**
	 * Verify if cert is valid on given date
	 * @param cert - cert to verify
	 * @param date - date of the verification
	 * @return verification status code (0 means valid)
	 * @throws DocryptException when the verification cannot be performed
	 */
	int certValid(X509Certificate cert, Date date) throws DocryptException;
        
}
