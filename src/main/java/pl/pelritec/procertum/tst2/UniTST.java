package pl.pelritec.procertum.tst2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.CLIDEInfo;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.transport.HttpTransport;

/**
* <p>
* Klasa umo¿liwia pobieranie znaczników czasu.
* </p>
* <p>
* Wykorzystuje bibliotekê organizacji BouncyCastle.
* </p>
* 
*/
public class UniTST 
{	
	static 
	{
		Security.addProvider(new BouncyCastleProvider());
	}

	private static final Logger log = LoggerFactory.getLogger(UniTST.class);
	private static final String TIMESTAMP_QUERY_TYPE = "application/timestamp-query";
	
	private Set<X509Certificate> trustedCerts;
	private URL tsaURL = null;
	private DERObjectIdentifier req_policy = null;


	/**
	 * Zwraca instancjê obiektu UniTST.
	 */
	public static UniTST getInstance()
	{
		return new UniTST();
	}

	/** Konstruktor. Wewnatrz ladujemy ks trusted */
	UniTST()
	{
		// Zaladuj keystore z trusted
		trustedCerts = new HashSet<X509Certificate>();
		String resource = "ks/trusted.ks";
		
		InputStream in = getClass().getClassLoader().getResourceAsStream(resource);
		if (in == null)
			throw new RuntimeException("Can't load resource: "+resource);

		try 
		{
			KeyStore keystore = KeyStore.getInstance("JKS");
			keystore.load(in, "".toCharArray()); 

			Enumeration<String> aliases = keystore.aliases();
			while (aliases.hasMoreElements()) 
			{
				String alias = aliases.nextElement();
				if (keystore.isCertificateEntry(alias)) 
				{
					X509Certificate cert = (X509Certificate)keystore.getCertificate(alias);
					trustedCerts.add(cert);
				}
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException("Can't load keystore: "+resource, e);
		}
	}
	
	
	/**
	 * Pobiera znacznik czasu dla przekazanych danych.
	 * 
	 * @param is strumieñ danych, dla których ma byæ liczony znacznik czasu,
	 * parametr nie mo¿e byæ null.
	 * @return zakodowany obiekt TimeStampToken (PKCS#7),
	 * @throws IllegalArgumentException je¿eli parametr is ma wartoœæ null,
	 * @throws NoSuchAlgorithmException je¿eli wystêpuje b³¹d podczas liczenia
	 *         wartoœci skrótu
	 * @throws IOException je¿eli wyst¹pi³ b³¹d podczas odczytu danych ze strumienia
	 * @throws PKIException je¿eli b³¹d nie jest potrzebny zwracaæ b³¹d typu
	 *         UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST
	 * @throws UniTSTException je¿eli wystêpuje b³¹d
	 */
	public byte[] getTimeStamp(InputStream is) 
	throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException
	{
		if (null == is)
		{
			throw new IllegalArgumentException("is is null");
		}
		
		byte[] hash = null;
		
		try
		{
			hash = Digest.digest(is, "SHA");
		}
		catch (NoSuchAlgorithmException e)
		{
			log.error("B\u0142\u0105d podczas pobierania znacznika czasu", e);
			
			throw e;
		}
		
		return getTimeStampFromHash(hash);
	}
	
	/**
	 * Pobiera znacznik czasu dla przekazanych danych.
	 * 
	 * @param data dane dla których ma byæ liczony znacznik czasu, parametr
	 * nie mo¿e byæ null.
	 * @return zakodowany obiekt TimeStampToken (PKCS#7)
	 * @throws IllegalArgumentException je¿eli parametr data ma wartoœæ null.
	 * @throws NoSuchAlgorithmException je¿eli wystêpuje b³¹d podczas liczenia
	 *         wartoœci skrótu
	 * @throws PKIException je¿eli wystêpuje niekrytyczny b³¹d ogólny np.
	 *         Nie zosta³ ustawiony adres serwera TSA
	 * @throws UniTSTException je¿eli wystêpuje b³¹d krytyczny
	 * @throws IOException je¿eli wyst¹pi³ b³¹d podczas odczytu danych ze strumienia
	 */
	public byte[] getTimeStamp(byte[] data) 
	throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException
	{
		if (null == data)
		{
			throw new IllegalArgumentException("data is null");
		}
		
		byte[] hashed_message = null;

		try
		{
			String algName = "SHA1";
			log.debug("Obliczanie skr\u00f3tu " + algName + " z danych");
			MessageDigest md = MessageDigest.getInstance(algName);
			md.update(data);
			hashed_message =  md.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			log.error("B\u0142\u0105d podczas pobierania znacznika czasu", e);
			
			throw e;
		}
		
		return getTimeStampFromHash(hashed_message);
	}
	
	/**
	 * Pobiera znacznik czasu dla przekazanych danych.
	 * 
	 * @param is strumieñ danych, dla których ma byæ liczony znacznik czasu,
	 * parametr nie mo¿e byæ null.
	 * @param certificate Certyfikat podpia¿¹cy ¿¹danie w protokole HTTP/TST
	 * @param key Klucz prywatny do podpisu
	 * @return zakodowany obiekt TimeStampToken (PKCS#7),
	 * @throws IllegalArgumentException je¿eli parametr is ma wartoœæ null,
	 * @throws IOException je¿eli wyst¹pi³ b³¹d podczas odczytu danych ze strumienia
	 * @throws PKIException je¿eli b³¹d nie jest potrzebny zwracaæ b³¹d typu
	 *         UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST
	 * @throws UniTSTException je¿eli wystêpuje b³¹d
	 */
	public byte[] getTimeStampTokenAuth(InputStream is, X509Certificate certificate, PrivateKey key) 
	throws IOException, PKIException
	{
		if (null == is)
		{
			throw new IllegalArgumentException("is is null");
		}
		
		byte[] hash = null;
		
		try 
		{
			hash = Digest.digest(is, "SHA");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			log.error("B\u0142\u0105d podczas pobierania znacznika czasu", e);
			
			
			throw new UniTSTException(e);
		}
		
		return getTimeStampTokenFromHashAuth(hash, certificate, key);
	}
	
	/**
	 * Pobiera odpowiedŸ serwera TSA
	 * @param hash
	 * @param certificate
	 * @param key
	 * @return
	 * @throws IOException
	 * @throws PKIException
	 */
	public byte[] getTimeStampResponseFromHashAuth(byte[] hash, X509Certificate certificate, PrivateKey key) 
	throws IOException, PKIException
	{
		
		checkHash(hash);
		
		if (null == tsaURL)
		{
			log.error("Nie zosta\u0142 ustawiony adres serwera TSA");
			
			throw new IllegalStateException("Nie zosta\u0142 ustawiony adres serwera TSA");
		}
		
		try
		{
			String url = tsaURL.toString();
			tsaURL = new URL(url);
		}
		catch (MalformedURLException e)
		{
			log.error("B\u0142\u0105d podczas ustawiania adresu serwera znacznika czasu", e);
			
			
		}
		
		TimeStampRequest request = null;
		byte[] signedRequest = null;
		try 
		{
			request = createTimeStampReq(hash);
		} 
		catch (Exception e) 
		{
			log.error("B\u0142\u0105d podczas generowania \u017c\u0105dania TimeStampReq", e);
			
			throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
		}
		
		try 
		{
			signedRequest = signTimeStampReq(request, certificate, key);
		} 
		catch (Exception e) 
		{
			log.error("B\u0142\u0105d podczas podpisywania \u017c\u0105dania TimeStampReq", e);
			
			throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
		}
		
		byte[] responseBytes = HttpTransport.doPOST(signedRequest, tsaURL, TIMESTAMP_QUERY_TYPE);
		
		TimeStampResponse response = null;
		try 
		{
			response = new TimeStampResponse(responseBytes);
		} 
		catch (TSPException e1)
		{
			log.error("B\u0142\u0105d podczas dekodowania obiektu TimeStampResp", e1);
			
			throw new UniTSTException(e1, PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_RESP);
		}
		
		try
		{
			checkTimeStampResponse(request, hash, TimeStampResp.getInstance(new ASN1InputStream(new ByteArrayInputStream(responseBytes)).readObject()));
		} 
		catch (TSPException e1)
		{
			log.error("B\u0142\u0105d podczas sprawdzania obiektu TimeStampResp", e1);
			
			throw new UniTSTException(e1, PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_RESP);
		}
		
		return response.getEncoded();
	}

	/**
	 * Podpisuje ¿¹danie znacznika czasu z u¿yciem klucza prywatnego
	 * @param request ¯¹danie znacznika czasu
	 * @param certificate 
	 * @param key
	 * @return podpisane ¿¹danie
	 * @throws CertificateEncodingException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws CMSException
	 * @throws IOException
	 * @throws PKIException
	 */
	private byte[] signTimeStampReq(TimeStampRequest request,
			X509Certificate certificate, PrivateKey key) 
	throws CertificateEncodingException,
			CertificateException, NoSuchAlgorithmException, CMSException,
			IOException, PKIException 
	{
		ByteArrayInputStream is = new ByteArrayInputStream(request.getEncoded());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] signedRequest = null;
		try 
		{
			CertStore certsAndCRLs = CertStore.getInstance("Collection",
			        new CollectionCertStoreParameters(Arrays.asList(new X509Certificate[] {certificate })), "BC");
		    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		    
		    CMSAttributeTableGenerator signedAttrGen = new DefaultSignedAttributeTableGenerator()
		    {
		    	@Override
		    	public AttributeTable getAttributes(Map map) {
		    		AttributeTable attributes = super.getAttributes(map);
		    		Hashtable hashtable = attributes.toHashtable();
		    		
		    		CLIDEInfo clideInfo = new CLIDEInfo();
		    		hashtable.put(clideInfo.getAttrType(), clideInfo);
		    		
		    		return new AttributeTable(hashtable);
		    	}
		    };
		    
		    
		    gen.addSigner(key, certificate, CMSSignedDataGenerator.DIGEST_SHA1, signedAttrGen, null);
		    gen.addCertificatesAndCRLs(certsAndCRLs);
		    CMSProcessable data = new CMSProcessableByteArray(IOUtils.toByteArray(is));
		    CMSSignedData signed = gen.generate(data, true, (Provider)null);
		    
		    os.write(signed.getEncoded());
		    
		    signedRequest = os.toByteArray();
		} 
		catch (Exception e) 
		{
			log.error("B\u0142\u0105d podczas podpisywania \u017c\u0105dania TimeStampReq", e);
			
			throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
		}
		
		return signedRequest;
	}

