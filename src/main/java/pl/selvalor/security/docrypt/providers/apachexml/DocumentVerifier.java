/*
 * Verifies XML signatures in a signed document with the Apache XML Security library, selecting a
 * ds:Signature element by XPath from a zero-based index. verify resolves signed content offline,
 * checks the signature value against the certificate in KeyInfo, and then passes the certificate
 * and a check date to the injected ICertVerifier. XAdES signed and unsigned signature properties
 * are flattened into strings on the VerifyResult. update appends the CRL held by the verifier into
 * a signature's unsigned properties. setCRL and getCRL require the verifier to be a
 * OneCRLCertVerifier, and inputs that are not SignedDocument give null or 0.
 */
package pl.selvalor.security.docrypt.providers.apachexml;

import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.transform.TransformerException;

import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.ICert;
import pl.selvalor.security.docrypt.IDocumentVerifier;
import pl.selvalor.security.docrypt.IDocumentVerifierWithCRL;
import pl.selvalor.security.docrypt.ISignedDocument;
import pl.selvalor.security.docrypt.VerifyResult;
import pl.selvalor.security.docrypt.providers.certloaders.Cert;
import pl.selvalor.security.docrypt.providers.certvalidators.ICertVerifier;
import pl.selvalor.security.docrypt.providers.certvalidators.OneCRLCertVerifier;
import pl.selvalor.security.docrypt.providers.util.LogUtil;
import pl.selvalor.security.docrypt.providers.util.XMLUtils;

/**
 * Class implementing IDocumentVerifier interface for verifying signed xml documents.
 * It uses Apache XMLSecurity Library classes for processing XML document. 
 */
public class DocumentVerifier implements IDocumentVerifier, IDocumentVerifierWithCRL{
	/**
	 * Decides certificate status in verify; setCRL, getCRL and update cast it to
	 * OneCRLCertVerifier, so with another implementation those calls throw ClassCastException.
	 */
	private ICertVerifier certverifier;
	
	public DocumentVerifier(ICertVerifier certverifier)
	{
		this.certverifier=certverifier;
	}

	@Override
	public VerifyResult verify(ISignedDocument signeddoc)
		throws DocryptException {
		// A null date lets getRealDateOfCheck choose the check date, and index 0 selects the first
		// signature.
		return verify(signeddoc,null,0);
	}
	
	@Override
	public VerifyResult verify(ISignedDocument signeddoc,int index)
	throws DocryptException {
		return verify(signeddoc,null,index);
	}

	@Override
	public VerifyResult verify(ISignedDocument signeddoc, Date dateOfCheck)
			throws DocryptException {
			return verify(signeddoc,dateOfCheck,0);
	}
	
