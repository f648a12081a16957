/*
 * Adds an RFC 3161 time-stamp token to the first XML signature of a SignedDocument, and reads back
 * the time-stamp date or kind. timestamp digests the first ds:SignatureValue element with SHA-1
 * and gets a token for it. Without PFX bytes it uses getToken, which builds a BouncyCastle
 * request, may wrap it in a CMS signature, and sends it through the ITimeStampEngine. With PFX
 * bytes it uses getTokenPelritec, which calls UniTST with the loaded key. updateDoc then appends a
 * xades:SignatureTimeStamp to UnsignedSignatureProperties. getTimestampDate and getTimestampType
 * look for EncapsulatedTimeStamp in the XAdES 1.3.2 namespace, then 1.2.2, and fall back to
 * SigningTime.
 */
package pl.selvalor.security.docrypt.providers.time;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.Base64;
import org.apache.xpath.XPathAPI;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.IPrivateKeyCert;
import pl.selvalor.security.docrypt.ISignedDocument;
import pl.selvalor.security.docrypt.ITimeStamper;
import pl.selvalor.security.docrypt.providers.apachexml.SignedDocument;
import pl.selvalor.security.docrypt.providers.certloaders.IPrivateKeyCertWithJCert;
import pl.selvalor.security.docrypt.providers.certloaders.PFXFileCertLoader;
import pl.selvalor.security.docrypt.providers.util.LogUtil;
import pl.selvalor.security.docrypt.providers.util.XMLUtils;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst2.UniTST;
import pl.pelritec.procertum.tst2.UniTSTException;

/**
 * Implementacja interfejsu ITimeStamper
 * Znakuje podpisane dokumenty znacznikiem czasu
 *
 */
public class TimeStamper implements ITimeStamper
{
    /**
     * Used only by getToken, through sendToTSA; the constructor taking pelritecPFX leaves it null.
     */
    private ITimeStampEngine tsaProcessor;
    /**
     * PKCS#12 bytes. When they are non-empty, both timestamp overloads that test them take the
     * UniTST path, and loadPelritecKey reads the signing key from them.
     */
    private byte[] pelritecPFX;
    /**
     * Passed to UniTST.setTSAURL on every getTokenPelritec call.
     */
    private String pelritecURL;
    /**
     * Provider name used for the CMS signature in getToken when the caller passes a null
     * localProviderName.
     */
    private String providerName = "SunPKCS11-SmartCard";

    /**
     * konstruktor przyjmuje silnik obslugi zadan znacznika czasu
     *
     * @param tsaprocessor ITimeStampEngine
     */
    public TimeStamper(ITimeStampEngine tsaprocessor)
    {
        // pelritecPFX stays null here, so every timestamp call on this instance goes through
        // getToken and this engine.
        this.tsaProcessor = tsaprocessor;
    }

    /**
     * tsaProcessor is left null here, so a non-empty pelritecPFX must be supplied to route token
     * requests to getTokenPelritec.
     */
    public TimeStamper(byte[] pelritecPFX, String pelritecURL)
    {
        this.pelritecPFX = pelritecPFX;
        this.pelritecURL = pelritecURL;
    }

    @Override
    public void timestamp(ISignedDocument document) throws DocryptException
    {
        // The branch depends only on whether pelritecPFX has content. Without it the request goes
        // out unsigned through tsaProcessor. With it, the key loaded from pelritecPFX is passed on
        // to getTokenPelritec.
        if(pelritecPFX == null || pelritecPFX.length == 0)
            timestamp(document, null);
        else
        {
            LogUtil.log("Timestamp loading pelritec key");
            IPrivateKeyCert key = loadPelritecKey();
            // The PFX key is passed on with "BC" as the provider name.
            timestamp(document, key, "BC");
        }
    }

    /**
     * znakowanie znacznikiem czasu dokumentu xml
     *
     * @param document Document
     * @param keycert IPrivateKeyCert
     * @throws DocryptException
     */
    @Override
    public void timestamp(ISignedDocument document, IPrivateKeyCert keycert) throws DocryptException
    {
        // A null provider name makes getToken fall back to the providerName field when keycert is
        // given.
        timestamp(document, keycert, null);
    }