	/**
	 * Pobiera znacznik czasu dla przekazanej wartoœci skrótu.
	 * 
	 * @param hash wartoœæ skrótu, hash nie mo¿e byæ nullem
	 * @param certificate Certyfikat podpia¿¹cy ¿¹danie w protokole HTTP/TST
	 * @param key Klucz prywatny do podpisu
	 * @return zakodowany obiekt TimeStampToken (PKCS#7)
	 * @throws IllegalArgumentException je¿eli hash ma wartoœæ null
	 * @throws PKIException je¿eli przekazanej wartoœci skrótu nie mo¿e byæ
	 *         przetworzona, wyst¹pi³ niekrytyczny b³¹d ogólny
	 * @throws UniTSTException je¿eli wyst¹pi³ b³¹d krytyczny, np.
	 *         b³êdna odpowiedŸ TST
	 * @throws IOException je¿eli wyst¹pi³ b³¹d podczas odczytu danych ze strumienia
	 */
	public byte[] getTimeStampTokenFromHashAuth(byte[] hash, X509Certificate certificate, PrivateKey key) 
	throws IOException, PKIException
	{
		byte[] timeStampResponseBytes = getTimeStampResponseFromHashAuth(hash, certificate, key);
		
		try 
		{
			return new TimeStampResponse(timeStampResponseBytes).getTimeStampToken().getEncoded();
		} 
		catch (TSPException e1) 
		{
			log.error("B\u0142\u0105d podczas dekodowania TimeStampResponse/TimeStampToken", e1);
			
			throw new UniTSTException(e1, PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN, "B\u0142\u0105d podczas dekodowania obiektu TimeStampToken");
		}
	}