	@Override
	public VerifyResult verify(ISignedDocument signeddoc, Date dateOfCheck,int index)
			throws DocryptException {
		LogUtil.log("verify START");
		// Only SignedDocument exposes the DOM trees needed here; any other implementation is
		// logged and answered with null, not an exception.
		if(signeddoc instanceof SignedDocument)
		{
			SignedDocument sdoc=(SignedDocument)signeddoc;
			try
			{
				// Binds the ds, XAdES 1.3.2 and XAdES 1.2.2 prefixes in one context, because
				// fetchAttributes and getDateFromSignature query both XAdES versions with it.
				Element nscontext=XMLUtils.createDSctx(sdoc.getXMLSignatureDocument(),
						"ds","http://www.w3.org/2000/09/xmldsig#",
					    "xades","http://uri.etsi.org/01903/v1.3.2#",
					    "xades122","http://uri.etsi.org/01903/v1.2.2#");
				// XPath positions start at 1, so index 0 becomes //ds:Signature[1]; the predicate
				// counts ds:Signature siblings under one parent, and selectSingleNode returns the
				// first match in document order.
				Element sigElement=(Element)XPathAPI.selectSingleNode(sdoc.getXMLSignatureDocument(),
						"//ds:Signature["+(index+1)+"]", nscontext);
				if (sigElement == null) {
				    throw new DocryptException("Podany dokument nie zawiera poprawnego podpisu");
				}
				// The base URI is empty; referenced content is instead supplied by the
				// OfflineResourceResolver registered below.
				XMLSignature signature = new XMLSignature(sigElement, "");
				Document xmldoc=sdoc.getXMLSignedDocument();
				// The parsed signed document is preferred, and the raw signed stream is the
				// fallback when no DOM is available.
				if(xmldoc!=null)
					signature.addResourceResolver(new OfflineResourceResolver(xmldoc));
				else
					signature.addResourceResolver(new OfflineResourceResolver(sdoc.getSignedStream()));
			    KeyInfo ki = signature.getKeyInfo();
				// The result starts as FAILED with D_INVALID_INTEGRITY, which is exactly what is
				// returned when checkSignatureValue reports false.
				VerifyResult verifyResult=new VerifyResult(VerifyResult.FAILED);
				verifyResult.setDetails(VerifyResult.D_INVALID_INTEGRITY);
				// Attributes are read before any check, so even a result with failed integrity
				// carries the signed and unsigned properties.
				fetchAttributes(verifyResult,sigElement,nscontext);
				if (ki != null) {
				    X509Certificate cert=signature.getKeyInfo().getX509Certificate();
				    if (cert != null) {
				    	verifyResult.setSignerCert(new Cert(cert));
				    	// Validates the references and the SignedInfo signature with the public
				    	// key of the embedded certificate only; certificate status is judged
				    	// afterwards by certverifier.
				    	boolean signatureValid=signature.checkSignatureValue(cert);
				    	if(signatureValid)
				    	{
				    		verifyResult.setState(VerifyResult.INCOMPLETE);
			    			int details=certverifier.certValid(cert,getRealDateOfCheck(dateOfCheck,sigElement,nscontext));
			    			// D_ALLOK maps to ALLOK, the four listed D_INCOMPLETE codes map to
			    			// INCOMPLETE, and any other code maps to FAILED; the raw code is
			    			// stored as details in every case.
			    			if(details==VerifyResult.D_ALLOK)
			    				verifyResult.setState(VerifyResult.ALLOK);
			    			else if(details==VerifyResult.D_INCOMPLETE_CLOSESTCRLVALID || details==VerifyResult.D_INCOMPLETE_CERTSUSPENDED || details==VerifyResult.D_INCOMPLETE_NOCRL || details==VerifyResult.D_INCOMPLETE_FETCHEDCRLNOTVALID)
			    				verifyResult.setState(VerifyResult.INCOMPLETE);
			    			else
			    				verifyResult.setState(VerifyResult.FAILED);
			    			verifyResult.setDetails(details);
			    			LogUtil.log("verify a result "+verifyResult.getState()+":"+verifyResult.getDetails());
			    			return verifyResult;
				    	}
				    	// Reached only when the signature value did not match, returning the
				    	// FAILED state prepared above.
				    	LogUtil.log("verify b result "+verifyResult.getState());
				    	return verifyResult;
			        } else {
			        	throw new DocryptException("Did not find a public key, so I can't check the signature");
			        }
				}
				else
					throw new DocryptException("Did not find a KeyInfo");
			} catch (Exception ex) {
				// Every failure is logged; a DocryptException is rethrown unchanged and any other
				// exception is wrapped, so callers only see DocryptException.
				LogUtil.log("verify exception "+ex.toString());
				if(ex instanceof DocryptException)
					throw (DocryptException)ex;
				throw new DocryptException(ex);
			}            
		}
		LogUtil.log("verify result null");
		return null;
	}
	/**
	 * Looks up XAdES 1.3.2 properties first and falls back to 1.2.2. Each element child becomes
	 * "<name>text</name>" using the node name with its document prefix and all descendant text
	 * joined. Nested structure is therefore lost and the text is not escaped, while whitespace
	 * text nodes between children are skipped.
	 */
	private void fetchAttributes(VerifyResult verifyResult,Element sigElement,Element nscontext)
	{
		try
		{
			Element sigPropsElement=(Element)XPathAPI.selectSingleNode(sigElement, "ds:Object/xades:QualifyingProperties/xades:SignedProperties/xades:SignedSignatureProperties",nscontext);
			if(sigPropsElement==null)
				sigPropsElement=(Element)XPathAPI.selectSingleNode(sigElement, "ds:Object/xades122:QualifyingProperties/xades122:SignedProperties/xades122:SignedSignatureProperties",nscontext);
			if(sigPropsElement!=null)
			{
				StringBuffer sigPropsBuffer=new StringBuffer();
				NodeList nodes=sigPropsElement.getChildNodes();
				for(int i=0;i<nodes.getLength();i++)
				{
					Node node=nodes.item(i);
					if(node instanceof Element)
						sigPropsBuffer.append("<"+node.getNodeName()+">"+node.getTextContent()+"</"+node.getNodeName()+">");
				}
				verifyResult.setSignedAttributes(sigPropsBuffer.toString());
			}
			// Same flattening for UnsignedSignatureProperties, and it is attempted even when no
			// signed properties were found.
			Element usigPropsElement=(Element)XPathAPI.selectSingleNode(sigElement, "ds:Object/xades:QualifyingProperties/xades:UnsignedProperties/xades:UnsignedSignatureProperties",nscontext);
			if(usigPropsElement==null)
				usigPropsElement=(Element)XPathAPI.selectSingleNode(sigElement, "ds:Object/xades122:QualifyingProperties/xades122:UnsignedProperties/xades122:UnsignedSignatureProperties",nscontext);
			if(usigPropsElement!=null)
			{
				StringBuffer usigPropsBuffer=new StringBuffer();
				NodeList nodes=usigPropsElement.getChildNodes();
				for(int i=0;i<nodes.getLength();i++)
				{
					Node node=nodes.item(i);
					if(node instanceof Element)
						usigPropsBuffer.append("<"+node.getNodeName()+">"+node.getTextContent()+"</"+node.getNodeName()+">");
				}
				verifyResult.setUnsignedAttributes(usigPropsBuffer.toString());
			}
		} catch (TransformerException ex) {
			new DocryptException(ex);
		}
	}

