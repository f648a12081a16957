package pl.selvalor.security.docrypt.providers.certproviders;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * Interface that should be implemented by providers of certificates
 *
 */
public interface ICertProvider {

	/**
	 * This method should return all trusted certificates
	 * 
	 * @return collection of trusted certificates to certificate chain verification.
	 */
	public Collection<? extends Certificate> getTrustedCerts();

	/**
	 * This methods serves to provide different methods of selecting certificates from certificate store
	 * using corresponding selector.
	 * 
	 * @param selector Selector responsible for selecting certificates (by different criteria: thumbnail, keyUsage, 
	 * issuer, etc...
	 * @return collection of certificates given using selector
	 */
	public Collection<? extends Certificate> getCertificates(CertSelector selector);

	/**
	 * Setter - selects only certificates, which are valid in date onlyInDate (decreases collection of returned certificates)
	 * 
	 * @param onlyInDate certificates, which are valid in that date.
	 */
	public void setOnlyInDate(Date onlyInDate);

	/**
	 * enables mode, where trusted certificates are selected only if their subjectKeyId matches subjectKeyId of trusted certificate
	 */
	public void setMatchSubjectKeyId(boolean subjectKeyId);

	/**
	 * Getter.
	 * 
	 * @return current mode of mathing trusted certificates
	 */
	public boolean isMatchSubjectKeyId();

	/**
	  * map of trusted certificates keyed by subjectKeyId
	  * 
	  * @return map keyed by "subjectKeyId"
	  */
	public HashMap<String, String> getTcMap();

}
