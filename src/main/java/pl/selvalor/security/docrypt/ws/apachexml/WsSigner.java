/*
 * Signs a SOAP 1.1 envelope given as a string. The text is parsed into a namespace-aware DOM, a
 * WS-Security header with a timestamp is added, the Body is signed with the key held by WsCrypto,
 * and the result is written back as a string. The WsCrypto is built once per WsSigner and reused
 * by every sign call. Each failure along the way is rethrown as DocryptException.
 */
package pl.selvalor.security.docrypt.ws.apachexml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.apache.ws.security.message.WSSecTimestamp;
import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.apache.xml.security.utils.XMLUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.selvalor.security.docrypt.DocryptException;

public class WsSigner
{
	static {
		 // Registers the BouncyCastle provider when the class is loaded, before any signature is
		 // computed.
		 Security.addProvider(new BouncyCastleProvider());
	 }
        
	private WsCrypto crypto;
	
    
	public WsSigner(String certFileName, String privateKeyFileName)
		throws DocryptException
	{
		crypto = new WsCrypto(certFileName, privateKeyFileName);
	}

	public WsSigner(byte byteCert[], byte bytePrivateKey[])
		throws DocryptException
	{
		crypto = new WsCrypto(byteCert,bytePrivateKey);
	}
	
	
    public String sign(String xmlString)
		throws DocryptException
	{
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so the SOAP Body can be matched by its namespace URI
        // below.
        dbf.setNamespaceAware(true);

        dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
        dbf.setCoalescing(false);
    	
        try
        {
        	 // SOAP messages carry no DTD; refuse it to block external entities
        	 dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	 dbf.setXIncludeAware(false);
        	 DocumentBuilder db = dbf.newDocumentBuilder();
        	 db.setErrorHandler(new IgnoreAllErrorHandler());
        	 InputSource inputSource = new InputSource(new StringReader(xmlString));
			 Document doc = db.parse(inputSource);
        	 return getXMLString(sign(doc));
        }
    	catch (SAXException e)
        {
           throw new DocryptException(e);
        }
        catch (IOException e)
        {
        	throw new DocryptException(e);
        }
        catch (ParserConfigurationException e)
        {
        	throw new DocryptException(e);
        }
        catch (Exception e)
        {
        	// Also catches unchecked exceptions, such as the RuntimeException from an
        	// unimplemented WsCrypto method, so callers see only DocryptException.
        	throw new DocryptException(e);
        }
        
	}
    
    
           
    private Document sign(Document document) throws DocryptException
	{
    	
    	
    	Document documentToSign = document;
    	// No actor is given, and mustUnderstand is off for the Security header.
    	WSSecHeader secureHeader= new WSSecHeader(null, false);
    	
		try
		{
			secureHeader.insertSecurityHeader(documentToSign);
			Vector<WSEncryptionPart> signParts = new Vector<WSEncryptionPart>();
	        // Only the SOAP 1.1 Body is listed, so the timestamp goes into the header but is not
	        // signed. A Body in any other namespace does not match this part.
	        WSEncryptionPart part = new WSEncryptionPart("Body","http://schemas.xmlsoap.org/soap/envelope/","Content");
	        signParts.add(part);
	        WSSecTimestamp timestamp = new WSSecTimestamp();
			
	        // 600 seconds: the timestamp expires ten minutes after it is created.
	        timestamp.setTimeToLive(600);
			timestamp.build(documentToSign, secureHeader);
			timestamp.prepare(documentToSign);
			 
			 
	    	WSSecSignature signer = new WSSecSignature();
	    	signer.setParts(signParts);
	        signer.setKeyIdentifierType(1);
	        // Only the signing certificate is put into the message, matching the single
	        // certificate WsCrypto returns.
	        signer.setUseSingleCertificate(true);
	        signer.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
	        // The DOM is changed in place, so the returned document is the same object that was
	        // parsed.
	        signer.build(documentToSign, crypto, secureHeader);
	        return documentToSign;
	   } 
		catch (WSSecurityException e)
		{
			throw new DocryptException(e);
		}
	   
	}
      
    private String getXMLStringFormatted(Document signedDocument)throws DocryptException
    {
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	XMLUtils.outputDOM(signedDocument, os);
    	try
    	{
    		return os.toString("UTF8");
    	}
		catch (UnsupportedEncodingException e)
		{
			throw new DocryptException(e);
		}
    }
    
    public String getXMLString(Document signedDocument) throws DocryptException
	{
    	try
    	{
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			// The output starts at the root element, with no XML declaration.
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// No indentation is added, since new whitespace inside the signed Body would change
			// its digest and break verification.
			trans.setOutputProperty(OutputKeys.INDENT, "no");
			 
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(signedDocument);
			trans.transform(source, result);
			return sw.toString();
    	}
		catch (TransformerException e)
		{
			throw new DocryptException(e);
		}
		
	}
   
}
