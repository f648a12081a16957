/*
 * Checks an X.509 certificate at a given date by letting the BC PKIX path builder search for a
 * path from it to any certificate the trusted provider returns. Revocation is checked against CRLs
 * that the CRL provider supplies through an adapter store. Every trusted certificate becomes a
 * trust anchor, so no chain walking happens before the build. A successful build gives the all-ok
 * code and, when the caller passes a collection, adds the wrapper's CRL history to it. Any builder
 * failure gives not-trusted, without telling revocation apart from other causes.
 */
package pl.selvalor.security.docrypt.providers.certvalidators;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.VerifyResult;
import pl.selvalor.security.docrypt.providers.certproviders.CRLProviderWithHistory;
import pl.selvalor.security.docrypt.providers.certproviders.CertStoreAdapter;
import pl.selvalor.security.docrypt.providers.certproviders.ICRLProvider;
import pl.selvalor.security.docrypt.providers.certproviders.ICertProvider;

public class PKIXCertVerifier extends BaseVerifier implements ICertVerifier {

    private ICertProvider trustedcertprovider;
    private CRLProviderWithHistory crlprovider;
    
    public PKIXCertVerifier(ICertProvider trustedcertprovider, ICRLProvider crlprovider) {
        
        this.trustedcertprovider = trustedcertprovider;
        this.crlprovider = new CRLProviderWithHistory(crlprovider);        
    }
    
    public int certValid(X509Certificate cert,Date date) throws DocryptException {
        // The same check without collecting the CRLs used.
        return certValid(cert,date,null);
    }       
    
    public int certValid(X509Certificate cert,Date date,Collection<CRL> crlsused) throws DocryptException {
        try {
            CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX", "BC");
            
            Set<TrustAnchor> anchors = new HashSet<>();
            
            // Each trusted certificate is cast to X509Certificate, so a non-X.509 entry throws
            // ClassCastException. An empty set makes PKIXBuilderParameters throw
            // InvalidAlgorithmParameterException, which becomes DocryptException.
            for(Certificate trustedcert:this.trustedcertprovider.getTrustedCerts())
                anchors.add(new TrustAnchor((X509Certificate)trustedcert, null));
	    //PIKXBuilderParameters is prepered with information about trusted certificates and tested certificate
            X509CertSelector certSelector = new X509CertSelector();
            // Names go in string form. An unparsable name throws IOException, which becomes
            // DocryptException. The certificate itself is matched too, so another one with the same
            // names is not taken for it.
            certSelector.setSubject(cert.getSubjectX500Principal().toString());
            certSelector.setIssuer(cert.getIssuerX500Principal().toString());
            certSelector.setCertificate(cert);
            
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, certSelector);
            // The target goes in its own store, next to the trusted-certificate and CRL stores
            // added below.
            CertStore store = createOneCertStore(cert);           
            
            params.addCertStore(store);
            
            //adapter for trustedcertvproviders and crls
            CertStoreAdapter certstoreadapter = new CertStoreAdapter();
            params.addCertStore(certstoreadapter.adapt(this.trustedcertprovider));           
	    params.addCertStore(certstoreadapter.adapt(this.crlprovider));
	    
	    // This time is used for validity periods and revocation; a null date makes the builder use
	    // the current time.
	    params.setDate(date);
            
            params.setRevocationEnabled(true);    
            PKIXCertPathBuilderResult pkixresult = (PKIXCertPathBuilderResult)cpb.build(params);  
            
            if (pkixresult.getCertPath() == null)
                return VerifyResult.D_INVALID_CERTNOTTRUSTED; // certificate invalid
            else {
                // The history is read only after a successful build and only when the caller gave
                // a collection; it is appended, not replaced.
                if (crlsused != null)
                    crlsused.addAll(this.crlprovider.getHistory());
                return VerifyResult.D_ALLOK; // certificate valid
            }
                
            
        } catch (NoSuchAlgorithmException e) {
            throw new DocryptException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new DocryptException(e);
        } catch (CertPathBuilderException e) {
            // Revoked, expired, missing-CRL and no-path failures all map to this one code.
            return VerifyResult.D_INVALID_CERTNOTTRUSTED;
        } catch (IOException e) {
            throw new DocryptException(e);
        } catch (NoSuchProviderException e) {
            throw new DocryptException(e);
        } 
        
    }    


}
