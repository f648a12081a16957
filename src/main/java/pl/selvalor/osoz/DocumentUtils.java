/*
 * Validates an XML order document against a schema chosen by its type, then rewrites it for
 * sending. The full original text is encrypted with a public key and stored in a new "dokument"
 * element under "zlecenie", and the "naglowek" element is moved after it. The first "pacjent" and
 * first "swiadczeniodawca" elements are then stripped from the clear copy, which is serialized
 * without an XML declaration. Parse, schema, transform and digest failures are logged and rethrown
 * as DocryptException.
 */
package pl.selvalor.osoz;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.providers.apachexml.Encrypter;
import pl.selvalor.security.docrypt.providers.util.LogUtil;

public class DocumentUtils {

	/**
	 * Carries no data; in this class it only serves as the cause inside a DocryptException, so
	 * callers can spot validation failures by the cause's type.
	 */
	static class ZlecenieValidationException extends Exception {

	}

	/**
	 * typ picks the schema file and decides whether "id-laboratorium" is set, which happens only
	 * for "ZPS_ZLC"; the result is the rewritten XML as a string.
	 */
	public static String prepareDoc(String doc, String idLaboratorium, String publicKey, String algorithm, String typ) throws DocryptException {
		try {
			validate(doc, typ);
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// DOCTYPE declarations are rejected to keep external entities out
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// The string is parsed as characters, here and in validate.
			Document xmlDoc = documentBuilder.parse(new InputSource(new StringReader(doc)));
			Element dokument = xmlDoc.createElement("dokument");
			// Yields 40 lowercase hex characters, the SHA-1 of the key text's UTF-8 bytes, so the
			// receiver can tell which key was used without it being sent.
			String publicKeySha1 = DocumentUtils.sha1(publicKey, "UTF8");
			if("ZPS_ZLC".equals(typ)) {
				dokument.setAttribute("id-laboratorium", idLaboratorium);
			}
			dokument.setAttribute("klucz-publiczny", publicKeySha1);

			// encryption
			Encrypter encrypter = new Encrypter();
			// The original input string is encrypted, not the DOM, so the ciphertext still holds
			// the pacjent and swiadczeniodawca data that are removed from the clear part below.
			dokument.setTextContent(encrypter.encrypt(doc, publicKey, algorithm));

			// item(0) takes the first match in document order, or null; the document must contain
			// a zlecenie element, or appendChild throws NullPointerException.
			Node naglowek = xmlDoc.getElementsByTagName("naglowek").item(0);
			Node zlecenie = xmlDoc.getElementsByTagName("zlecenie").item(0);
			// Appending dokument first and then re-appending naglowek leaves naglowek as the last
			// child, after dokument; naglowek must be a direct child of zlecenie for removeChild
			// to succeed.
			zlecenie.appendChild(dokument);
			if(naglowek != null) {
				zlecenie.appendChild(zlecenie.removeChild(naglowek));
			}
			Node pacjentNode;
			// Only the first occurrence is removed, wherever it sits in the tree.
			if((pacjentNode = xmlDoc.getElementsByTagName("pacjent").item(0)) != null) {
				pacjentNode.getParentNode().removeChild(pacjentNode);
			}
			Node swiadczeniodawcaNode;
			if((swiadczeniodawcaNode = xmlDoc.getElementsByTagName("swiadczeniodawca").item(0)) != null) {
				swiadczeniodawcaNode.getParentNode().removeChild(swiadczeniodawcaNode);
			}

			StringWriter writer = new StringWriter();
			StreamResult streamResult = new StreamResult(writer);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(xmlDoc), streamResult);
			return writer.getBuffer().toString();
		} catch(SAXException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch(ParserConfigurationException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch(TransformerException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch(IOException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch(NoSuchAlgorithmException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		}
	}

	private static void validate(String doc, String typ) throws DocryptException {
		try {
			// The schema is read through the system class loader at
			// pl/selvalor/osoz/xsd/<typ>_DO.xsd, so typ "ZPS_ZLC" needs ZPS_ZLC_DO.xsd on that
			// class path.
			InputStream stream = ClassLoader.getSystemResourceAsStream(DocumentUtils.class.getPackage().getName().replace('.', '/')
					+ "/xsd/" + typ + "_DO.xsd");
			if(stream == null) throw new DocryptException("Dla podanego typu dokumentu (" + typ + ") nie znaleziono schematu walidacji",
					new ZlecenieValidationException());
			Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new Source[] {
				new StreamSource(stream)
			});
			// newSchema has already read the stream, so it can be closed before parsing.
			stream.close();
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			documentBuilderFactory.setSchema(schema);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			final List<String> errors = new ArrayList<String>();
			// Problems are collected instead of thrown, so one parse can report several errors in
			// the log.
			documentBuilder.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(SAXParseException exception) throws SAXException {
					errors.add(exception.getMessage());
				}

				@Override
				public void fatalError(SAXParseException exception) throws SAXException {
					errors.add(exception.getMessage());
				}

				@Override
				public void error(SAXParseException exception) throws SAXException {
					errors.add(exception.getMessage());
				}
			});
			documentBuilder.parse(new InputSource(new StringReader(doc)));
			if(errors.size() > 0) LogUtil.log("Wystąpiły błędy walidacji");
			for(String error : errors) {
				LogUtil.log(error);
			}
			// Only the first error reaches the message, e.g.
			// "pl.selvalor.osoz.DocumentUtils$ZlecenieValidationException<error>first
			// message</error>".
			if(errors.size() > 0) {
				ZlecenieValidationException e = new ZlecenieValidationException();
				throw new DocryptException(e.getClass().getName() + "<error>" + errors.get(0) + "</error>", e);
			}
		} catch(IOException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getMessage(), new ZlecenieValidationException());
		} catch(SAXException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getMessage(), new ZlecenieValidationException());
		} catch(ParserConfigurationException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getMessage(), new ZlecenieValidationException());
		}
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. For byte -85 (0xAB), the
	 * byte widens to 0xFFFFFFAB, >>> 4 gives 0x0FFFFFFA, and the 0x0F mask leaves 10, giving 'a';
	 * the low nibble 11 gives 'b'. Without the mask, sign extension would give wrong digits.
	 */
	private static String convToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for(int i = 0; i < data.length; i++) {
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			// The post-increment test is true once, so the body runs exactly twice per byte.
			do {
				if((0 <= halfbyte) && (halfbyte <= 9)) buf.append((char)('0' + halfbyte));
				else
					buf.append((char)('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * kodowanie is a charset name; an unknown one throws UnsupportedEncodingException before any
	 * hashing.
	 */
	public static String sha1(String text, String kodowanie) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] textBytes = text.getBytes(kodowanie);
		md.update(textBytes, 0, textBytes.length);
		return convToHex(md.digest());
	}

}
