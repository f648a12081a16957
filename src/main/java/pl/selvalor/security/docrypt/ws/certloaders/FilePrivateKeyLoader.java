/*
 * Loads an RSA private key from a PKCS#8 DER file. getBytesFromFile reads the whole file, load
 * decodes it through the BC provider's RSA KeyFactory, and isAvailable and getPrivateKey report
 * the result. As with the other loaders, load must be called first, and every failure is rethrown
 * as DocryptException.
 */
package pl.selvalor.security.docrypt.ws.certloaders;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import pl.selvalor.security.docrypt.DocryptException;

/**
 * Klasa odpowiedzialna za wczytywanie klucza prywatnego z pliku
 * w formacie PKCS#8
 */
public class FilePrivateKeyLoader {
	private String fileName;
    private RSAPrivateKey privateKey;
	
	public FilePrivateKeyLoader(String fileName){
        this.fileName = fileName;		
	}
	
    public void load() throws DocryptException{
    	try{
	        KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
	        PKCS8EncodedKeySpec privateSpec = new
	            PKCS8EncodedKeySpec(this.getBytesFromFile());
	        // A failed load leaves any earlier key in this field.
	        this.privateKey = (RSAPrivateKey)keyFactory.generatePrivate(privateSpec);
    	}catch(NoSuchAlgorithmException e){
    		throw new DocryptException(e);
    	}catch(FileNotFoundException e){
    		throw new DocryptException(e);
    	}catch(IOException e){
    		throw new DocryptException(e);
    	}catch(InvalidKeySpecException e){
    		throw new DocryptException(e);
    	}catch(NoSuchProviderException e){
    		throw new DocryptException(e);
    	}
    }
    
    /**
     * The buffer is sized from File.length and readFully fills it exactly. A file that becomes
     * shorter between those two calls therefore throws EOFException, which load wraps as an
     * IOException.
     */
    private byte[] getBytesFromFile() throws FileNotFoundException, IOException{
        File f = new File(fileName);
        DataInputStream dis = new DataInputStream(new FileInputStream(f));
        byte[] bytes = new byte[(int)f.length()];
        dis.readFully(bytes);
        dis.close();
        return bytes;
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
