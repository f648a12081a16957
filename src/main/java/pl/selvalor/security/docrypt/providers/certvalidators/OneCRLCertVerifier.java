/*
 * Checks one X.509 certificate at a given date by building a PKIX path with the BC provider. The
 * trust anchors come from walking the certificate's issuer chain through authority and subject key
 * ids in the trusted-certificate provider, and revocation is checked against a single CRL. That
 * CRL is kept in a field across calls: it is reused while the issuer stays the same, fetched from
 * the CRL provider otherwise, and can be saved and restored as "date;base64" text through getCRL
 * and setCRL. certValid changes state on the trusted-certificate provider (key-id matching, its
 * map and a date filter) around the build, so overlapping calls that share one provider interfere.
 * Results are VerifyResult codes, and builder failures are mapped from the exception message.
 */
package pl.selvalor.security.docrypt.providers.certvalidators;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;
import org.bouncycastle.jce.exception.ExtCertPathValidatorException;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.VerifyResult;
import pl.selvalor.security.docrypt.providers.certloaders.Cert;
import pl.selvalor.security.docrypt.providers.certproviders.CRLProviderWithHistory;
import pl.selvalor.security.docrypt.providers.certproviders.CertStoreAdapter;
import pl.selvalor.security.docrypt.providers.certproviders.ICRLProvider;
import pl.selvalor.security.docrypt.providers.certproviders.ICertProvider;
import pl.selvalor.security.docrypt.providers.util.LogUtil;

/**
 * Simple CertVerifier based on certpath builder.
 * Provides only one Certificate and one CRL to CertPath builder.
 */
public class OneCRLCertVerifier extends BaseVerifier implements ICertVerifier, ICertVerifierWithCRL {
    

    
    /**
     * Cached between certValid calls and dropped when a certificate with a different issuer is
     * checked; setCRL and getCRL read and write this same field.
     */
    private X509CRL crl;

    private ICertProvider trustedcertprovider;
    private CRLProviderWithHistory crlprovider;

       
    /**
     * crlprovider may be null. Then fetchCRL always returns null, and certValid returns 3 unless a
     * CRL was set through setCRL.
     */
    public OneCRLCertVerifier(ICertProvider trustedcertprovider, ICRLProvider crlprovider) {
        
        this.trustedcertprovider = trustedcertprovider;
        if (crlprovider != null)
            this.crlprovider = new CRLProviderWithHistory(crlprovider);
    }     
    
    
	public void setCRL(CRL crl) {
		// The cast throws ClassCastException for a CRL that is not X.509. Null is accepted and
		// clears the cache, so the next certValid fetches a CRL.
		this.crl = (X509CRL) crl;
	}	
	
