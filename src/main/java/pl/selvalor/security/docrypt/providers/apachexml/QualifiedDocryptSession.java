/*
 * Builds the services for qualified electronic signatures: signed content from strings, DOMs,
 * streams or files becomes a SignedDocument, and factory methods create a signer, a verifier and a
 * time-stamper. The constructor registers the Bouncy Castle provider and initializes Apache XML
 * Security before any of these are used. The profile passed to the second constructor supplies the
 * proxy settings, which are copied into JVM-wide system properties. It also supplies the internet
 * flag read by getVerifier and the time-stamp settings read by getTimestamper. The smart-card
 * certificate loader is created once and then reused.
 */
package pl.selvalor.security.docrypt.providers.apachexml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.xml.security.Init;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.DocryptProfileQ;
import pl.selvalor.security.docrypt.ICertLoader;
import pl.selvalor.security.docrypt.IDocumentVerifier;
import pl.selvalor.security.docrypt.IEncrypter;
import pl.selvalor.security.docrypt.ISignedDocument;
import pl.selvalor.security.docrypt.ISigner;
import pl.selvalor.security.docrypt.ITimeStamper;
import pl.selvalor.security.docrypt.providers.DocryptProfile;
import pl.selvalor.security.docrypt.providers.IDocryptSession;
import pl.selvalor.security.docrypt.providers.certloaders.ICertFilter;
import pl.selvalor.security.docrypt.providers.certloaders.PKCS11CertLoader;
import pl.selvalor.security.docrypt.providers.certproviders.CRLFetcher;
import pl.selvalor.security.docrypt.providers.certproviders.FileCertProvider;
import pl.selvalor.security.docrypt.providers.certproviders.ICRLProvider;
import pl.selvalor.security.docrypt.providers.certproviders.NetCRLProvider;
import pl.selvalor.security.docrypt.providers.certvalidators.OneCRLCertVerifier;
import pl.selvalor.security.docrypt.providers.time.TimeStamper;
import pl.selvalor.security.docrypt.providers.time.TimestampHttpConnection;
import pl.selvalor.security.docrypt.providers.util.LogUtil;

public class QualifiedDocryptSession implements IDocryptSession {
	
	/**
	 * Stays null until the first getPrivateKeyCertLoader call, then holds the same loader for the
	 * life of the session.
	 */
	private ICertLoader certloader = null;
	/**
	 * Null when the no-argument constructor is used, so getVerifier and getTimestamper need a
	 * session built from a profile.
	 */
	private DocryptProfileQ profile;

	public QualifiedDocryptSession() {
		// inicjalizacje
		Security.addProvider(new BouncyCastleProvider());
		// Security.addProvider returns -1 and adds nothing when the provider is already installed,
		// so creating many sessions registers Bouncy Castle only once. Init.init sets up the XML
		// Security algorithms and canonicalizers that SignedDocument relies on.
		Init.init();
	}

	public QualifiedDocryptSession(DocryptProfile profile) {
		this();
		// A profile that is not a DocryptProfileQ fails here with a ClassCastException.
		this.profile = (DocryptProfileQ) profile;
		// Runs after the field is assigned because setProxy reads this.profile, not its argument.
		setProxy(profile);
	}

	public ISignedDocument loadSignedDocument(String signedcontent)
			throws DocryptException {
		// NoSignatureException is a subclass of DocryptException, so it must be caught first;
		// content without a ds:Signature yields null, and every other parse failure is logged and
		// rethrown.
		try {
			return new SignedDocument(signedcontent);
		} catch (SignedDocument.NoSignatureException e) {
			return null;
		} catch (DocryptException e) {
			LogUtil.log("loadSignedDocument Exception " + e.toString());
			throw e;
		}
	}

	/**
	 * This returns null if the signature lacks a ds:Signature element; the signed material
	 * needs none.
	 */
	public ISignedDocument loadSignedDocument(String sig, String sigmat)
			throws DocryptException {

		try {
			return new SignedDocument(sig, sigmat);
		} catch (SignedDocument.NoSignatureException e) {
			return null;
		}
	}