    /**
     * znakowanie znacznikiem czasu dokumentu xml
     *
     * @param document Document
     * @param keycert IPrivateKeyCert
     * @param localProviderName String
     * @throws DocryptException
     */
    @Override
    public void timestamp(ISignedDocument document, IPrivateKeyCert keycert, String localProviderName) throws DocryptException
    {
        LogUtil.log("Timestamp start");
        // Any other ISignedDocument implementation is ignored: the method returns without changing
        // anything.
        if(document instanceof SignedDocument)
        {
            Document sdoc = ((SignedDocument)document).getXMLSignatureDocument();
            try
            {
                Element nscontext = XMLUtils.createDSctx(sdoc,"ds", "http://www.w3.org/2000/09/xmldsig#");
                // Only the first SignatureValue of the first Signature is stamped. A document with
                // no such element is rejected before any request is made.
                Element sigElement = (Element)XPathAPI.selectSingleNode(sdoc,"//ds:Signature[1]/ds:SignatureValue[1]", nscontext);
                if(sigElement == null)
                    throw new DocryptException("Podany dokument nie zawiera poprawnego podpisu");
                XMLSignatureInput sigInput = new XMLSignatureInput(sigElement);
                // The 20-byte SHA-1 digest is the message imprint sent to the TSA. getToken
                // declares it as TSPAlgorithms.SHA1, so changing the algorithm here also requires
                // changing it there.
                MessageDigest digester = MessageDigest.getInstance("SHA1");
                byte[] signatureDigest = digester.digest(sigInput.getBytes());

                LogUtil.log("Timestamp 1");
                byte[] tokenBytes = null;
                // This repeats the PFX test from the one-argument overload, so a caller who passes
                // keycert directly still gets the UniTST path when PFX bytes are set.
                if(pelritecPFX == null || pelritecPFX.length == 0)
                {
                    LogUtil.log("Timestamp GetToken");
                    tokenBytes = getToken(signatureDigest, keycert, localProviderName);
                    LogUtil.log("Timestamp GetToken END");
                }
                else
                {
                    LogUtil.log("Timestamp GetTokenPelritec");
                    tokenBytes = getTokenPelritec(signatureDigest, keycert, localProviderName);
                    LogUtil.log("Timestamp GetTokenPelritec END");
                }
                LogUtil.log("Timestamp UpdateDoc");
                // updateDoc rejects a null token, so neither branch can silently leave the
                // document unstamped.
                updateDoc(sdoc, tokenBytes, sigElement);
                LogUtil.log("Timestamp UpdateDoc END");
            }
            catch(CanonicalizationException e)
            {
                LogUtil.log("timestamp exception " +e.toString());
                throw new DocryptException(e);
            }
            catch(TransformerException e)
            {
                LogUtil.log("timestamp exception " +e.toString());
                throw new DocryptException(e);
            }
            catch(NoSuchAlgorithmException e)
            {
                LogUtil.log("timestamp exception " +e.toString());
                throw new DocryptException(e);
            }
            catch(TSPException e)
            {
                LogUtil.log("timestamp exception " +e.toString());
                throw new DocryptException(e);
            }
            catch(IOException e)
            {
                LogUtil.log("timestamp exception " +e.toString());
                throw new DocryptException(e);
            }
        }
    }