	public void setCRL(String crlencoded) throws DocryptException {
    	// strip the "date;" prefix produced by getCRL()
    	if (crlencoded != null && crlencoded.contains(";"))
    		crlencoded = crlencoded.substring(crlencoded.indexOf(";") + 1);
    	
		// Only the text after the first semicolon is decoded. An input of just "d;" therefore
		// becomes empty and clears the CRL, as does the empty string getCRL returns when no CRL is
		// held.
		if (crlencoded == null || crlencoded.length() == 0) {
			this.crl = null;
			return;
		}
		
		try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        
            // The decoded bytes are parsed as one X.509 CRL. A decoding or parsing failure is
            // wrapped in DocryptException and leaves the previous CRL in place, because the field
            // is assigned only after parsing succeeds.
            byte[] crlbytearray = Base64.decode(crlencoded);        
            InputStream inStream = new ByteArrayInputStream(crlbytearray);
            
            this.crl = (X509CRL) cf.generateCRL(inStream);
            inStream.close();
        } catch (IOException e) {
        } catch (CertificateException e) {
        	throw new DocryptException(e);
        } catch (Base64DecodingException e) {
        	throw new DocryptException(e);
        } catch (CRLException e) {
        	throw new DocryptException(e);
        }		
	}
    
    public String getCRL() throws DocryptException 
    {
    	// Minute precision in the default time zone; the date part is only informative, because
    	// setCRL discards everything before the semicolon.
    	SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			if (this.crl == null)
				return "";
			// Result shape: formatted thisUpdate, a semicolon, then the base64 of the encoded CRL.
			// An encoding failure returns null instead of throwing.
			return dateformat.format(crl.getThisUpdate()) + ";" + Base64.encode(crl.getEncoded());
		} catch (CRLException e) {
			return null;
		}
	}
    
    /**
     * Fetch CRL for the cert's issuer from the CRL provider
     */
    private X509CRL fetchCRL(X509Certificate cert) throws DocryptException
    {
        // The certificate is passed only as a hint, and the issuer name is the match criterion.
        // When several CRLs match, the first in the provider's iteration order is used.
        X509CRLSelector sel = new X509CRLSelector();
                
        sel.setCertificateChecking(cert);
        
        sel.addIssuer(cert.getIssuerX500Principal());
        
        if (this.crlprovider != null) {
                
            Collection<? extends CRL> crls = this.crlprovider.getCRLs(sel);
            if (crls.size() > 0) 
            {    	
                return (X509CRL) crls.iterator().next();
            }
            else
                return null;
        } else 
            return null;
  
    }
    
    public int certValid(X509Certificate cert, Date date) throws DocryptException {
       
    	try {
			// Checked first and independently of any CRL: a date outside the certificate's
			// validity period returns the not-valid code before any path building.
			cert.checkValidity(date);
		} catch (CertificateException e) {
			return VerifyResult.D_INVALID_CERTNOTVALID; // certificate expired
		}
    	
        try {
            // Needs the BC provider; if it is absent, the exception is wrapped in DocryptException
            // below.
            CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX", "BC");   
                 
            Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
            
            Cert certTemp = new Cert(cert);

            // An earlier call may have returned before the reset after the build: each walk starts
            // from the whole trusted list.
            trustedcertprovider.setMatchSubjectKeyId(false);
            trustedcertprovider.getTcMap().clear();
            trustedcertprovider.setOnlyInDate(null);
            LogUtil.log("Certyficate: " + cert.getSubjectDN()  + " IssuerDN: " + cert.getIssuerDN() + " AuthorityKeyId: " + certTemp.getAuthorityKeyId()+  "; " + new SimpleDateFormat("yyyyMMdd").format(cert.getNotBefore()) + " - " + new SimpleDateFormat("yyyyMMdd").format(cert.getNotAfter()));
            // walk up the issuer chain by key ids until a self-issued cert is reached
            Iterator<? extends Certificate> iTrustedCerts = trustedcertprovider.getTrustedCerts().iterator();
            // Each match adds an anchor, moves one level up and restarts the scan of the trusted
            // list. Stops at a certificate with no authority key id or a self-issued one, when
            // no trusted certificate matches, or at an issuer already walked (CAs certifying each other).
            Set<String> walkedKeyIds = new HashSet<String>();
            // Example: the certificate has authority key id A, and the trusted list holds an
            // intermediate with subject id A and authority id R, plus a root with both ids equal
            // to R. The first scan adds the intermediate as an anchor and restarts. The second
            // scan adds the root, whose ids are equal, so the loop ends with two anchors.
            while (true) {
            	if (certTemp.getAuthorityKeyId() == null || certTemp.getAuthorityKeyId().equals(certTemp.getSubjectKeyId()))
            		break;
            	if (!iTrustedCerts.hasNext())
            		break;
                X509Certificate trustedxcert = (X509Certificate)iTrustedCerts.next();
                Cert certTrustedxcert = new Cert(trustedxcert);

            	if (certTrustedxcert.getSubjectKeyId().equals(certTemp.getAuthorityKeyId())) {
            		if (!walkedKeyIds.add(certTrustedxcert.getSubjectKeyId()))
            			break;
            		LogUtil.log("TrustAnchor: " + trustedxcert.getSubjectDN().toString() + "; " + trustedxcert.getNotBefore().toString() +" - " + trustedxcert.getNotAfter().toString() + " SubjectKeyId:" + certTrustedxcert.getSubjectKeyId() + " AuthorityKeyId: " + certTrustedxcert.getAuthorityKeyId());
                    // Records each anchor's subject key id in the provider's map; the map is
                    // cleared again after a successful build.
                    trustedcertprovider.getTcMap().put(certTrustedxcert.getSubjectKeyId(), certTrustedxcert.getSubjectKeyId());
                    anchors.add(new TrustAnchor(trustedxcert, null)); //add trusted cert for issuer to PKIXBuilderParameters
                    certTemp = new Cert(trustedxcert);
                    iTrustedCerts = trustedcertprovider.getTrustedCerts().iterator();
            	}
            } 
            
            
            //Utworzenie Parametrów PIKX zawortujących w sobie informacje na temat głównych certyfikatów oraz certyfikatu podlegającego weryfiakcji
            trustedcertprovider.setMatchSubjectKeyId(true);
            X509CertSelector certSelector = new X509CertSelector();            
            // The target is matched by subject and issuer names only, so any certificate in the
            // stores with the same pair of names also qualifies.
            certSelector.setSubject(cert.getSubjectX500Principal());
            certSelector.setIssuer(cert.getIssuerX500Principal());
                        
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, certSelector);
                     
            // The certificate under test reaches the builder through its own one-element store.
            CertStore store = createOneCertStore(cert);
            
            params.addCertStore(store);
            
            boolean crlfetched = false;
            // fetch CRL
            if ((this.crl != null) && (!this.crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal()))) // gdy zmienia się issuer
                this.crl = null;
            
        	// A cached CRL with the same issuer is kept and crlfetched stays false; the date
        	// choice and the result codes below depend on this flag.
        	if (this.crl == null) {
        		this.crl = fetchCRL(cert);
        		crlfetched = true;
        	}

            //adapter for trustedcertvproviders and crls
            CertStoreAdapter certstoreadapter = new CertStoreAdapter();
            
            this.trustedcertprovider.setOnlyInDate(cert.getNotAfter());
            // The trusted store is built after the date filter is set, and carries the chosen CRL
            // to the builder.
            CertStore trustedCertsStore = certstoreadapter.adapt(this.trustedcertprovider, this.crl);
            params.addCertStore(trustedCertsStore);
            LogUtil.log("trustedcertprovider.setOnlyInDate: " + cert.getNotAfter().toString());

            // Returns before the build, so the provider's key-id matching and map stay as set here
            // until the reset at the start of the next call.
            if (this.crl == null) return VerifyResult.D_INCOMPLETE_NOCRL; // no usable CRL
                        
            
            if (date != null) {                 
                params.setDate(date);
                LogUtil.log("params.setDate: " + date.toString());
            }
            // Applies only to a reused CRL. When the check date is before its nextUpdate, the path
            // is validated at the CRL's thisUpdate. Example: a CRL issued at 100 with nextUpdate
            // 200 and a check date of 150 gives validation at 100.
            if (crlfetched == false) {
                if (date.getTime() < this.crl.getNextUpdate().getTime()) {
                    params.setDate(this.crl.getThisUpdate());
                    LogUtil.log("params.setDate: " + this.crl.getThisUpdate().toString());
                }
            }
            // Revocation is checked against the CRL in the trusted store. A revoked certificate or
            // a missing CRL ends the build with CertPathBuilderException, which is mapped below.
            params.setRevocationEnabled(true);    
            
            PKIXCertPathBuilderResult pkixresult = (PKIXCertPathBuilderResult)cpb.build(params);
                
            trustedcertprovider.setMatchSubjectKeyId(false);
            trustedcertprovider.getTcMap().clear();
            CertPath validCertPath = pkixresult.getCertPath();
            
            //Now verify CRL against
            boolean result = (validCertPath != null && (!date.after(this.crl.getThisUpdate())));
            if (result)
                return VerifyResult.D_ALLOK; // certificate valid
            else {
            	if (validCertPath == null)
            		return VerifyResult.D_INVALID_CERTNOTTRUSTED; // certificate invalid
                if (this.crl == null) 
                	return VerifyResult.D_INCOMPLETE_NOCRL;
            	// Taken for a freshly fetched CRL, or for a cached one whose nextUpdate is after
            	// both the check date and now (nextUpdate 300, date 200, now 250). The result is
            	// closest-CRL-valid, unless the CRL was issued after the certificate expired,
            	// which gives no-CRL.
            	if (crlfetched == true || ((this.crl.getNextUpdate().after(date) && this.crl.getNextUpdate().after(new Date())))) {
                	if (validCertPath == null)
                    	return VerifyResult.D_INVALID_CERTNOTTRUSTED;
                	
                	if (this.crl.getThisUpdate().after(cert.getNotAfter())) {
                        return VerifyResult.D_INCOMPLETE_NOCRL;
                    } else { 
                        return VerifyResult.D_INCOMPLETE_CLOSESTCRLVALID;
                    }
            	} else {
                    return VerifyResult.D_INCOMPLETE_NOCRL;
            	}
            }
        } catch (NoSuchAlgorithmException e) {
            throw new DocryptException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new DocryptException(e);
        } catch (CertPathBuilderException e) {
        	LogUtil.log(e);
        	// The builder wraps the validator's failure, and the code is chosen from the start and
        	// end of its message text. Wording that matches neither prefix gives not-trusted.
        	Throwable cause = e.getCause();
            //no CRL is available for the certificate
			if (cause instanceof ExtCertPathValidatorException && 
				((CertPathValidatorException)cause).getMessage().startsWith("No CRLs found")) {
				return VerifyResult.D_INCOMPLETE_FETCHEDCRLNOTVALID;
			} else if (cause instanceof ExtCertPathValidatorException &&
					((CertPathValidatorException)cause).getMessage().startsWith("Certificate revocation")) {
				
				// A revocation whose message ends in certificateHold is reported as suspended
				// rather than revoked.
				if(((CertPathValidatorException)cause).getMessage().endsWith("certificateHold")) {
					return VerifyResult.D_INCOMPLETE_CERTSUSPENDED; // certificate on hold
				}

				return VerifyResult.D_INVALID_CERTREVOKED; // certificate revoked
			}
			else {
                return VerifyResult.D_INVALID_CERTNOTTRUSTED;
            }
        } catch (NoSuchProviderException e) {
                throw new DocryptException(e);
        } 
    }
    
    private CertStore[] fetchIssuerCRLs(X509Certificate cert, CertStore trustedCertsStore) throws DocryptException {
        try {		 
            X509CertSelector certSelector = new X509CertSelector();        
            certSelector.setSubject(cert.getIssuerX500Principal());

            Collection<? extends Certificate> issuerCerts =  trustedCertsStore.getCertificates(certSelector);
            if (issuerCerts.isEmpty())
                return null;            

            X509Certificate issuerCert = (X509Certificate) issuerCerts.iterator().next();

            X509CRL crl = fetchCRL(issuerCert);

            CertStore store = createOneCertStore(crl);
            CertStore[] result = new CertStore[1];
            result[0] = store;
            return result;
        } catch (NoSuchProviderException ex) {
            throw new DocryptException(ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new DocryptException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new DocryptException(ex);
        } catch (CertStoreException e) {
            throw new DocryptException(e);
        }
    }
}
