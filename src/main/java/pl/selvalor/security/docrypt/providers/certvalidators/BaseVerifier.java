/*
 * Wraps a single object, a certificate or a CRL, in a "Collection" CertStore from the BC provider,
 * so subclasses can add it to PKIX builder parameters as an extra store. Throws
 * NoSuchProviderException when BC is not registered.
 */
package pl.selvalor.security.docrypt.providers.certvalidators;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;

public class BaseVerifier {

	protected CertStore createOneCertStore(Object cert)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchProviderException {
		ArrayList<Object> oneCertArray = new ArrayList<Object>();
		oneCertArray.add(cert);
		CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters(oneCertArray);
		return CertStore.getInstance("Collection", ccsp, "BC");
	}
}
