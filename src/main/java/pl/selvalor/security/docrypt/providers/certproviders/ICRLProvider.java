/*
 * Contract shared by the file, network, caching and history CRL sources: return the CRLs that
 * match a given selector.
 */
package pl.selvalor.security.docrypt.providers.certproviders;

import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.util.Collection;

import pl.selvalor.security.docrypt.DocryptException;

public interface ICRLProvider {
	public Collection<? extends CRL> getCRLs(CRLSelector selector) throws DocryptException;
}
