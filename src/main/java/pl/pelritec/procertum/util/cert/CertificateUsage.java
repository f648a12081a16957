package pl.pelritec.procertum.util.cert;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;

public class CertificateUsage 
{
	private static final String ID_TIME_STAMPING = "1.3.6.1.5.5.7.3.8";
	/**
	 * Sprawdzenie, czy certyfikat otwartego klucza jest przeznaczony do znakowania czasem.
	 * @param cert - certyfikat otwartego klucza
	 * @return true -> czas potwierdza dany certyfikat (nadaje "czasówki")
	 * @throws CertificateParsingException
	 */
	public static boolean isForTimeStamping (X509Certificate cert) throws CertificateParsingException
	{
		// Returns null when the certificate has no extended key usage extension. Throws
		// CertificateParsingException when the extension cannot be decoded.
		List<String> extKeyUsageList = cert.getExtendedKeyUsage();
		boolean forTimeStamping = false;
		// brak rozszerzenia ExtendedKeyUsage
		if (extKeyUsageList == null)
		{
			return forTimeStamping;
		}
		for (String oid: extKeyUsageList)
		{
			// Requires an exact match on the dotted OID string. Any other listed purpose is
			// ignored.
			if (oid.compareTo(ID_TIME_STAMPING)==0)
			{
				forTimeStamping=true;
				break;
			}
		}
		return forTimeStamping;
	}
}