    protected byte[] getTokenPelritec(byte[] signatureDigest, IPrivateKeyCert keycert, String localProviderName) throws DocryptException, IOException, TSPException, FileNotFoundException
    {
        try
        {
            // If http.proxyHost is unset or empty, IE_PROXY_HOST is copied into it, and
            // IE_PROXY_PORT into http.proxyPort when non-empty. These are JVM-wide properties, so
            // the change stays in effect for later connections in the same process.
            String systemProxy = System.getProperty("http.proxyHost");
            if(systemProxy == null || systemProxy.equals(""))
            {
                String ieproxy = System.getProperty("IE_PROXY_HOST");
                if(ieproxy != null)
                {
                    System.setProperty("http.proxyHost", ieproxy);
                    String ieportstr = System.getProperty("IE_PROXY_PORT");
                    if(ieportstr != null && !ieportstr.equals(""))
                        System.setProperty("http.proxyPort",ieportstr);
                }
            }

            // keycert must be an IPrivateKeyCertWithJCert; its certificate and private key go to
            // UniTST together with the digest.
            IPrivateKeyCertWithJCert typedCert = (IPrivateKeyCertWithJCert)keycert;
            UniTST tst = UniTST.getInstance();
            tst.setTSAURL(pelritecURL);
            byte[] token = tst.getTimeStampTokenFromHashAuth(signatureDigest, typedCert.getJCert(), typedCert.getJPrivateKey());
            // The token is passed to verifyTimeStamp before it is returned. UniTST, PKI, algorithm
            // and URL exceptions are logged and wrapped in DocryptException.
            tst.verifyTimeStamp(token);
            return token;
        }
        catch(UniTSTException ex)
        {
            LogUtil.log("timestamp exception " +ex.toString());
            throw new DocryptException(ex);
        }
        catch(NoSuchAlgorithmException ex)
        {
            LogUtil.log("timestamp exception " +ex.toString());
            throw new DocryptException(ex);
        }
        catch(MalformedURLException ex)
        {
            LogUtil.log("timestamp exception " +ex.toString());
            throw new DocryptException(ex);
        }
        catch(PKIException ex)
        {
            LogUtil.log("timestamp exception " +ex.toString());
            throw new DocryptException(ex);
        }
    }
    
    protected byte[] getToken(byte[] signatureDigest, IPrivateKeyCert keycert, String localProviderName) throws DocryptException, IOException, TSPException, FileNotFoundException
    {
        // The request asks the TSA to include its certificate (setCertReq). It carries a fresh
        // random nonce; BigInteger(64, …) gives a value from 0 to 2^64−1.
        TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
        reqGen.setCertReq(true);
        BigInteger nonce = new BigInteger(64, new SecureRandom());
        TimeStampRequest req = reqGen.generate(TSPAlgorithms.SHA1, signatureDigest, nonce);                
        byte[] reqEncoded = req.getEncoded();
        // With a key, the DER request is wrapped as CMS signed data before sending. The bare req
        // object is still kept for validating the response.
        if(keycert != null)
        {            
            IPrivateKeyCertWithJCert typedCert = (IPrivateKeyCertWithJCert)keycert;
            // A null provider falls back to "SunPKCS11-SmartCard".
            if(localProviderName == null)
                localProviderName = providerName;
            LogUtil.log("Timestamp Sign START");
            reqEncoded = sign(reqEncoded, typedCert.getJPrivateKey(), typedCert.getJCert(), typedCert.getJCertChain(), localProviderName);
            LogUtil.log("Timestamp Sign END");
        }
        else
        {
            LogUtil.log("KeyCert is NULL skiping sign");
        }
        LogUtil.log("Timestamp sending TSR...");
        TimeStampResponse resp = sendToTSA(reqEncoded);
        LogUtil.log("Timestamp sending END");
        // validate compares the response with the original request, including nonce and message
        // imprint, and throws TSPException on a mismatch or a rejected status.
        resp.validate(req);
        TimeStampToken timeStampToken = resp.getTimeStampToken();
        // A missing token means the TSA did not grant the request; the TSA's status string is
        // appended to the message.
        if(timeStampToken == null)
            throw new DocryptException("B\u0139\u201a\u00c4\u2026d serwera znacznik\u0102\u0142w czasu: " +resp.getStatusString());
        byte[] tokenBytes = timeStampToken.getEncoded();
        LogUtil.log("Timestamp token OK (size: "+tokenBytes.length+")");
        return tokenBytes;
    }

