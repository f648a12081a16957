/*
 * Computes a message digest of a file or stream, using any algorithm name that
 * MessageDigest.getInstance accepts, such as SHA-256. The file variant opens the file, delegates
 * to the stream variant and closes the file afterwards.
 */
package pl.pelritec.procertum.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

public class Digest {
    
    public static byte[] digest(File file, String alg) throws IOException, NoSuchAlgorithmException {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            return digest(is, alg);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
    
    public static byte[] digest(InputStream is, String alg) throws IOException, NoSuchAlgorithmException {
        
        MessageDigest digest = MessageDigest.getInstance(alg);
        // Copying through DigestInputStream into a discarding sink feeds every byte to the digest.
        // The caller's stream is read to its end but left open.
        DigestInputStream dis = new DigestInputStream(is, digest);
        IOUtils.copy(dis, new NullOutputStream());
        return digest.digest();
    }
    
}
