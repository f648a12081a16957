/*
 * Static entry points that build a WsSigner from a certificate and private key, given as file
 * names or byte arrays, and sign SOAP XML with it. Calling getInstance and then sign(xmlString,
 * wsSigner) loads the key material once for many messages. The three-argument sign overloads load
 * it again on every call.
 */
package pl.selvalor.security.docrypt.ws.apachexml;

import pl.selvalor.security.docrypt.DocryptException;

public abstract class SignerFactory
{
	public static WsSigner getInstance(String certFileName,String privateKeyFileName)
	throws DocryptException
	{
		return new WsSigner(certFileName,privateKeyFileName);
	}

	public static String sign(String xmlString,WsSigner wsSigner)
	throws DocryptException
	{
		return wsSigner.sign(xmlString);
	}
	
	public static String sign(String certFileName,String privateKeyFileName,String xmlString) 
	throws DocryptException
	{
		WsSigner wsSigner = new WsSigner(certFileName,privateKeyFileName);
		return wsSigner.sign(xmlString);
	}
	
	public static WsSigner getInstance(byte byteCert[], byte bytePrivate[])
	throws DocryptException
	{
		return new WsSigner(byteCert,bytePrivate);
	}

	public static String sign(byte byteCert[], byte bytePrivate[],String xmlString) 
	throws DocryptException
	{
		WsSigner wsSigner = new WsSigner(byteCert,bytePrivate);
		return wsSigner.sign(xmlString);
	}
}
