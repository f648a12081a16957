package pl.selvalor.security.docrypt.providers.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Pomocnicze metody XML
 */
public class XMLUtils
{
	/**
	 * Tworzy element kontekstu przestrzeni nazw dla XPathAPI.
	 *
	 * @param doc - dokument, w ktorym tworzony jest element
	 * @param prefixesAndNamespaces - pary prefiks, przestrzen nazw
	 */
	public static Element createDSctx(Document doc, String... prefixesAndNamespaces)
	{
		Element nscontext = doc.createElementNS(null, "namespaceContext");
		for (int i = 0; i + 1 < prefixesAndNamespaces.length; i += 2)
		{
			nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefixesAndNamespaces[i], prefixesAndNamespaces[i + 1]);
		}
		return nscontext;
	}
}
