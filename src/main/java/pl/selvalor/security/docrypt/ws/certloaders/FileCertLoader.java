/*
 * Reads an X.509 certificate from the file at the stored path. It has the same lifecycle as
 * ByteCertLoader, and file access errors are also wrapped in DocryptException.
 */
package pl.selvalor.security.docrypt.ws.certloaders;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import pl.selvalor.security.docrypt.DocryptException;

/**
 * Klasa odpowiedzialna za wczytywanie certyfikatu z pliku
 * w formacie X.509
 */
public class FileCertLoader {
	private String fileName;
	private Certificate cert;
	
	public FileCertLoader(String fileName){
		this.fileName = fileName;
	}
	
	/**
	 * Missing files, read errors and parse errors all become DocryptException. The
	 * FileNotFoundException catch must come before the IOException catch because it is a subclass,
	 * and the code would not compile otherwise.
	 */
	public void load() throws DocryptException{
		try{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			FileInputStream fis = new FileInputStream(this.fileName);
			cert = cf.generateCertificate(fis);
			fis.close();
		}catch(CertificateException e){
			throw new DocryptException(e);
		}catch(FileNotFoundException e){
			throw new DocryptException(e);
		}catch(IOException e){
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
