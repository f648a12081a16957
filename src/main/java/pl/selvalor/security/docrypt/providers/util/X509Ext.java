/*
 * Turns one X.509 extension into display text. getName looks up a Polish label for the OID in a
 * fixed table, falls back to the OID itself, and appends "(krytyczne)" for critical extensions.
 * getStringValue unwraps the extension value and prints its ASN.1 content on one line.
 */
package pl.selvalor.security.docrypt.providers.util;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.util.ASN1Dump;

/**
 * Rozszerzenie certyfikatu X.509: czytelna nazwa i wartosc
 */
public class X509Ext
{
	/**
	 * Static and filled once during class initialisation; afterwards it is only read.
	 */
	private static final HashMap<String, String> NAMES = new HashMap<String, String>();
	static
	{
		NAMES.put("2.5.29.14", "Identyfikator klucza podmiotu");
		NAMES.put("2.5.29.15", "U\u017cycie klucza");
		NAMES.put("2.5.29.17", "Alternatywna nazwa podmiotu");
		NAMES.put("2.5.29.19", "Podstawowe ograniczenia");
		NAMES.put("2.5.29.31", "Punkty dystrybucji list CRL");
		NAMES.put("2.5.29.32", "Polityki certyfikacji");
		NAMES.put("2.5.29.35", "Identyfikator klucza urz\u0119du");
		NAMES.put("2.5.29.37", "Rozszerzone u\u017cycie klucza");
		NAMES.put("1.3.6.1.5.5.7.1.1", "Dost\u0119p do informacji o urz\u0119dzie");
		NAMES.put("1.3.6.1.5.5.7.1.3", "Deklaracje certyfikatu kwalifikowanego");
	}

	private String oid;
	private byte[] value;
	private boolean critical;

	/**
	 * @param value - wartosc rozszerzenia tak, jak zwraca ja X509Certificate.getExtensionValue
	 */
	public X509Ext(String oid, byte[] value, boolean critical)
	{
		this.oid = oid;
		this.value = value;
		this.critical = critical;
	}

	/**
	 * Nazwa rozszerzenia, dla nieznanych jego OID; rozszerzenia krytyczne oznaczone sa "(krytyczne)"
	 */
	public String getName()
	{
		String name = NAMES.containsKey(oid) ? NAMES.get(oid) : oid;
		return critical ? name + " (krytyczne)" : name;
	}

	public String getStringValue() throws IOException, ParseException
	{
		// The value from getExtensionValue is a DER OCTET STRING wrapping the real extension, so
		// it is parsed twice: once to take the octets, and again to parse them.
		byte[] octets = ((ASN1OctetString) ASN1Object.fromByteArray(value)).getOctets();
		// Prints the ASN.1 dump in verbose form, trims it and collapses each run of whitespace
		// into one space, so a multi-line dump becomes a single line.
		return ASN1Dump.dumpAsString(ASN1Object.fromByteArray(octets), true).trim().replaceAll("\\s+", " ");
	}
}