	/**
	 * Precedence is the caller's date, then the XAdES SigningTime, then the current time; a parse
	 * or XPath failure is swallowed here and falls through to the current time.
	 */
	private Date getRealDateOfCheck(Date dateOfCheck,Element sigElement,Element nscontext)
	{
		if(dateOfCheck!=null)
			return dateOfCheck;
		try
		{
			dateOfCheck=getDateFromSignature(sigElement,nscontext);
			if(dateOfCheck!=null)
				return dateOfCheck;
		}
		catch(DocryptException ex)
		{
		}
		return new Date();
	}
	
	private Date getDateFromSignature(Element sigElement,Element nscontext) throws DocryptException
	{
		if(sigElement!=null)
		{
			try
			{
				// Three lookups in turn: XAdES 1.3.2, then a path with unprefixed names that in
				// XPath 1.0 match only elements in no namespace, then XAdES 1.2.2.
				Element sigTimeElement=(Element)XPathAPI.selectSingleNode(sigElement, "ds:Object/xades:QualifyingProperties/xades:SignedProperties/xades:SignedSignatureProperties/xades:SigningTime",nscontext);
				if(sigTimeElement==null)
					sigTimeElement=(Element)XPathAPI.selectSingleNode(sigElement, "ds:Object/QualifyingProperties/SignedProperties/SignedSignatureProperties/SigningTime",nscontext);
				if(sigTimeElement==null)
					sigTimeElement=(Element)XPathAPI.selectSingleNode(sigElement, "ds:Object/xades122:QualifyingProperties/xades122:SignedProperties/xades122:SignedSignatureProperties/xades122:SigningTime",nscontext);
				// A signature without SigningTime yields the current time rather than null, so the
				// caller's fallback is not reached in this case.
				if(sigTimeElement==null)
					return new Date();
				String timeStr=sigTimeElement.getTextContent();
				// The pattern has no zone, so the text is read in the default time zone;
				// parse(String) stops after the seconds, so a trailing "Z", offset or fraction is
				// ignored rather than rejected.
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timeStr);
			} catch (ParseException ex) {
				throw new DocryptException(ex);
			} catch (TransformerException ex) {
				throw new DocryptException(ex);
			}
		}
		// Null comes back only when no signature element was given.
		return null;		
	}

	public void update(ISignedDocument signeddoc,int index) throws DocryptException
	{
		if(signeddoc instanceof SignedDocument)
		{
			SignedDocument sdoc=(SignedDocument)signeddoc;
			try
			{
				// Two separate contexts are built: ds to find the signature and etsi for XAdES
				// 1.3.2 properties.
				Element nscontext=XMLUtils.createDSctx(sdoc.getXMLSignatureDocument(),"ds","http://www.w3.org/2000/09/xmldsig#");
				Element nscontextetsi=XMLUtils.createDSctx(sdoc.getXMLSignatureDocument(),"etsi","http://uri.etsi.org/01903/v1.3.2#");
				Element sigElement=(Element)XPathAPI.selectSingleNode(sdoc.getXMLSignatureDocument(),
						"//ds:Signature["+(index+1)+"]", nscontext);
				if (sigElement == null) {
				    throw new DocryptException("Podany dokument nie zawiera poprawnego podpisu");
				}
				Document xmldoc=sdoc.getXMLSignatureDocument();
				// The leading // makes the path absolute despite the sigElement context, and the
				// parentheses make the position global, so index 0 takes the first
				// UnsignedSignatureProperties in the whole document.
				Element usigPropElement=(Element)XPathAPI.selectSingleNode(sigElement,
						"(//etsi:UnsignedSignatureProperties)["+(index+1)+"]", nscontextetsi);
				if (usigPropElement == null) {
				    throw new DocryptException("Podany dokument nie zawiera poprawnego podpisu (brak UnsignedSignatureProperties)");
				}
				// The signature document is modified in place; each call appends another
				// RevocationValues/CRLValues/EncapsulatedCRLValue chain after any existing
				// children, and the elements are created in the 1.3.2 namespace without a prefix.
				Element revocValuesElement=xmldoc.createElementNS("http://uri.etsi.org/01903/v1.3.2#","RevocationValues");
				usigPropElement.appendChild(revocValuesElement);
				Element crlValuesElement=xmldoc.createElementNS("http://uri.etsi.org/01903/v1.3.2#","CRLValues");
				revocValuesElement.appendChild(crlValuesElement);
				Element encCrlValueElement=xmldoc.createElementNS("http://uri.etsi.org/01903/v1.3.2#","EncapsulatedCRLValue");
				crlValuesElement.appendChild(encCrlValueElement);
				String crlStr=getCRL();
				// Only the text after the first ';' of the CRL string is stored; with no ';',
				// indexOf gives -1, the offset becomes 0 and the whole string is kept, for example
				// "a;XYZ" gives "XYZ".
				int crlDataPos=crlStr.indexOf(";")+1;
				crlStr=crlStr.substring(crlDataPos);
				Node encCrlValueText=xmldoc.createTextNode(crlStr);
				encCrlValueElement.appendChild(encCrlValueText);
			} catch (TransformerException ex) {
				throw new DocryptException(ex);
			}
		}
	}

	/**
	 * Set crl data to certverifier object which interface is ICertVerifier
	 * @param crlencoded crl data in string representation.
	 */
	@Override
	public void setCRL(String crlencoded) throws DocryptException
	{
		((OneCRLCertVerifier)certverifier).setCRL(crlencoded);
	}
	/**
	 * Get crl data from certverifier object which interface is ICertVerifier
	 * @return crl data in string representation
	 */
	@Override
	public String getCRL() throws DocryptException
	{
		return ((OneCRLCertVerifier)certverifier).getCRL();
	}

	/**
	 * Gets number of signatures in xml document
	 * @param signeddoc signed document
	 * @return number of signatures in document
	 */
	@Override
	public int getSignaturesCount(ISignedDocument signeddoc)
	throws DocryptException
	{
		if(signeddoc instanceof SignedDocument)
		{
			SignedDocument sdoc=(SignedDocument)signeddoc;
			// Counts every ds:Signature in the document, at any depth and under any parent.
			Element nscontext=XMLUtils.createDSctx(sdoc.getXMLSignatureDocument(),"ds","http://www.w3.org/2000/09/xmldsig#");
			NodeList signaturesNodeList=null;
			try {
				signaturesNodeList=XPathAPI.selectNodeList(sdoc.getXMLSignatureDocument(), "//ds:Signature",nscontext);
				return signaturesNodeList.getLength();
			} catch (TransformerException ex) {
				throw new DocryptException(ex);
			}
		}
		// Documents that are not SignedDocument report zero signatures.
		return 0;
	}

	@Override
	public ICert getSignerCert(ISignedDocument signeddoc)
			throws DocryptException {
		// Index 0 selects the first signature, as in verify.
		return getSignerCert(signeddoc,0);
	}

	@Override
	public ICert getSignerCert(ISignedDocument signeddoc,int index)
			throws DocryptException {
		if(signeddoc instanceof SignedDocument)
		{
			SignedDocument sdoc=(SignedDocument)signeddoc;
			try
			{
				Element nscontext=XMLUtils.createDSctx(sdoc.getXMLSignatureDocument(),"ds","http://www.w3.org/2000/09/xmldsig#");
				Element sigElement=(Element)XPathAPI.selectSingleNode(sdoc.getXMLSignatureDocument(),
						"//ds:Signature["+(index+1)+"]", nscontext);
				if (sigElement == null) {
				    throw new DocryptException("Podany dokument nie zawiera poprawnego podpisu");
				}
				// No resolver is registered because only KeyInfo is read here; the signature value
				// itself is never checked.
				XMLSignature signature = new XMLSignature(sigElement, "");
			    KeyInfo ki = signature.getKeyInfo();
				if (ki != null) {
				    X509Certificate cert=signature.getKeyInfo().getX509Certificate();
				    return new Cert(cert);
				}
				else
					throw new DocryptException("Did not find a KeyInfo");
			} catch (Exception ex) {
				// Same wrapping as verify, so any failure reaches the caller as a
				// DocryptException.
				if(ex instanceof DocryptException)
					throw (DocryptException)ex;
				throw new DocryptException(ex);
			}
		}
		return null;
	}
}
