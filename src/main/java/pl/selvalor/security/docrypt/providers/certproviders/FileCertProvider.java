package pl.selvalor.security.docrypt.providers.certproviders;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import pl.selvalor.security.docrypt.providers.certloaders.Cert;
import pl.selvalor.security.docrypt.providers.util.LogUtil;

/**
 * Provider of certificates from file.
 *
 */
public class FileCertProvider implements ICertProvider {

	private KeyStore keystore = KeyStore.getInstance("JKS");
	private Date onlyInDate;
	public HashMap<String, String> tcMap;
	public boolean matchSubjectKeyId;

	/**
	 * Constructor.
	 * @param input File representing keystore
	 * @param passwd Password to keystore
	 * @throws java.security.KeyStoreException In case of a failure
	 * @throws java.security.NoSuchAlgorithmException In case of a failure
	 * @throws java.security.cert.CertificateException In case of a failure
	 * @throws IOException In case of a failure
	 */
	public FileCertProvider(InputStream input, String passwd) throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException {
		keystore.load(input, passwd.toCharArray());
		tcMap = new HashMap<String, String>();
		matchSubjectKeyId = false;
	}

	@Override
	public void setMatchSubjectKeyId(boolean matchSubjectKeyId) {
		this.matchSubjectKeyId = matchSubjectKeyId;

	}

	@Override
	public boolean isMatchSubjectKeyId() {
		return matchSubjectKeyId;
	}

	@Override
	public HashMap<String, String> getTcMap() {
		return tcMap;
	}

	@Override
	public Collection<? extends Certificate> getTrustedCerts() {
		return (getCertificates(new CertSelector() {

			@Override
			public boolean match(Certificate cert) {
				return true;
			}

			@Override
			public Object clone() {
				return null;
			}
		}));
	}

	@Override
	public Collection<? extends Certificate> getCertificates(CertSelector selector) {
		try {
			Enumeration<String> aliases = keystore.aliases();
			ArrayList<Certificate> result = new ArrayList<Certificate>();
			// all keystore's aliases iterated
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// if is certificateEntry, and match==true
				if (keystore.isCertificateEntry(alias) && selector.match(keystore.getCertificate(alias))) {
					X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
					// certificate valid on the date, if there is one
					boolean validInDate = onlyInDate == null || (!onlyInDate.before(cert.getNotBefore()) && !onlyInDate.after(cert.getNotAfter()));
					// if certificate valid and subjectKeyId is not matched
					if (!matchSubjectKeyId && validInDate) {
						result.add(cert);
						continue;
					}
					// if subjectKeyId is on a trusted list (in case of trusted certificates), and the certificate valid
					else if (matchSubjectKeyId && tcMap.get((new Cert(cert)).getSubjectKeyId()) != null && validInDate) {
						result.add(cert);
						LogUtil.log("getCertificates: " + cert.getSubjectDN().toString() + "; " + cert.getNotBefore().toString() + " - "
								+ cert.getNotAfter().toString());
					}
				}
			}
			LogUtil.log("End getCertificates");
			return result;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Date getOnlyInDate() {
		return onlyInDate;
	}

	@Override
	public void setOnlyInDate(Date onlyInDate) {
		this.onlyInDate = onlyInDate;
	}
}
