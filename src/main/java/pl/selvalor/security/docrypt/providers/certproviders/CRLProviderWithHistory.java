/*
 * Wraps another CRL provider: each selector query passes straight through, and every CRL it
 * returns is appended to a running list that callers can read later.
 */
package pl.selvalor.security.docrypt.providers.certproviders;

import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.util.ArrayList;
import java.util.Collection;

import pl.selvalor.security.docrypt.DocryptException;

/**
 * Provider that delegates to another provider and also collects all returned crls
 * 
 * 
 */
public class CRLProviderWithHistory implements ICRLProvider {
	private ICRLProvider inner;
	private Collection<CRL> history = new ArrayList<CRL>();

	public CRLProviderWithHistory(ICRLProvider inner) {
		this.inner = inner;
	}

	@Override
	public Collection<? extends CRL> getCRLs(CRLSelector selector) throws DocryptException {
		Collection<? extends CRL> crls = inner.getCRLs(selector);
		// Duplicates are kept, so a CRL returned by two separate queries appears twice in the
		// history.
		history.addAll(crls);
		return crls;
	}

	public Collection<? extends CRL> getHistory() {
		return history;
	}
}