	/**
	 * Pobiera znacznik czasu dla przekazanej wartoœci skrótu.
	 * 
	 * @param hash wartoœæ skrótu, hash nie mo¿e byæ nullem
	 * @return zakodowany obiekt TimeStampToken (PKCS#7)
	 * @throws IllegalArgumentException je¿eli hash ma wartoœæ null
	 * @throws PKIException je¿eli przekazanej wartoœci skrótu nie mo¿e byæ
	 *         przetworzona, wyst¹pi³ niekrytyczny b³¹d ogólny
	 * @throws UniTSTException je¿eli wyst¹pi³ b³¹d krytyczny, np.
	 *         b³êdna odpowiedŸ TST
	 * @throws IOException je¿eli wyst¹pi³ b³¹d podczas odczytu danych ze strumienia
	 */
	public byte[] getTimeStampFromHash(byte[] hash)
	throws UniTSTException, PKIException, IOException
	{
		checkHash(hash);
		
		if (null == tsaURL)
		{
			log.error("Nie zosta\u0142 ustawiony adres serwera TSA");
			
			throw new IllegalStateException("Nie zosta\u0142 ustawiony adres serwera TSA");
		}
		
		TimeStampRequest request = null;
		TimeStampResp response = null;
		try 
		{
			request = createTimeStampReq(hash);
		} 
		catch (PKIException e) 
		{
			log.error("B\u0142\u0105d podczas generowania \u017c\u0105dania TimeStampReq", e);
			
			throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
		}
		
		try
		{
			response = sendRequest(request, tsaURL);
		}
		catch (MalformedURLException e)
		{
			log.error("B\u0142\u0105d podczas wysy\u0142ania \u017c\u0105dania do serwera znacznika czasu", e);
			
			throw e;
		}
		catch (SocketException e)
		{
			log.error("B\u0142\u0105d podczas wysy\u0142ania \u017c\u0105dania do serwera znacznika czasu", e);
			
			throw new SocketException("B\u0142\u0105d podczas po\u0142\u0105czenia z serwerem: " + tsaURL + ".\n" + e.getMessage());
		}
		catch (IOException e)
		{
			log.error("B\u0142\u0105d podczas wysy\u0142ania \u017c\u0105dania do serwera znacznika czasu", e);
			
			throw e;
		}
		catch (TSPException e)
		{
			log.error("B\u0142\u0105d podczas wysy\u0142ania \u017c\u0105dania do serwera znacznika czasu", e);
			
			throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_RESP);
		}
		
