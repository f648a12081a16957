/*
 * Signs SOAP envelopes with WS-Security through SignerFactory and WsSigner, from a PEM certificate
 * and a PKCS#8 key given as paths or as bytes, and checks each result on its own with Apache XML
 * Security. A signed message must have one Security header with a Timestamp and a
 * BinarySecurityToken, and a body whose text is unchanged. Its signature's first reference must
 * point at the body's wsu:Id and validate against the certificate. A signer built once is reused
 * for several messages. Text that is not XML must be refused with a DocryptException that wraps
 * the parser's SAXException.
 */
package pl.selvalor.security.docrypt.ws.apachexml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.IdResolver;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.selvalor.security.docrypt.DocryptException;

/**
 * WS-Security signatures are checked with xmlsec: WSS4J 1.6's own engine verifies through the
 * JDK's XML signature provider, which refuses rsa-sha1 under JDK 17's secure validation.
 */
public class WsSignerTest {

    static final String CERT = "src/test/resources/pki/signer.pem";
    static final String KEY = "src/test/resources/pki/signer.p8";
    static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    /**
     * The content becomes the only text in the body, so the body's text content must equal it
     * after signing.
     */
    static String soap(String content) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/>"
                + "<soap:Body><m:zapytanie xmlns:m=\"urn:test\">" + content + "</m:zapytanie></soap:Body></soap:Envelope>";
    }

    static void assertSignedBody(String signed, String content) throws Exception {
        // xmlsec must be initialised before an XMLSignature is built from an element.
        Init.init();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for every getElementsByTagNameNS lookup below.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(signed.getBytes("UTF-8")));
        Element security = (Element) doc.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security").item(0);
        assertEquals(1, security.getElementsByTagNameNS(WSU, "Timestamp").getLength());
        assertEquals(1, security.getElementsByTagNameNS(security.getNamespaceURI(), "BinarySecurityToken").getLength());
        Element body = (Element) doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        assertEquals(content, body.getTextContent());
        String id = body.getAttributeNS(WSU, "Id");
        // Registers the body under its wsu:Id so that the signature's #id reference can be
        // resolved to it during the check.
        IdResolver.registerElementById(body, id);
        XMLSignature signature = new XMLSignature((Element) security.getElementsByTagNameNS(
                "http://www.w3.org/2000/09/xmldsig#", "Signature").item(0), "");
        // The first reference must point exactly at the body.
        assertEquals("#" + id, signature.getSignedInfo().item(0).getURI());
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(CERT));
        // checkSignatureValue checks the signature value and its references against the
        // certificate's public key.
        assertTrue(signature.checkSignatureValue(cert));
    }

    @Test
    public void signsSoapBody() throws Exception {
        assertSignedBody(SignerFactory.sign(CERT, KEY, soap("123")), "123");
    }

    @Test
    public void signerIsReusedAndTakesBytes() throws Exception {
        // One instance signs two messages in a row, and each result must verify on its own.
        WsSigner signer = SignerFactory.getInstance(CERT, KEY);
        assertSignedBody(SignerFactory.sign(soap("pierwsze"), signer), "pierwsze");
        assertSignedBody(SignerFactory.sign(soap("drugie"), signer), "drugie");
        byte[] cert = IOUtils.toByteArray(new FileInputStream(CERT));
        byte[] key = IOUtils.toByteArray(new FileInputStream(KEY));
        // The certificate and key passed as bytes must give the same kind of signature as the file
        // paths.
        assertSignedBody(SignerFactory.sign(cert, key, soap("bajty")), "bajty");
        assertSignedBody(SignerFactory.getInstance(cert, key).sign(soap("instancja")), "instancja");
    }

    @Test
    public void refusesMessageThatIsNotXml() throws Exception {
        try {
            SignerFactory.sign(CERT, KEY, "to nie jest XML");
            fail();
        } catch (DocryptException e) {
            // Text that is not XML is expected to fail in parsing, with the parser's SAXException
            // kept as the cause.
            assertTrue(e.getCause() instanceof org.xml.sax.SAXException);
        }
    }
}
