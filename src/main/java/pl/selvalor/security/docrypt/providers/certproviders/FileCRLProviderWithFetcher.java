/*
 * Answers CRL queries from a directory first and falls back to a network provider only when no
 * stored CRL matches. Each CRL fetched that way is written into the directory as a .crl file. The
 * file provider reads the directory once, in its constructor, so saved files are picked up only by
 * a later instance.
 */
package pl.selvalor.security.docrypt.providers.certproviders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.X509CRL;
import java.util.Collection;

import pl.selvalor.security.docrypt.DocryptException;

/**
 * CRL provider reading CRLs from filesystem; CRLs not found there are fetched
 * from network and saved to the directory.
 *
 */
public class FileCRLProviderWithFetcher implements ICRLProvider {

	private FileCRLProvider filecrlprovider;
	private NetCRLProvider netcrlprovider;

	public FileCRLProviderWithFetcher(File dir, NetCRLProvider netcrlprovider) throws DocryptException {
		filecrlprovider = new FileCRLProvider(dir);
		this.netcrlprovider = netcrlprovider;
	}

	@Override
	public Collection<? extends CRL> getCRLs(CRLSelector selector) throws DocryptException {
		Collection<? extends CRL> resultCandid = filecrlprovider.getCRLs(selector);
		// Any non-empty local match is returned as is, and the network is not asked.
		if (resultCandid.size() > 0) {
			return resultCandid;
		} else {
			resultCandid = netcrlprovider.getCRLs(selector);
			saveCRLs(resultCandid);
			return resultCandid;
		}
	}

	private void saveCRLs(Collection<? extends CRL> crls) throws DocryptException {
		for (CRL crl : crls) {
			X509CRL xcrl = (X509CRL) crl;
			// The file name is the decimal hashCode of the CRL plus .crl; a hash of -12345 gives
			// -12345.crl. Saving an equal CRL again overwrites the same file.
			String filename = Integer.toString(xcrl.hashCode()) + ".crl";

			try {
				FileOutputStream out = new FileOutputStream(filecrlprovider.getDir().getPath() + File.separator + filename);
				out.write(xcrl.getEncoded());
				out.close();
			} catch (FileNotFoundException e) {
				throw new DocryptException(e);
			} catch (CRLException e) {
				throw new DocryptException(e);
			} catch (IOException e) {
				throw new DocryptException(e);
			}

		}

	}
}
