/*
 * Wraps ICertProvider or ICRLProvider objects in a standard CertStore so they can be used where
 * Java's certificate APIs expect one. Each adapt overload builds an InnerCertStore whose service
 * object sends certificate queries to the cert provider and CRL queries to the CRL provider.
 * Whichever kind of provider it was not given yields an empty set. The two-argument form also
 * holds one extra CRL that is offered before any CRL provider is asked. Construction exceptions
 * are rewrapped as DocryptException.
 */
package pl.selvalor.security.docrypt.providers.certproviders;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.HashSet;

import org.bouncycastle.x509.X509CRLStoreSelector;

import pl.selvalor.security.docrypt.DocryptException;

/**
 * Adapter that adds possibility to use java's CertStore interface instead of
 * ICertProvider and ICRLProvider interfaces.
 * 
 * 
 */
public class CertStoreAdapter {

	/**
	 * The constructor used decides which fields are set; the others stay null, and null fields
	 * lead to empty results below.
	 */
	private class InnerCertStoreSpi extends CertStoreSpi {
		private ICertProvider certprovider;
		private ICRLProvider crlprovider;
		private CRL additionalCrl;

		public InnerCertStoreSpi(ICertProvider certprovider) throws InvalidAlgorithmParameterException {
			// The store takes no initialization parameters, so null is handed to the superclass.
			super(null);
			this.certprovider = certprovider;
		}

		public InnerCertStoreSpi(ICertProvider certprovider, CRL additionalCrl) throws InvalidAlgorithmParameterException {
			super(null);
			this.certprovider = certprovider;
			this.additionalCrl = additionalCrl;
		}

		public InnerCertStoreSpi(ICRLProvider crlprovider) throws InvalidAlgorithmParameterException {
			super(null);
			this.crlprovider = crlprovider;
		}

		@Override
		public Collection<? extends java.security.cert.Certificate> engineGetCertificates(CertSelector selector) throws CertStoreException {
			if (this.certprovider != null) {
				return certprovider.getCertificates(selector);
			} else {
				return new HashSet<Certificate>();
			}
		}

		@Override
		public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) throws CertStoreException {
			// additional CRL is matched regardless of date
			if (additionalCrl != null) {
				// The selector is cloned so that clearing its date leaves the caller's selector
				// untouched. The cast makes this path require a BouncyCastle X509CRLStoreSelector;
				// any other selector type throws ClassCastException here.
				X509CRLStoreSelector selector2 = (X509CRLStoreSelector) selector.clone();
				selector2.setDateAndTime(null);
				// A match returns only the additional CRL, and the CRL provider is never asked.
				// With no match, the lookup below runs with the original, date-constrained
				// selector.
				if (selector2.match(additionalCrl)) {
					HashSet<CRL> result = new HashSet<CRL>();
					result.add(additionalCrl);
					return result;
				}
			}

			if (crlprovider != null) {
				try {
					return crlprovider.getCRLs(selector);
				} catch (DocryptException e) {
					// Provider failures are rewrapped because engine methods may only throw
					// CertStoreException.
					throw new CertStoreException(e);
				}
			} else {
				return new HashSet<CRL>();
			}
		}

	}

	private class InnerCertStore extends CertStore {

		protected InnerCertStore(ICertProvider certprovider) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
			// The BouncyCastle provider is looked up by its registered name "BC", and the type
			// string is what this store reports from getType.
			super(new InnerCertStoreSpi(certprovider), Security.getProvider("BC"), "CertProviderAdapter", null);
		}

		protected InnerCertStore(ICertProvider certprovider, CRL additionalCrl) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
			super(new InnerCertStoreSpi(certprovider, additionalCrl), Security.getProvider("BC"), "CertProviderAdapter", null);
		}

		protected InnerCertStore(ICRLProvider certprovider) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
			super(new InnerCertStoreSpi(certprovider), Security.getProvider("BC"), "CertProviderAdapter", null);
		}

	}

	public CertStore adapt(ICertProvider certprovider) throws DocryptException {
		try {
			return new InnerCertStore(certprovider);
		} catch (InvalidAlgorithmParameterException e) {
			throw new DocryptException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new DocryptException(e);
		}
	}

	public CertStore adapt(ICertProvider certprovider, CRL additionalCrl) throws DocryptException {
		try {
			return new InnerCertStore(certprovider, additionalCrl);
		} catch (InvalidAlgorithmParameterException e) {
			throw new DocryptException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new DocryptException(e);
		}
	}

	public CertStore adapt(ICRLProvider crlprovider) throws DocryptException {
		try {
			return new InnerCertStore(crlprovider);
		} catch (InvalidAlgorithmParameterException e) {
			throw new DocryptException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new DocryptException(e);
		}
	}

}
