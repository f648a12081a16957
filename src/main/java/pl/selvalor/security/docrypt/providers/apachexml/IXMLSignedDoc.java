/*
 * Declares access to a signature document, a signed document and a signed input stream.
 */
package pl.selvalor.security.docrypt.providers.apachexml;

import java.io.InputStream;

import org.w3c.dom.Document;

public interface IXMLSignedDoc {

	public Document getXMLSignatureDocument();

	public Document getXMLSignedDocument();

	public InputStream getSignedStream();
}
