/*
 * Decodes PKCS#8-encoded RSA private key bytes into an RSAPrivateKey. It follows the same sequence
 * as the certificate loaders: construct, call load, then query the result.
 */
package pl.selvalor.security.docrypt.ws.certloaders;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import pl.selvalor.security.docrypt.DocryptException;

/**
 * Klasa odpowiedzialna za wczytywanie postaci binarnej
 * klucza prywatnego
 */
public class BytePrivateKeyLoader {
	private byte[] bytePrivateKey;
	private RSAPrivateKey privateKey;
	
	public BytePrivateKeyLoader(byte[] bytePrivateKey){
		this.bytePrivateKey = bytePrivateKey;
	}
	
    public void load() throws DocryptException{
    	try{
	        // Requires a security provider registered under the name BC; without it, load fails
	        // with a wrapped NoSuchProviderException.
	        KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
	        PKCS8EncodedKeySpec privateSpec = new
	            PKCS8EncodedKeySpec(bytePrivateKey);
	        // The cast expects the RSA factory to yield an RSAPrivateKey. Any failure before this
	        // assignment leaves a previously loaded key in place, so isAvailable still reports it.
	        this.privateKey = (RSAPrivateKey)keyFactory.generatePrivate(privateSpec);
    	}catch(NoSuchAlgorithmException e){
    		throw new DocryptException(e);
    	}catch(InvalidKeySpecException e){
    		throw new DocryptException(e);
    	}catch(NoSuchProviderException e){
    		throw new DocryptException(e);
    	}
    }
    
    public boolean isAvailable(){
        if(this.privateKey != null){
            return true;
        }else{
            return false;
        }
    }
    
    public RSAPrivateKey getPrivateKey(){
    	return this.privateKey;
    }
}
