/*
 * Looks up one CRL over the network for an X509CRLSelector. The URL is taken first from the CRL
 * distribution points extension of the certificate being checked. Failing that, it comes from a
 * map of issuer names filled through addMapping. The chosen URL is set on the shared fetcher
 * before fetching. The result is a one-element set, or an empty set when no URL is found or the
 * fetch yields null.
 */
package pl.selvalor.security.docrypt.providers.certproviders;

import java.io.IOException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import pl.selvalor.security.docrypt.DocryptException;

public class NetCRLProvider implements ICRLProvider {

	private CRLFetcher fetcher;
	/**
	 * Keys are compared with X500Principal.toString() of the selector's issuer, so a mapping is
	 * found only when it was added under exactly that string form.
	 */
	private HashMap<String, String> issuerToURLMap = new HashMap<String, String>();

	public NetCRLProvider(CRLFetcher fetcher) {
		this.fetcher = fetcher;
	}


	public void addMapping(String issuer, String url) {
		issuerToURLMap.put(issuer, url);
	}

	@Override
	public Collection<? extends CRL> getCRLs(CRLSelector selector) throws DocryptException {
		X509CRLSelector sel = (X509CRLSelector) selector;
		String crlurl = null;
		// CRL distribution point of the checked certificate is preferred
		if (sel.getCertificateChecking() != null) {
			crlurl = extractCrlUrlFromCert(sel.getCertificateChecking());
		}
		if (crlurl == null) {
			// get issuer and find url (from mappings) correlated with that issuer
			if (sel.getIssuers() != null && sel.getIssuers().size() > 0) {
				// Only the first issuer in the selector's set is tried.
				X500Principal princ = (X500Principal) sel.getIssuers().iterator().next();
				crlurl = issuerToURLMap.get(princ.toString());
			}
		}
		if (crlurl != null) {
			// The fetcher keeps the URL as state, so each call overwrites it before fetching.
			fetcher.setURL(crlurl);
			CRL result = fetcher.fetch();  			
			if (result != null) {
				return Collections.singleton(result);
			} else {
				return new HashSet<CRL>();
			}
		} else {
			return new HashSet<CRL>();
		}
	}

	private String extractCrlUrlFromCert(X509Certificate certificateChecking) throws DocryptException {
		String CRL_DISTRIBUTION_POINTS_OID = "2.5.29.31";
		// Extract the value of the CRL Distribution Points
		byte[] bValue = certificateChecking.getExtensionValue(CRL_DISTRIBUTION_POINTS_OID);
		if (bValue == null) {
			return null;
		}
		CRLDistPoint dps = null;

		try {
			// The extension value arrives wrapped in a DER OCTET STRING. It is parsed once to
			// unwrap the octets, then again to read the distribution points sequence.
			byte[] bOctets = ((ASN1OctetString) ASN1Object.fromByteArray(bValue)).getOctets();
			dps = CRLDistPoint.getInstance(ASN1Object.fromByteArray(bOctets));
		} catch (IOException e) {
			throw new DocryptException(e);
		}

		DistributionPoint[] points = dps.getDistributionPoints();
		for (int i = 0, len = points.length; i < len; i++) {
			DistributionPoint point = points[i];
			DistributionPointName dpn = null;
			// Look for the URI
			if ((dpn = point.getDistributionPoint()) != null && dpn.getType() == DistributionPointName.FULL_NAME) {
				GeneralNames gn = (GeneralNames) dpn.getName();
				GeneralName[] names = gn.getNames();
				for (int j = 0; j < names.length; j++) {
					GeneralName name = names[j];
					// The first general name of the first full-name point is returned whatever its
					// type, so a non-URI name comes back as its text form.
					String url = name.getName().toString();
					return url; // and return first found
				}
			}
		}
		return null; // not found: return null
	}
}
