/*
 * Parses an X.509 certificate from bytes supplied at construction. load must run before getCert;
 * until it succeeds, isAvailable is false and getCert returns null.
 */
package pl.selvalor.security.docrypt.ws.certloaders;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import pl.selvalor.security.docrypt.DocryptException;

/**
 * Klasa odpowiedzialna za wczytywanie postaci binarnej certyfikatu
 */
public class ByteCertLoader {
	private byte[] byteCert;
	private Certificate cert;
	
	
	public ByteCertLoader(byte[] byteCert){
		this.byteCert = byteCert;
	}
	
	public void load() throws DocryptException{
		try{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream bais = new ByteArrayInputStream(byteCert);
			// Parse failures are wrapped in DocryptException. The field keeps its earlier value on
			// failure, because it is assigned only after generateCertificate returns.
			this.cert = cf.generateCertificate(bais);
		}catch(CertificateException e){
			throw new DocryptException(e);
		}
	}
	
    public boolean isAvailable(){
        if(this.cert != null){
            return true;
        }else{
            return false;
        }
    }
    
    public Certificate getCert(){
    	return this.cert;
    }
}