    /**
     * Signs reqEncoded as encapsulated CMS SignedData with SHA-1, using localProviderName for the
     * signature. The request bytes travel inside the signed structure.
     */
    private byte[] sign(byte[] reqEncoded, PrivateKey key, X509Certificate cert, Certificate[] certChain, String localProviderName) throws DocryptException
    {
        LogUtil.log("Timestamp Sign: Key = " +key.getAlgorithm() +", Cert = " +cert.toString());
        ArrayList certList = new ArrayList();
        try
        {
            CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
            signGen.addSigner(key, cert, CMSSignedDataGenerator.DIGEST_SHA1);
            // The attached certificates are chosen as follows. A non-empty chain gives only its
            // first element. A null chain gives the signer certificate. An empty chain gives none.
            if(certChain != null)
            {
                // tylko pierwszy certyfikat z lancucha
                if(certChain.length > 0)
                {
                    certList.add(certChain[0]);
                }
            }
            else
                certList.add(cert);
            // The certificate store always uses the "BC" provider, whatever localProviderName is.
            CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
            signGen.addCertificatesAndCRLs(certs);
            CMSProcessable content = new CMSProcessableByteArray(reqEncoded);
            LogUtil.log("Timestamp CMS Sign START");
            // The true flag encapsulates the request in the SignedData; the encoded result becomes
            // the HTTP body that sendToTSA sends.
            CMSSignedData signedData = signGen.generate(content, true, localProviderName);
            LogUtil.log("Timestamp CMS Sign END");
            return signedData.getEncoded();
        }
        catch(CertStoreException ex)
        {
            throw new DocryptException(ex);
        }
        catch(InvalidAlgorithmParameterException ex)
        {
            throw new DocryptException(ex);
        }
        catch(IOException ex)
        {
            throw new DocryptException(ex);
        }
        catch(NoSuchAlgorithmException ex)
        {
            throw new DocryptException(ex);
        }
        catch(NoSuchProviderException ex)
        {
            throw new DocryptException(ex);
        }
        catch(CMSException ex)
        {
            throw new DocryptException(ex);
        }
    }