		try
		{
			checkTimeStampResponse(request, hash, response);
		}
		catch (TSPException e)
		{
			log.error("B\u0142\u0105d podczas veryfikacji odpowiedzi otrzymanej z serwera znacznika czasu", e);
			
			throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN);
		}
		
		return response.getTimeStampToken().getEncoded();
	}
	
	private void checkTimeStampResponse(TimeStampRequest request,
			byte[] hash,
			TimeStampResp response) 
	throws PKIException, IOException, TSPException
	{
		PKIStatusInfo statusInfo = response.getStatus();
		// both carry a token
		if (PKIStatus.GRANTED == statusInfo.getStatus().intValue() || PKIStatus.GRANTED_WITH_MODS == statusInfo.getStatus().intValue())
		{
			// Sprawdz nonce w zapytaniu oraz odpowiedzi
			if (request.getNonce() != null)
			{
				BigInteger respNonce = new TimeStampResponse(response).getTimeStampToken().getTimeStampInfo().getNonce();
		
				if (false == request.getNonce().equals(respNonce))
				{
					log.error("Warto\u015b\u0107 pola nonce r\u00f3\u017cni si\u0119 mi\u0119dzy \u017c\u0105daniem a odpowiedzi\u0105");
					
					throw new UniTSTException(PKIErrorCode.UNI_TST_NONCE_IN_REQUEST_AND_RESPONSE_DIFFERENT);
				}
			}
		
			// Sprawdz znacznik
			try
			{
				checkTSTResponse(new TimeStampResponse(response).getTimeStampToken(), hash);
			}
			catch (Exception e)
			{
				log.error("B\u0142\u0105d podczas weryfikacji znacznika czasu", e);
				
				throw new UniTSTException(e,
						PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR,
						e.getMessage());
			}
		}
		// odpowiedŸ jest b³êdna
		else
		{
			String pkiFreeTextString = getPKIFreeTextString(statusInfo.getStatusString());
			
			log.error("B\u0142\u0105d podczas pobierania znacznika czasu: {} ", pkiFreeTextString);
			
			// header TST
			String statusString = statusInfo.toString();
			if (null != statusInfo.getStatusString())
			{
				statusString = statusInfo.getStatusString().toString(); 
			}
			
			// wyci¹gnij PKIFailureInfo
			PKIFailureInfo failureInfo = null;
			if (null != statusInfo.getFailInfo())
			{
				failureInfo = new PKIFailureInfo(statusInfo.getFailInfo());
			}
			
			if (null != failureInfo)
			{
				String failureInfoString = failureInfo.toString();
				
				log.error("B\u0142\u0105d podczas pobierania znacznika czasu, pkiFreeText={}, failureInfo={}", pkiFreeTextString, failureInfoString);
				
				// wygeneruj b³¹d na podstawie kody PKI
				if (failureInfo.intValue() == PKIFailureInfo.badAlg)
				{
					throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_BAD_ALG, pkiFreeTextString + failureInfoString);
				}
				else if (failureInfo.intValue() == PKIFailureInfo.badRequest)
				{
					throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_BAD_REQUEST, pkiFreeTextString, failureInfoString);
				}
				else if (failureInfo.intValue() == PKIFailureInfo.badDataFormat)
				{
					throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_BAD_DATA_FORMAT, pkiFreeTextString + failureInfoString);
				}
				else if (failureInfo.intValue() == PKIFailureInfo.timeNotAvailable)
				{
					throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_TIME_NOT_AVAILABLE, pkiFreeTextString + failureInfoString);
				}
				else if (failureInfo.intValue() == PKIFailureInfo.unacceptedPolicy)
				{
					throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_UNACCEPTED_POLICY, pkiFreeTextString + failureInfoString);
				}
				else if (failureInfo.intValue() == PKIFailureInfo.unacceptedExtension)
				{
					throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_UNACCEPTED_EXTENSION, pkiFreeTextString + failureInfoString);
				}
				else if (failureInfo.intValue() == PKIFailureInfo.addInfoNotAvailable)
				{
					throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_ADD_INFO_NOT_AVAILABLE, pkiFreeTextString + failureInfoString);
				}
				else if (failureInfo.intValue() == PKIFailureInfo.systemFailure)
				{
					throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_SYSTEM_FAILURE, pkiFreeTextString + failureInfoString);
				}
				
				throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_UNKNOWN_PKI_FAILURE_INFO_VALUE, pkiFreeTextString + failureInfoString);
			}
			
			throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_NOT_GRANTED, statusString, pkiFreeTextString);
		}
	}
	
	private X509Certificate getTSACertificate(TimeStampToken tst)
	throws GeneralSecurityException, CMSException, TSPException, IOException
	{
		X509Certificate tsaCert = null;
		
		// extract certificate used by TSA
		Attribute attr = tst.getSignedAttributes().get(
				PKCSObjectIdentifiers.id_aa_signingCertificate);

		if (attr == null)
		{
			throw new TSPValidationException(
					"Brak atrybutu 'signing certificate'. Znacznik czasu nieprawid\u0142owy.");
		}

		SigningCertificate signCert = SigningCertificate.getInstance(attr
				.getAttrValues().getObjectAt(0));

		ESSCertID certId = ESSCertID.getInstance(signCert.getCerts()[0]);

		final BigInteger tsaSerial = certId.getIssuerSerial().getSerial().getValue();

		CertStore store = tst.getCertificatesAndCRLs("Collection", "BC");

		Collection<? extends Certificate> coll = store
				.getCertificates(new CertSelector()
				{
					public boolean match(Certificate certificate)
					{
						X509Certificate cert = (X509Certificate) certificate;

						BigInteger serial = cert.getSerialNumber();
						if (serial.compareTo(tsaSerial) == 0)
						{
							return true;
						}

						return false;
					}

					public Object clone()
					{
						return this;
					}
				});
		
		Iterator<? extends Certificate> iter = coll.iterator();
		if (iter.hasNext())
		{
			tsaCert = (X509Certificate) iter.next();
		}
		
		return tsaCert;
	}
	
	private void checkTSTResponse(TimeStampToken tst, byte[] hash) 
	throws Exception
	{
		if (null != hash)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Sprawdzanie czy znacznik podpisa\u0142 przekazane do weryfikacji dane");
			}
			// check if sth was signed
			byte[] hashFromTST = tst.getTimeStampInfo().getMessageImprintDigest();
			if (false == Arrays.equals(hash, hashFromTST))
			{
				throw new UniTSTException(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR_HASH_NOT_EQUALS);
			}
		}

		X509Certificate tsaCert = getTSACertificate(tst);
		if (null != tsaCert)
		{
			try
			{
				tsaCert.checkValidity();
			}
			catch (CertificateNotYetValidException e1)
			{
				String certSubjAndSerial = CertificateInfoUtil.getSubjectAndSerialNumberString(tsaCert);
				if (log.isDebugEnabled())
				{
					log.debug("Certyfikat serwera TSA nie jest jeszcze wa\u017cny (cert: " + certSubjAndSerial + ")");
				}
				throw new PKIException(PKIErrorCode.CERTIFICATE_NOT_YET_VALID, certSubjAndSerial);
			}
			catch (CertificateExpiredException e1)
			{
				String certSubjAndSerial = CertificateInfoUtil.getSubjectAndSerialNumberString(tsaCert);
				if (log.isDebugEnabled())
				{
					log.debug("Certyfikat serwera TSA jest przeterminowany (cert: " + certSubjAndSerial + ")");
				}
				throw new PKIException(PKIErrorCode.CERTIFICATE_EXPIRED, certSubjAndSerial);
			}
			
			if (false == CertificateUsage.isForTimeStamping(tsaCert))
			{
				throw new UniTSTException(PKIErrorCode.UNI_TST_WRONG_RESPONSE_SIGNER_CERTIFICATE_KEY_USAGE);
			}
			
			try
			{
				tst.validate(tsaCert, null);
			}
			catch (Exception e1)
			{
				throw new UniTSTException(
						PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR,
						e1.getMessage());
			}
			
			checkTSAIsTrusted(tsaCert);
		}
		// b³¹d. Krytyczna funkcjonalnoœæ
		else
		{
			throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "Odpowiedzi TSA bez certyfikatu TSA nie s\u0105 obs\u0142ugiwane");
		}
	}
	
	/**
	 * Sprawdza czy TSA jest zarejiestrowane
	 * @param tsaCert
	 * @throws UniTSTException
	 * @throws CertificateEncodingException
	 */
	private void checkTSAIsTrusted(X509Certificate tsaCert)
	throws UniTSTException, CertificateEncodingException
	{
		// Sprawdz czy TSA jest zarejestrowane/zaufane. 
		// To. ze zweryfikowalismy odpowiedz nie znaczy jescze,
		// ze TSA jest godne zaufania i na jego znakowacza mozemy
		// zawsze liczyc
		boolean found = false;
		
		if (trustedCerts != null)
		{	
			for (Iterator<X509Certificate> iterator = trustedCerts.iterator(); iterator.hasNext();)
			{
				X509Certificate cert = iterator.next();
				if (Arrays.equals(cert.getEncoded(), tsaCert.getEncoded()))
				{
					found = true;
					break;
				}
			}
		}
			
		if(!found)
		{
			log.error("Nie znaleziono certyfikatu podpisuj\u0105cego odpowied\u017a TST w magazynie");
			
			throw new UniTSTException(PKIErrorCode.UNI_TST_RESPONSE_SIGNER_NOT_FOUND_IN_KEYSTORE,
					tsaCert.getSubjectX500Principal().toString());
		}
	}

	/**
	 * Sprawdza poprawnoœæ znacznika czasu dla przekazanych danych.
	 * 
	 * @param tsaToken zakodowany obiekt TimeStampToken, tsaToken nie mo¿e
	 * byæ nullem
	 * @param is wejœciowy strumieñ danych, parametr nie mo¿e byæ nullem
	 * @throws IllegalArgumentException je¿eli parametr tsaToken lub is ma
	 *         wartoœæ null,
	 * @throws PKIException je¿eli wystêpuje niekrytyczny bl¹b (np. brak
	 *         obliczonej wartoœci skrótu)
	 * @throws UniTSTException je¿eli wystêpuje bl¹d krytyczny
	 * @throws IOException je¿eli wyst¹pi³ b³¹d podczas odczytu danych ze strumienia
	 * @throws NoSuchAlgorithmException je¿eli wystêpuje b³¹d podczas liczenia
	 *         wartoœci skrótu
	 */
	public void verifyTimeStamp(byte[] tsaToken, InputStream is) 
	throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException
	{
		if (null == tsaToken)
		{
			throw new IllegalArgumentException("tsaToken is null");
		}
		
		if (null == is)
		{
			throw new IllegalArgumentException("is is null");
		}
		
		TimeStampToken tst = null;
		try
		{
			tst = new TimeStampToken(new CMSSignedData(tsaToken));
		}
		catch (Exception e)
		{
			log.error("B\u0142\u0105d podczas dekodowania obiektu TimeStampToken", e);
			
			throw new UniTSTException(PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN);
		}
		
		byte[] hash = null;
		
		if (is != null)
		{
			hash = Digest.digest(is, tst.getTimeStampInfo().getMessageImprintAlgOID());
		}
		
		verifyTimeStampHash(tsaToken, hash);
	}
	
	/**
	 * Sprawdza podpis znacznika czasu.
	 * 
	 * @param tsaToken zakodowany obiekt TimeStampToken, tsaToken nie mo¿e
	 * byæ nullem
	 * @throws IllegalArgumentException je¿eli parametr tsa ma wartoœæ null
	 * @throws PKIException je¿eli wystêpuje b³¹d ogólny (np. podano null
	 *         w miejsce obiektu TimeStampToken)
	 * @throws UniTSTException je¿eli wystêpuje b³¹d krytyczny (np. TST nie
	 *         zosta³ zweryfikowany)
	 * @throws IOException je¿eli wyst¹pi³ b³¹d podczas odczytu danych ze strumienia
	 * @throws NoSuchAlgorithmException je¿eli wystêpuje b³¹d podczas liczenia
	 *         wartoœci skrótu
	 */
	public void verifyTimeStamp(byte[] tsaToken) 
	throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException
	{
		if (null == tsaToken)
		{
			throw new IllegalArgumentException("tsaToken is null");
		}
		
		verifyTimeStampHash(tsaToken, null);
	}

	/**
	 * Sprawdza poprawnoœæ znacznika czasu dla przekazanych w tablicy bitowej danych.
	 * 
	 * @param tsaToken zakodowany obiekt TimeStampToken, tsaToken nie mo¿e
	 * byæ nullem
	 * @param data wejœciowa tablica bitowa z danymi, parametr nie mo¿e byæ null
	 * @throws IllegalArgumentException je¿eli parametr tsaToken lub data ma
	 *         wartoœæ null,
	 * @throws PKIException je¿eli wystêpuje niekrytyczny specyficzny b³¹d
	 *         ogólny (np. brak obliczonej wartoœci skrótu)
	 * @throws UniTSTException je¿eli wystêpuje b³¹d krytyczny
	 * @throws IOException je¿eli wyst¹pi³ b³¹d podczas odczytu danych ze strumienia
	 * @throws NoSuchAlgorithmException je¿eli wystêpuje b³¹d podczas liczenia
	 *         wartoœci skrótu
	 */
	public void verifyTimeStamp(byte[] tsaToken, byte[] data) 
	throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException
	{
		if (null == tsaToken)
		{
			throw new IllegalArgumentException("tsaToken is null");
		}
		
		if (null == data)
		{
			throw new IllegalArgumentException("data is null");
		}
		
		verifyTimeStamp(tsaToken, new ByteArrayInputStream(data));
	}
	
	/**
	 * Sprawdza poprawnoœæ znacznika czasu dla przekazanej wartoœci skrótu.
	 * 
	 * @param tsaToken zakodowany obiekt TimeStampToken, tsaToken nie mo¿e
	 * byæ nullem
	 * @param hash wartoœæ skrótu, parametr mo¿e byæ null
	 * @throws IllegalArgumentException je¿eli parametr tsaToken ma wartoœæ
	 *         null,
	 * @throws PKIException je¿eli wystêpuje niekrytyczny bl¹b (np. brak
	 *         obliczonej wartoœci skrótu)
	 * @throws UniTSTException je¿eli wystêpuje krytyczny specyficzny b³¹d
	 *         ogólny (np. nie mo¿na za³adowaæ klucza)
	 * @throws IOException je¿eli wyst¹pi³ b³¹d podczas odczytu danych ze strumienia
	 */
	public void verifyTimeStampHash(byte[] tsaToken, byte[] hash) 
	throws UniTSTException, PKIException, IOException
	{
		if (null == tsaToken)
		{
			throw new IllegalArgumentException("tsaToken is null");
		}
		
		TimeStampToken tst = null;
		try
		{
			tst = new TimeStampToken(new CMSSignedData(tsaToken));
		}
		catch (Exception e)
		{
			log.error("B\u0142\u0105d podczas dekodowania obiektu TimeStampToken", e);
			
			throw new UniTSTException(PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN);
		}
		
		// sprawdz podpis w TST
		try
		{
			checkTSTResponse(tst, hash);
		}
		catch (Exception e)
		{
			log.error("B\u0142\u0105d podczas weryfikacji znacznika czasu", e);
			
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		}
	}
	
	/**
	 * Ustawia, pod jaki adres URL powinny byæ wysy³ane ¿¹dania TST.
	 * 
	 * @throws MalformedURLException je¿eli podany adres URL jest niepoprawny
	 * @throws PKIException je¿eli podany URL jest niezgodny z specyfikacj¹
	 */
	public void setTSAURL(String url) 
	throws MalformedURLException, PKIException
	{
	    tsaURL = new URL(url);
	    if (false == tsaURL.getProtocol().equalsIgnoreCase("http"))
	    {
			throw new PKIException(PKIErrorCode.UNSUPPORTED_PROTOCOL, tsaURL.getProtocol());
	    }
	    if (tsaURL.getHost().equals("")) throw new MalformedURLException("empty host");
	    
	    log.debug("Ustawienie adresu serwera znacznika czasu na '" + tsaURL.toString() + "'");
	}
	
	/**
	 * Zwraca adres URL, na jaki s¹ wysy³ane  ¿¹dania TST.
	 * Domyœlnie, podczas tworzenia obiektu UniTST adres jest null. 
	 */
	public String getTSAURL()
	{
		if (null != tsaURL)
		{
			return tsaURL.toString();
		}
		
		return "";
	}
	
	/**
	 * Zwraca identyfikator polityki TSA.
	 * Domyœlnie, podczas tworzenia obiektu UniTST tsaPolicyID jest null.
	 */
	public String getTSAPolicyID()
	{
		if (req_policy != null)
		{
			return req_policy.getId();
		}
		
		return "";  
	}
	  
	/**
	 * Ustawia identyfikator polityki TSA.
	 * @param policyID identyfikator polityki TSA, mo¿e przyjmowaæ wartoœæ null
	 */
	public void setTSAPolicyID(String policyID)
	{
	    if ((null == policyID) || (policyID.equals("")))
	    {
	    	req_policy = null;
	    }
	    else
	    {
	    	req_policy = new DERObjectIdentifier(policyID);
	    }
	}
	
	/*	Tworzenie obiektu TimeStampReq z przekazanej wartoœci skrótu */
	private TimeStampRequest createTimeStampReq(byte[] hash) 
	throws PKIException {
		log.debug("Tworzenie obiektu TimeStampReq");
		
		String algId = null;
		
		if (hash.length == 16)
		{
			algId = TSPAlgorithms.MD5;
		}
		else if (hash.length == 20)
		{
			algId = TSPAlgorithms.SHA1;
		}
		else if (hash.length == 32)
		{
			algId = TSPAlgorithms.SHA256;
		}
		else if (hash.length == 64)
		{
			algId = TSPAlgorithms.SHA512;
		}
		else
		{
			throw new PKIException(PKIErrorCode.INVALID_HASH_VALUE);
		}
		
		MessageImprint imprint = new MessageImprint(new AlgorithmIdentifier(algId),  hash);	    
		    
		DERObjectIdentifier tsaPolicy = null;
		if (null != req_policy)
		{  
			tsaPolicy = new DERObjectIdentifier(req_policy.getId());
		}
		DERInteger nonce = new DERInteger(new BigInteger(64, new Random()));
		DERBoolean certReq = new DERBoolean(true);
		TimeStampReq req = new TimeStampReq(imprint, tsaPolicy, nonce, certReq, null);
		
		return new TimeStampRequest(req);
	}

	/*	Sprawdza, czy przekazana wartoœæ skrótu:
	 	1. nie ma wartoœci null
	 	2. ma odpowiedni¹ d³ugoœæ	*/
	private void checkHash(byte[] hash) throws PKIException
	{
		if (null == hash)
		{
			throw new IllegalArgumentException("hash is null");
		}
		
		boolean isValidHashSize = (hash.length == 16 || hash.length == 20 || hash.length == 32 || hash.length == 64);
		
		if (false == isValidHashSize)
		{
			throw new PKIException(PKIErrorCode.INVALID_HASH_VALUE);
		}
	}
	
	private String getPKIFreeTextString(PKIFreeText statusString)
	{
		if (null == statusString)
		{
			return "";
		}
		
		StringBuffer pkiFreeTextStringBuffer = new StringBuffer();
		
		for (int i = 0; i < statusString.size(); i++)
		{
			pkiFreeTextStringBuffer.append(statusString.getStringAt(i));
			pkiFreeTextStringBuffer.append(System.getProperty("line.separator"));
		}
		
		return pkiFreeTextStringBuffer.toString().trim();
	}
	
	/*	Wysy³anie ¿¹dania do serwera. UWAGA. Metoda nie obs³uguje
	 	przypadku, w którym serwer wymaga autentykacji u¿ytkownika */
	private TimeStampResp sendRequest(TimeStampRequest request, URL url)
			throws IOException, TSPException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Wysy\u0142anie \u017c\u0105dania pod adres: " + url.toString());
		}
		
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-type", TIMESTAMP_QUERY_TYPE);

		byte[] req = request.getEncoded();
		
		connection.setRequestProperty("Content-length", String.valueOf(req.length));

		OutputStream out = connection.getOutputStream();
		out.write(req);
		out.flush();
		out.close();

		// Wy³apywanie kodu odpowiedzi HTTP
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("B\u0142\u0105d po\u0142\u0105czenia HTTP "
				+ connection.getResponseCode()
				+ " - "
				+ connection.getResponseMessage());
		}

		InputStream in = connection.getInputStream();
		// Odkodowanie obiektu TimeStampResp
		return TimeStampResp.getInstance(new ASN1InputStream(in).readObject());
	}

	/**
	 * Zwraca zbiór zaufanych certyfikatów TSA
	 */
	public Set<X509Certificate> getTrustedCerts() 
	{
		return trustedCerts;
	}

	/**
	 * Ustawia zbiór zaufanych certyfikatów TSA
	 */
	public void setTrustedCerts(Set<X509Certificate> trustedCerts) 
	{
		this.trustedCerts = trustedCerts;
	}
}
