package pl.selvalor.security.docrypt.providers.certvalidators;

import java.security.cert.CRL;

import pl.selvalor.security.docrypt.DocryptException;

/**
 * Lets the CRL used in a check be saved as a string and restored later, so a later check can reuse
 * it.
 */
interface ICertVerifierWithCRL {


	/**
	 * Sets the CRL used for verification
	 */
	void setCRL(CRL crl);

	/**
	 * Sets the CRL used for verification from its encoded form
	 */
	void setCRL(String crlencoded) throws DocryptException;

	/**
	 * Returns the CRL used for verification in encoded form
	 */
	String getCRL() throws DocryptException;

}