	public ICertLoader getPrivateKeyCertLoader() throws DocryptException {

		// 6.krajowa izba
		if (certloader == null) {
			LogUtil.log("getPrivateKeyCertLoader");
			// A certificate passes only when its issuer DN string exactly equals one of the six
			// names below. Because getName() text is compared, the same issuer with a different
			// attribute order or spacing is rejected, which is why one issuer appears twice, in
			// two attribute orders.
			certloader = new PKCS11CertLoader(new ICertFilter() {

				public boolean check(X509Certificate jcert) {
					String issuername = jcert.getIssuerDN().getName();
					boolean result = (issuername
							.equals(
									"CN=Kwalifikowany OZK22, O=Krajowa Izba Rozliczeniowa S.A., C=PL" ) ||
									issuername
							.equals(
									"SERIALNUMBER=Nr wpisu: 3, CN=Sigillum PCCE - kwalifikowany CA1, O=Sigillum Polskie Centrum Certyfikacji Elektronicznej, C=PL" ) ||
									issuername
							.equals(
									"SERIALNUMBER=Nr wpisu: 6, CN=COPE SZAFIR - Kwalifikowany, O=Krajowa Izba Rozliczeniowa S.A., C=PL" )
									|| issuername
							.equals(
									"SERIALNUMBER=Nr wpisu: 6, CN=Kwalifikowany OZK22, O=Krajowa Izba Rozliczeniowa S.A., C=PL" )
									|| issuername
							.equals(
									"SERIALNUMBER=Nr wpisu: 1, CN=CERTUM QCA, O=Pelritec Technologies S.A., C=PL" )
							|| issuername.equals("CN=CERTUM QCA, O=Pelritec Technologies S.A., C=PL, SERIALNUMBER=Nr wpisu: 1"));

					if (result)
						LogUtil.log("checkCert OK: " + issuername);
					else 
						LogUtil.log("checkCert N: " + issuername);
					return result;
				}
			});
		}
		return certloader;
	}

	/**
	 * The single DOM serves as both the signature and the signed document.
	 */
	public ISignedDocument loadSignedDocument(Document signedxml)
			throws DocryptException {
		return new SignedDocument(signedxml);
	}

	public ISignedDocument loadSignedDocument(String signaturecontent, InputStream signeddocstream) throws DocryptException {
		return new SignedDocument(signaturecontent, signeddocstream);
	}	

	public ISignedDocument loadSignedDocument(InputStream signeddocstream) throws DocryptException {
		return new SignedDocument(signeddocstream);
	}	
	
	
	/**
	 * A missing file becomes a DocryptException. The opened stream is not read here;
	 * SignedDocument keeps it for later use through getSignedStream.
	 */
	public ISignedDocument loadSignedDocumentFromFile(String signaturecontent, String filename)	throws DocryptException {
		FileInputStream fis;

		try {
			fis = new FileInputStream(filename);
			return loadSignedDocument(signaturecontent, fis);
		} catch (FileNotFoundException e) {
			throw new DocryptException(e);
		}
	}

	
	
	
	public ISigner getSigner() {
		// The signer's certificates come from a key store bundled on the classpath. Any key-store,
		// certificate or I/O failure is logged and null is returned, so callers must check for
		// null.
		try {
			return new Signer(
				new FileCertProvider(
						getClass()
								.getClassLoader()
								.getResourceAsStream(
										"pl/selvalor/security/docrypt/providers/data/cacerts.jks" ),
						"kssecurity" ));
		} catch (KeyStoreException e1) {
			LogUtil.log(e1);
		} catch (NoSuchAlgorithmException e1) {
			LogUtil.log(e1);
		} catch (CertificateException e1) {
			LogUtil.log(e1);
		} catch (IOException e1) {
			LogUtil.log(e1);
		}
		return null;
	}

	public IEncrypter getEncrypter() throws DocryptException {
		return null;
	}

