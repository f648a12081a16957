/*
 * Resolves two fixed reference URIs from a source given at construction, for Apache XML Security
 * signature processing, so nothing is fetched. "external-xml-document" maps to the held DOM
 * document and "external-file" to the held stream. Each constructor sets only one source, and
 * engineCanResolve accepts only the URI that matches it.
 */
package pl.selvalor.security.docrypt.providers.apachexml;

import java.io.InputStream;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;

class OfflineResourceResolver extends ResourceResolverSpi {
	Document sourcedoc=null;
	private InputStream sourceStream;
	
	public OfflineResourceResolver(Document doc)
		{
			sourcedoc=doc;
		}
	
		public OfflineResourceResolver(InputStream sourcestream)
		{
			this.sourceStream=sourcestream;
		}
		
		@Override
		public XMLSignatureInput engineResolve(Attr uri, String BaseURI)
				throws ResourceResolverException {
			
			if(uri.getNodeValue().equals("external-xml-document"))
			{
				return new XMLSignatureInput(sourcedoc);
			}
			else if(uri.getNodeValue().equals("external-file"))
			{
				return new XMLSignatureInput(sourceStream);
			}
			// Any other URI value resolves to null.
			return null;
		}
		
		@Override
		public boolean engineCanResolve(Attr uri, String BaseURI) {
			if(sourcedoc!=null)
			{
				return uri.getNodeValue().equals("external-xml-document");
			}
			else if(sourceStream!=null)
			{
				return uri.getNodeValue().equals("external-file");
			}
			else return false;
		}
}
