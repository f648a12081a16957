/*
 * Holds a parsed XML signature together with what it signs: the signature DOM, plus either a DOM
 * of the signed material or an unread stream of it. Constructors that take text or streams parse
 * with a namespace-aware DOM builder. For the signature they require a ds:Signature element
 * somewhere in the tree and throw NoSignatureException when there is none. The constructors that
 * take DOMs store them unchecked. The string getters turn one of the two DOMs back into text in
 * plain, canonical or declaration-free form.
 */
package pl.selvalor.security.docrypt.providers.apachexml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.serialize.DOMSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.ISignedDocument;

public class SignedDocument implements ISignedDocument, IXMLSignedDoc {

	/**
	 * Assigned by every constructor; the XML string getters serialize this tree.
	 */
	private Document signaturedocument;
	/**
	 * Null for the constructors that take only the signature, or a signature plus a stream.
	 */
	private Document signeddocument;
	/**
	 * Set only by the constructor that takes a signature string and a stream; it is returned
	 * unread.
	 */
	private InputStream signedstream;
	

	SignedDocument(String contentstr) throws DocryptException {
		signaturedocument = loadFromString(contentstr);
	}

	SignedDocument(String sig, String sigmat) throws DocryptException {
		signaturedocument = loadFromString(sig);
		// the signed material of a detached signature holds no ds:Signature
		signeddocument = loadFromIS(new InputSource(new StringReader(sigmat)), false);
	}

	public SignedDocument(InputStream signaturestream) throws DocryptException {
		signaturedocument = loadFromStream(signaturestream);
	}

	/**
	 * The signature is parsed and the signed data is kept as a stream, so getXMLSignedDocument
	 * returns null.
	 */
	SignedDocument(String signaturestr, InputStream signedstream) throws DocryptException {
		signaturedocument = loadFromString(signaturestr);
		this.signedstream = signedstream;
	}
	
	/**
	 * Enveloped case: because both fields refer to one tree, getEmbededXMLString and getXMLString
	 * return the same text.
	 */
	SignedDocument(Document doc) {
		signaturedocument = doc;
		signeddocument = doc;
	}

	SignedDocument(Document signaturedoc, Document signeddoc) {
		signaturedocument = signaturedoc;
		signeddocument = signeddoc;
	}
	
	
	
	/**
	 * Serializes the signed DOM into bytes, then decodes them as UTF-8; every JVM supports the
	 * UTF8 charset name.
	 */
	public String getEmbededXMLString() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XMLUtils.outputDOM(signeddocument, os);
		try {
			return os.toString("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Canonical XML 1.0 with comments over the whole signed DOM. It returns null if
	 * canonicalization fails. Canonical XML is UTF-8, and the bytes are decoded as such.
	 */
	public String getXMLStringCanon() {
		
		Canonicalizer c14n;
		try {
			c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
			return new String(c14n.canonicalizeSubtree(signeddocument), StandardCharsets.UTF_8);
		} catch (CanonicalizationException ex) {
		} catch (InvalidCanonicalizerException ex) {
		}
		return null;
	}	
	
	public String getXMLString() {
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	XMLUtils.outputDOM(signaturedocument, os);
	try {
		return os.toString("UTF8");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		return null;
	}
	
}
	
	/**
	 * Uses the Xerces serializer: the output has no XML declaration, no indentation and "\n" line
	 * ends, which differs from getXMLString. A serialization I/O failure is printed and null is
	 * returned.
	 */
	public String getXMLStringEx() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			OutputFormat format = new OutputFormat();
			format.setOmitXMLDeclaration(true); 
			format.setIndenting(false);
			format.setPreserveSpace(false);
			format.setLineSeparator("\n");
			format.setMethod("text/xml");
			XMLSerializer serial = new XMLSerializer(os, format);
		    DOMSerializer domserial = serial.asDOMSerializer();
			domserial.serialize(signaturedocument);
			try {
				return os.toString("UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}


	/**
	 * As an inner class it can be created from loadFromIS. Because it extends DocryptException, it
	 * passes through code that declares DocryptException until a caller catches it specifically.
	 */
	public class NoSignatureException extends DocryptException {
		private static final long serialVersionUID = -5006250453964073851L;
		
		public NoSignatureException(String message) {
			super(message);
		}
	}

	/**
	 * withsignature is true for signature content and false for signed material, which skips the
	 * ds:Signature check. SAX, I/O and parser-configuration errors are all wrapped in
	 * DocryptException.
	 */
	private Document loadFromIS(InputSource is, boolean withsignature) throws DocryptException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setAttribute("http://xml.org/sax/features/namespaces",
				Boolean.TRUE);
		try {
			// no external entities from untrusted input
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new IgnoreAllErrorHandler());
			Document doc = db.parse(is);
			if (doc != null && withsignature) {
			// Binds the ds prefix to the XML-DSig namespace so the XPath query can resolve
			// ds:Signature.
			Element nscontext = pl.selvalor.security.docrypt.providers.util.XMLUtils.createDSctx(
					doc, "ds", Constants.SignatureSpecNS);
			Element sigElement;
			try {
				// Only existence is tested: the query looks anywhere in the tree, enveloped or
				// not, and the element found is not kept.
				sigElement = (Element) XPathAPI.selectSingleNode(
						doc,
						"//ds:Signature[1]", nscontext);
			} catch (TransformerException e) {
				throw new DocryptException(e);
			}
			if (sigElement == null) {
				throw new NoSignatureException(
						"Dokument nie zawiera poprawnego podpisu");
			}
			}
			return doc;
		} catch (SAXException e) {
			throw new DocryptException(e);
		} catch (IOException e) {
			throw new DocryptException(e);
		} catch (ParserConfigurationException e) {
			throw new DocryptException(e);
		}
	}
	
	private Document loadFromString(String content) throws DocryptException {
		return loadFromIS(new InputSource(new StringReader(content)), true);
	}
	
	private Document loadFromStream(InputStream signaturestream) throws DocryptException {
		// A byte stream lets the parser detect the encoding from the BOM or XML declaration,
		// whereas loadFromString reads characters that are already decoded.
		return loadFromIS(new InputSource(signaturestream), true);
	}
	
	/**
	 * Returns the live DOM, not a copy, so a caller's changes are seen by later getters.
	 */
	public Document getXMLSignatureDocument() {
		return signaturedocument;
	}

	public Document getXMLSignedDocument() {
		return signeddocument;
	}

	public InputStream getSignedStream() {
		return signedstream;
	}

}
