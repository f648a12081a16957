package pl.pelritec.procertum.util.cert;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.util.HexUtil;

/**
 * Klasa przetwarzająca <code>X509Certificate</code>
 * 
 */
public class CertificateInfoUtil {

	/** Resources */
	private static final ResourceBundle bundle = ResourceBundle.getBundle( "pl/pelritec/procertum/util/cert/Messages" );
	
	/**
	 * Zwraca łańcuch postaci: <pre>&lsquo;Subject DN&rsquo;, SN=numer_seryjny</pre>
	 * np. <pre>CN=Imię i nazwisko, OU=Unit, O=Organizacja, L=Miasto, ST=Województwo, C=PL, SN=4A0D</pre>
	 * @param cert
	 * @param separator Separator
	 * @return
	 */
	public static String getSubjectAndSerialNumberString( X509Certificate cert, String separator )
	{
		// A null certificate gives an empty string here, while getSerialNumberString throws on
		// null. This check keeps the combined call from throwing.
		if( null == cert ) {
			return "";
		}
		
		// The label comes from the "Numer seryjny" key of the Messages bundle. If that key is
		// missing, getString throws MissingResourceException.
		return cert.getSubjectDN().toString() + separator + bundle.getString("Numer seryjny") + "=" + getSerialNumberString ( cert );
	}
	
	/**
	 * Zwraca szesnastkową reprezentację numeru seryjnego 
	 * pol - jeśli liczba znaków numeru seryjnego jest nieparzysta - zostanie 
	 * dodane wiodące zero z lewej strony, w celu utworzenia parzystej liczby znaków
	 * @param cert
	 * @return
	 */
	public static String getSerialNumberString( X509Certificate cert ) {
		if( null == cert ) {
			throw new IllegalArgumentException( "cert is null" );
		}
		
		BigInteger serial = cert.getSerialNumber();
		return getBigIntegerHexString( serial );
	}

	/**
	 * Zwraca ciąg znakow - numer podany w postaci <code>BigInteger</code> przekonwertowany do szesnastkowej reprezentacji
   * pol - jeśli liczba znaków numeru seryjnego jest nieparzysta - zostanie 
	 * dodane wiodące zero z lewej strony, w celu utworzenia parzystej liczby znaków
	 * @param bi
	 * @return Ciąg znakow - numer podany w postaci <code>BigInteger</code> przekonwertowany do szesnastkowej reprezentacji
	 */
	public static String getBigIntegerHexString( BigInteger bi ) {
		// Hex letters are upper-cased, so "4a0d" becomes "4A0D" in the output.
		String hexSerial = HexUtil.biToHex( bi ).toUpperCase();
	    // An odd digit count gets one leading zero, so "A0D" becomes "0A0D" and the digits pair up
	    // into whole bytes.
	    if ( hexSerial.length() % 2 != 0 ) {
	        hexSerial = StringUtils.leftPad( hexSerial , hexSerial.length() + 1, '0');
	    }

	    // This runs after padding, so its input length is always even.
	    hexSerial = pl.pelritec.procertum.util.StringUtils.addSpaces( hexSerial, 2 );
	    return hexSerial;
	}
	
	/**
	 * Zwraca łańcuch postaci: <pre>&lsquo;Subject DN&rsquo;, SN=numer_seryjny</pre>
	 * np. <pre>CN=Imię i nazwisko, OU=Unit, O=Organizacja, L=Miasto, ST=Województwo, C=PL, SN=4A0D</pre>
	 * @param cert
	 * @return
	 */
	public static String getSubjectAndSerialNumberString( X509Certificate cert ) {
		// The default separator ", " gives the documented "CN=..., SN=4A0D" form.
		return getSubjectAndSerialNumberString( cert, ", " );
	}
	
}