    /**
     * pobiera date i czas znacznika czasu
     *
     * @param document Document
     * @return Date
     * @throws DocryptException
     */
    @Override
    public Date getTimestampDate(ISignedDocument document) throws DocryptException
    {
        LogUtil.log("getTimestampDate START");
        if(document instanceof SignedDocument)
        {
            Document sdoc = ((SignedDocument)document).getXMLSignatureDocument();
            try
            {
                Element nscontext = XMLUtils.createDSctx(sdoc,"xades", "http://uri.etsi.org/01903/v1.3.2#");
                Element nscontext122 = XMLUtils.createDSctx(sdoc,"xades122", "http://uri.etsi.org/01903/v1.2.2#");
                // The 1.3.2 namespace is tried first, then 1.2.2. A token found in either one
                // takes precedence over SigningTime.
                Element timeStampElement = (Element)XPathAPI.selectSingleNode(sdoc,"//xades:EncapsulatedTimeStamp[1]", nscontext);
                if(timeStampElement == null)
                    timeStampElement = (Element)XPathAPI.selectSingleNode(sdoc,"//xades122:EncapsulatedTimeStamp[1]", nscontext122);
                
                if(timeStampElement != null)
                {
                    // The first child node is read as the Base64 token text, which is the single
                    // text node updateDoc writes there. The decoded CMS structure gives the token,
                    // and genTime is returned.
                    Node base64TokenElem = timeStampElement.getChildNodes().item(0);
                    String base64Token = base64TokenElem.getTextContent();
                    TimeStampToken token = new TimeStampToken(new CMSSignedData(Base64.decode(base64Token)));
                    LogUtil.log("getTimestampDate OK");
                    return token.getTimeStampInfo().getGenTime();
                }
                else
                {
                    try
                    {
                        // The fallback parses SigningTime with the pattern yyyy-MM-dd'T'HH:mm:ss
                        // in the default time zone. DateFormat.parse(String) stops after the
                        // seconds, so trailing fractions or zone text are ignored.
                        Element sigTimeElement = (Element)XPathAPI.selectSingleNode(sdoc,"//xades:SigningTime[1]", nscontext);
                        if(sigTimeElement == null)
                            sigTimeElement = (Element)XPathAPI.selectSingleNode(sdoc,"//xades122:SigningTime[1]", nscontext122);
                        if(sigTimeElement == null)
                            throw new DocryptException("Podany dokument nie zawiera poprawnego znacznika czasu (brak EncapsulatedTimeStamp oraz SigningTime)");
                        String timeStr = sigTimeElement.getTextContent();
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        return format.parse(timeStr);
                    }
                    catch(ParseException ex)
                    {
                        // A SigningTime that cannot be parsed gets the same message as a missing
                        // one.
                        throw new DocryptException("Podany dokument nie zawiera poprawnego znacznika czasu (brak EncapsulatedTimeStamp oraz SigningTime)");
                    }
                    catch(TransformerException ex)
                    {
                        throw new DocryptException("Podany dokument nie zawiera poprawnego znacznika czasu (brak EncapsulatedTimeStamp oraz SigningTime)");
                    }
                }
            }
            catch (TransformerException e)
            {
                LogUtil.log("GetTimestampDate " +e.toString());
                throw new DocryptException(e);
            }
            catch(Base64DecodingException e)
            {
                LogUtil.log("GetTimestampDate " +e.toString());
                throw new DocryptException(e);
            }
            catch(TSPException e)
            {
                LogUtil.log("GetTimestampDate " +e.toString());
                throw new DocryptException(e);
            }
            catch(IOException e)
            {
                LogUtil.log("GetTimestampDate " +e.toString());
                throw new DocryptException(e);
            }
            catch(CMSException e)
            {
                LogUtil.log("GetTimestampDate " +e.toString());
                throw new DocryptException(e);
            }
            catch(Exception e)
            {
                LogUtil.log("GetTimestampDate " + e.toString());
                throw new DocryptException(e);
            }
        }
        // Only non-SignedDocument input reaches this point, and it yields null.
        LogUtil.log("getTimestampDate NULL exit");
        return null;
    }

    /**
     * Builds SignatureTimeStamp with an Include that points at the SignatureValue Id, followed by
     * EncapsulatedTimeStamp with the Base64 token. Each call appends a new SignatureTimeStamp, so
     * stamping twice adds a second one.
     */
    private void updateDoc(Document doc, byte[] token, Element sigValueElem) throws DocryptException
    {
        if(token != null)
        {
            try
            {
                Element nscontext = XMLUtils.createDSctx(doc,"xades", "http://uri.etsi.org/01903/v1.3.2#");
                Element nscontext122 = XMLUtils.createDSctx(doc,"xades122", "http://uri.etsi.org/01903/v1.2.2#");
                Element sigPropsElement = (Element)XPathAPI.selectSingleNode(doc,"//xades:UnsignedSignatureProperties[1]", nscontext);
                if(sigPropsElement == null)
                    sigPropsElement = (Element)XPathAPI.selectSingleNode(doc,"//xades122:UnsignedSignatureProperties[1]", nscontext122);
                if(sigPropsElement == null)
                    throw new DocryptException("Podany dokument nie zawiera poprawnego podpisu (brak UnsignedSignatureProperties)");
                // New elements always use the 1.3.2 namespace, even when
                // UnsignedSignatureProperties was found under 1.2.2.
                Element timeStampElem = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:SignatureTimeStamp");
                sigPropsElement.appendChild(timeStampElem);

                Element includeTimeStampElem = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:Include");
                // sigValueElem is the SignatureValue that the token covers
                if(!sigValueElem.hasAttribute("Id"))
                    sigValueElem.setAttribute("Id", "ID-" + UUID.randomUUID().toString());
                // An existing Id is kept so references to it stay valid. Otherwise an Id of the
                // form "ID-" plus a random UUID is added first, and the Include URI uses it with a
                // "#" prefix.
                includeTimeStampElem.setAttribute("URI", "#" + sigValueElem.getAttribute("Id"));
                timeStampElem.appendChild(includeTimeStampElem);

                Element encapTimeStampElem = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:EncapsulatedTimeStamp");
                // Each EncapsulatedTimeStamp gets its own fresh random Id.
                encapTimeStampElem.setAttribute("Id","ID-"+ UUID.randomUUID().toString());
                timeStampElem.appendChild(encapTimeStampElem);

                String base64Token = Base64.encode(token);
                Node encTimeStampElem = doc.createTextNode(base64Token);
                encapTimeStampElem.appendChild(encTimeStampElem);
            }
            catch(TransformerException e)
            {
                throw new DocryptException(e);
            }
        }
        else
            throw new DocryptException("B\u0139\u201a\u00c4\u2026d pobierania znacznika czasu");
    }

