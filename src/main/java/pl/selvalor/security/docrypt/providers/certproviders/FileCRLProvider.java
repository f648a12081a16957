/*
 * Loads every file ending in .crl from one directory into an in-memory collection CertStore, once,
 * at construction. It then answers CRL queries by matching selectors against that store. Files
 * added to the directory afterwards are not seen by an existing instance.
 */
package pl.selvalor.security.docrypt.providers.certproviders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collection;

import pl.selvalor.security.docrypt.DocryptException;

/**
 * Provider of CRLs from given directory
 *
 */
public class FileCRLProvider implements ICRLProvider {

	private CertStore certstore;
	private File dir;

	/**
	 * Constructor.
	 * @param dir directory from which CRLs should be collected
	 * @throws DocryptException 
	 */
	public FileCRLProvider(File dir) throws DocryptException {
		this.dir = dir;
		// if the folder does not exist then try to create it, if not it's ok
		dir.mkdirs();
		File[] crlfiles = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// Matching is case-sensitive, so a file named list.CRL is not loaded.
				return name.endsWith(".crl");
			}
		});
		Collection<Object> crls = new ArrayList<Object>();
		// A single unreadable or non-CRL file aborts the whole constructor with a DocryptException
		// rather than being skipped.
		for (File crlfile : crlfiles) {
			try {
				InputStream inStream = new FileInputStream(crlfile);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509CRL crl = (X509CRL) cf.generateCRL(inStream);
				crls.add(crl);

				inStream.close();
			} catch (FileNotFoundException e) {
				throw new DocryptException(e);
			} catch (CertificateException e) {
				throw new DocryptException(e);				
			} catch (CRLException e) {
				throw new DocryptException(e);
			} catch (IOException e) {
				throw new DocryptException(e);
			}

		}

		CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters(crls);
		try {
			// The "Collection" store type matches selectors against the gathered objects; an empty
			// directory gives a store that returns empty results.
			certstore = CertStore.getInstance("Collection", ccsp);
		} catch (InvalidAlgorithmParameterException e) {
			throw new DocryptException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new DocryptException(e);
		}
	}

	@Override
	public Collection<? extends CRL> getCRLs(CRLSelector selector) {
		try {
			return certstore.getCRLs(selector);
		} catch (CertStoreException e) {
			// A store error is reported to the caller as null rather than as an exception.
			return null;
		}
	}

	public File getDir() {
		return dir;
	}
}