	public IDocumentVerifier getVerifier() throws DocryptException {
		try {
			ICRLProvider crlProvider = null;
			// Without internet access crlProvider stays null and is passed to the verifier as is.
			// With access, CRLs are fetched through the profile's proxy and looked up by issuer DN
			// using the four mappings below.
			if (profile.isInternetAvailable()) {
				NetCRLProvider netCRLProvider = new NetCRLProvider(new CRLFetcher(
						null, profile.getHttpProxyHost(), profile
								.getHttpProxyPort(), profile.getHttpProxyUser(),
						profile.getHttpProxyPassword()));
				netCRLProvider
						.addMapping("CN=SZAFIR OZK21,O=Krajowa Izba Rozliczeniowa S.A.,C=PL",
								"http://www.kir.com.pl/certyfikacja_kluczy/ozk21.crl");
				netCRLProvider
				.addMapping("SERIALNUMBER=Nr wpisu: 6, CN=Kwalifikowany OZK22, O=Krajowa Izba Rozliczeniowa S.A., C=PL",
						"http://www.kir.com.pl/certyfikacja_kluczy/CRL_OZK22.crl");
				netCRLProvider
				.addMapping("SERIALNUMBER=Nr wpisu: 6, CN=COPE SZAFIR - Kwalifikowany, O=Krajowa Izba Rozliczeniowa S.A., C=PL",
						"http://www.kir.com.pl/certyfikacja_kluczy/CRL_OZK32.crl");
				netCRLProvider
				.addMapping("CN=CZiC Centrast SA, O=CZiC Centrast SA w imieniu Ministra Gospodarki, C=PL",
						"http://www.nccert.pl/arl/nccert.crl");
				crlProvider = netCRLProvider;
			}
			// Trust anchors come from a second bundled key store. Each checked exception is
			// wrapped in a DocryptException, unlike getSigner, which returns null.
			return new DocumentVerifier(new OneCRLCertVerifier(
					new FileCertProvider(
							getClass()
									.getClassLoader()
									.getResourceAsStream(
											"pl/selvalor/security/docrypt/providers/data/trustedcerts.jks" ),
							"kssecurity" ), crlProvider));
		} catch (KeyStoreException e) {
			throw new DocryptException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new DocryptException(e);
		} catch (CertificateException e) {
			throw new DocryptException(e);
		} catch (FileNotFoundException e) {
			throw new DocryptException(e);
		} catch (IOException e) {
			throw new DocryptException(e);
		}
	}

	public ITimeStamper getTimestamper() {
		// A null or zero-length PFX both take the first branch: an HTTP connection to the provider
		// URL through the profile's proxy. Only a non-empty PFX is passed to TimeStamper with the
		// URL, and no proxy settings go with it.
		if (profile.getTimeStampPelritecPFX() == null
				|| profile.getTimeStampPelritecPFX().length == 0)
			return new TimeStamper(new TimestampHttpConnection(profile
					.getTimeStampProviderURL(), profile.getHttpProxyHost(),
					profile.getHttpProxyPort(), profile.getHttpProxyUser(),
					profile.getHttpProxyPassword()));
		else
			return new TimeStamper(profile.getTimeStampPelritecPFX(), profile
					.getTimeStampProviderURL());

	}
	/**
	 * Does nothing when the proxy host is null or empty. Otherwise it sets both the legacy proxy
	 * keys and the standard http.* keys. These are JVM-wide, so they affect every HTTP connection
	 * in the process and stay set after the session ends. The proxy user and password are not set
	 * here.
	 */
	private void setProxy(DocryptProfile profile) {
		if ((this.profile.getHttpProxyHost() != null) && !this.profile.getHttpProxyHost().equals("")) {
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost", this.profile.getHttpProxyHost());
			System.getProperties().put("proxyPort", this.profile.getHttpProxyPort());
			
			System.setProperty("http.proxyHost", this.profile.getHttpProxyHost());
			System.setProperty("http.proxyPort", Integer.toString(this.profile.getHttpProxyPort()));

		}
	}	

}