    private TimeStampResponse sendToTSA(byte[] reqEnc) throws DocryptException
    {
        // Delegates to the engine given to the first constructor; the request bytes may be a bare
        // TimeStampReq or CMS-wrapped.
        return tsaProcessor.processRequest(reqEnc);
    }

    /**
     * okresla rodzaj znacznika czasu w dokumencie
     *
     * @param document Document
     * @return int
     */
    @Override
    public int getTimestampType(ISignedDocument document) throws DocryptException
    {
        // The result is TSP if EncapsulatedTimeStamp exists in either namespace, and EXTERNAL_TIME
        // if SigningTime exists and parses. Any other case gives NONE, including
        // non-SignedDocument input. Unlike getTimestampDate, failures in the SigningTime step
        // return NONE instead of throwing.
        if(document instanceof SignedDocument)
        {
            Document sdoc = ((SignedDocument)document).getXMLSignatureDocument();
            try
            {
                Element nscontext122 = XMLUtils.createDSctx(sdoc,"xades122", "http://uri.etsi.org/01903/v1.2.2#");
                Element nscontext = XMLUtils.createDSctx(sdoc,"xades", "http://uri.etsi.org/01903/v1.3.2#");
                Element timeStampElement = (Element)XPathAPI.selectSingleNode(sdoc,"//xades:EncapsulatedTimeStamp[1]", nscontext);
                if(timeStampElement == null)
                    timeStampElement = (Element)XPathAPI.selectSingleNode(sdoc,"//xades122:EncapsulatedTimeStamp[1]", nscontext122);

                if(timeStampElement != null)
                {
                    return TSP;
                }
                try
                {
                    Element sigTimeElement = (Element)XPathAPI.selectSingleNode(sdoc,"//xades:SigningTime[1]", nscontext);
                    if(sigTimeElement == null)
                        sigTimeElement = (Element)XPathAPI.selectSingleNode(sdoc,"//xades122:SigningTime[1]", nscontext122);
                    if(sigTimeElement != null)
                    {
                        String timeStr = sigTimeElement.getTextContent();
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        // The parse only checks the format; the parsed date itself is discarded.
                        format.parse(timeStr);
                        return EXTERNAL_TIME;
                    }
                    return NONE;
                }
                catch(ParseException ex)
                {
                    return NONE;
                }
                catch(TransformerException ex)
                {
                    return NONE;
                }                
            }
            catch (TransformerException e)
            {
                LogUtil.log("getTimestampType Ex " +e.toString());
                throw new DocryptException(e);
            }
        }
        return NONE;
    }

    private IPrivateKeyCert loadPelritecKey() throws DocryptException
    {
        try
        {
            // load returning false yields null, and timestamp passes that null on as the key.
            PFXFileCertLoader certloader = new PFXFileCertLoader(new ByteArrayInputStream(pelritecPFX));
            if(!certloader.load(""))
                return null;
            return certloader.getPrivateKeyCert(null, "");
        }
        catch(FileNotFoundException e)
        {
            LogUtil.log("LoadPFXKey Exception " +e.toString());
            throw new DocryptException(e);
        }
    }
}
