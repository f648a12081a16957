/*
 * Produces XAdES XML signatures with Apache Santuario, using RSA-SHA256 for the signature and
 * SHA-256 for every digest. The public overloads turn strings, streams, file names, string dates
 * and "T"/"N" flags into one of two entry points: a parsed DOM Document, or a raw stream that is
 * signed as binary content. The core private sign picks where the ds:Signature lives and what it
 * references. It then adds KeyInfo and a ds:Object of qualifying properties (signing time and a
 * certificate digest), and computes the signature last. Element Ids come from random UUIDs, so
 * signing the same input twice gives different output.
 */
package pl.selvalor.security.docrypt.providers.apachexml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.IdResolver;
import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.IPrivateKeyCert;
import pl.selvalor.security.docrypt.ISignedDocument;
import pl.selvalor.security.docrypt.ISigner;
import pl.selvalor.security.docrypt.providers.certloaders.IPrivateKeyCertWithJCert;
import pl.selvalor.security.docrypt.providers.certproviders.ICertProvider;
import pl.selvalor.security.docrypt.providers.util.LogUtil;
import pl.selvalor.security.docrypt.providers.util.XMLUtils;

/**
 * Apache Xml (Santuario) XADES signer implementation.
 * 
 */
public class Signer implements ISigner{

  private ICertProvider cacerts;

  public Signer() {
    super();
  }

  public Signer(ICertProvider cacerts) {
    this.cacerts = cacerts;
  }

  /**
   * Uses the current time as the signing time and never wraps the document inside the signature.
   */
  public ISignedDocument sign(String xmlstring, IPrivateKeyCert cert,
      boolean detached) throws DocryptException {
    return sign(xmlstring, cert, new Date(), detached);
  }

  public ISignedDocument sign(InputStream xmlstream, IPrivateKeyCert cert,
      boolean detached) throws DocryptException {
    return sign(xmlstream, cert, new Date(), detached);
  }

  /**
   * Passes "N", so the document is never placed inside the signature.
   */
  public ISignedDocument sign(String xmlstring, IPrivateKeyCert cert,
      String dateOfSign, String detached) throws DocryptException {
	  return this.sign(xmlstring, cert, dateOfSign, detached, "N");
  }
  
  /**
   * The date text must match the minute-precision pattern, so the seconds are always zero. A flag
   * is true only for exactly "T"; "t", "N" or any other text is false. A null flag throws a
   * NullPointerException that is not wrapped, because only ParseException is caught here.
   */
  public ISignedDocument sign(String xmlstring, IPrivateKeyCert cert,
	      String dateOfSign, String detached, String putDocumentInsideSignature) throws DocryptException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    try {
      return sign(xmlstring, cert, sdf.parse(dateOfSign), detached.equals("T"),  putDocumentInsideSignature.equals("T"));
    } catch (ParseException e) {
      throw new DocryptException(e);
    }
  }
  
  public ISignedDocument sign(String xmlstring, IPrivateKeyCert cert,
      Date dateOfSign, boolean detached) throws DocryptException {
    return sign(xmlstring, cert, dateOfSign, detached, false);
  }
  
  /**
   * The whole string is read through a StringReader, so no byte encoding or BOM handling applies
   * to it.
   */
  public ISignedDocument sign(String xmlstring, IPrivateKeyCert cert,
      Date dateOfSign, boolean detached, boolean putDocumentInsideSignature) throws DocryptException {
    return sign(new InputSource(new StringReader(xmlstring)), cert, dateOfSign,
        detached, putDocumentInsideSignature);
  }

  public ISignedDocument sign(InputStream xmlstream, IPrivateKeyCert cert,
      Date dateOfSign, boolean detached) throws DocryptException {
    return sign(xmlstream, cert, dateOfSign, detached, false);
  }
  
  public ISignedDocument sign(InputStream xmlstream, IPrivateKeyCert cert,
	      Date dateOfSign, boolean detached, boolean putDocumentInsideSignature) throws DocryptException {
    return sign(new InputSource(xmlstream), cert, dateOfSign, detached, putDocumentInsideSignature);
  }
  
  public ISignedDocument sign(InputSource xmlInput, IPrivateKeyCert cert,
	      Date dateOfSign, boolean detached) throws DocryptException {
    return sign(xmlInput, cert, dateOfSign, detached, false);
  }
  
  /**
   * 
   * @param xmlInput
   * @param cert
   * @param dateOfSign
   * @param detached
   * @param putDocumentInsideSignature Wstawia dokument podpisywany wewnątrz podpisu. Ma sens tylko gdy detached=true.
   * @return
   * @throws DocryptException
   */
  public ISignedDocument sign(InputSource xmlInput, IPrivateKeyCert cert,
      Date dateOfSign, boolean detached, boolean putDocumentInsideSignature) throws DocryptException {
    Document doc = null;
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
    // Namespace awareness is needed for the ds: and xades: lookups later on. Turning coalescing
    // off keeps CDATA sections as separate nodes, so canonicalization sees the same node structure
    // as the input.
    dbf.setCoalescing(false);
    try {
      // external entities are never resolved
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      // Parser warnings and errors go to this handler rather than the default one. A failed parse
      // still ends in the SAXException catch below.
      db.setErrorHandler(new IgnoreAllErrorHandler());
      doc = db.parse(xmlInput);
      
      LogUtil.log("############## SIGN ");
      // A null stream selects the DOM branches of the core sign. With detached=false, the
      // signature is inserted into doc itself.
      ISignedDocument result = sign(doc, null, cert, detached, putDocumentInsideSignature,dateOfSign);
      LogUtil.log("############## SIGN END");
      return result;
    } catch (SAXException e) {
      LogUtil.log(" SIGN  SAXException " + e.toString());
      throw new DocryptException(e);
    } catch (IOException e) {
      LogUtil.log(" SIGN  IOException " + e.toString());
      throw new DocryptException(e);
    } catch (ParserConfigurationException e) {
      throw new DocryptException(e);
    } catch (Exception e) {
      LogUtil.log(" SIGN  Exception " + e.getMessage());
      throw new DocryptException(e);
    }
  }

  /**
   * Detached with a null Document, so the stream bytes are digested as binary data.
   */
  public ISignedDocument sign(InputStream input, IPrivateKeyCert cert)
      throws DocryptException {
    return sign(null, input, cert, true);
  }

  public ISignedDocument sign(String filename, IPrivateKeyCert cert)
      throws DocryptException {
    // The stream is closed when sign returns. This works because the resolved content is digested
    // inside XMLSignature.sign, before that point.
    try (InputStream input = new FileInputStream(filename)) {
      return sign(null, input, cert, true);
    } catch (IOException e) {
      throw new DocryptException(e);
    }
  }

  private void addCertPath(X509Certificate pathCert, XMLSignature sig)
      throws XMLSecurityException {
    for (Iterator<? extends Certificate> it = cacerts.getTrustedCerts().iterator(); it
        .hasNext();) {
      X509Certificate certificate = (X509Certificate)it.next();
      if (certificate.getSubjectX500Principal().equals(
          pathCert.getIssuerX500Principal())) {
        sig.addKeyInfo(certificate);
        if (!certificate.getIssuerX500Principal().equals(
            certificate.getSubjectX500Principal())) {
          addCertPath(certificate, sig);
        }
      }
    }
  }

  private void checkSigningCert(IPrivateKeyCertWithJCert cert)
      throws DocryptException {
    // Index 1 of the X.509 KeyUsage array is nonRepudiation. A certificate without that bit set is
    // rejected before any signature XML is built.
    if (cert.getJCert().getKeyUsage()[1] == false) {
      throw new DocryptException(
          "Ta karta nie spe\u0139\u201ania wymog\u0102\u0142w podpisu elektronicznego");
    }
  }

  private int getSignaturesCount(Document doc) throws TransformerException {
    // The resolver maps every prefix to the XMLDSig namespace. The query therefore counts
    // ds:Signature elements at any depth in the document.
    XObject xobj = XPathAPI.eval(doc, "//ds:Signature", new PrefixResolver() {
      public String getNamespaceForPrefix(String s) {
        return Constants.SignatureSpecNS;
      }

      public String getNamespaceForPrefix(String s, Node node) {
        return Constants.SignatureSpecNS;
      }

      public String getBaseIdentifier() {
        return "";
      }

      public boolean handlesNullPrefixes() {
        return true;
      }
    });
    NodeList signaturesNodeList = xobj.nodelist();
    return signaturesNodeList.getLength();
  }

  private ISignedDocument sign(Document doc, InputStream streamsource,
      IPrivateKeyCert cert, boolean detached) throws DocryptException {
    return sign(doc, streamsource, cert, detached, new Date());
  }

  private ISignedDocument sign(Document doc, InputStream streamsource,
      IPrivateKeyCert cert, boolean detached, Date dateOfSign) throws DocryptException {
    return sign(doc, streamsource, cert, detached, false, dateOfSign);
  }
  
  /**
   * Four layouts: detached with the document inside (enveloping), detached referencing a DOM,
   * detached referencing a stream, or enveloped in the input. putDocumentInsideSignature is read
   * only when detached is true.
   */
  private ISignedDocument sign(Document doc, InputStream streamsource,
      IPrivateKeyCert cert, boolean detached,   boolean putDocumentInsideSignature, Date dateOfSign)
      throws DocryptException {
    try {
      Document signaturedoc = doc;
      // A detached signature gets a fresh empty document, which each detached branch fills with
      // the ds:Signature as its root. An enveloped signature is written into the caller's
      // document, which is changed in place.
      if (detached)
      {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
        dbf.setCoalescing(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        signaturedoc = db.newDocument();
      } else
      {
        signaturedoc = doc;
      }
      // A certificate object of any other type fails here with a ClassCastException, which the
      // catch below turns into a DocryptException.
      IPrivateKeyCertWithJCert typedCert = (IPrivateKeyCertWithJCert)cert;
      checkSigningCert(typedCert);

      // For a fresh detached document the count is 0, giving index 1. An enveloped input that
      // already holds two signatures gives 3.
      int newSignatureIndex = getSignaturesCount(signaturedoc) + 1;
      //<ds:Signature> dodawane przez konstruktor XMLSignature
      XMLSignature sig = new XMLSignature(signaturedoc, "",
          XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
      
      // The Id must be set before addSignatureProperties, because QualifyingProperties copies it
      // into its Target attribute.
      String sigId = "Signature_" + UUID.randomUUID().toString();
      sig.setId(sigId);
      
      //<ds:SignedInfo>, - dodawane przez XMLSignature
      if (detached)
      {
    	  // Order of precedence: enveloping wins over a non-null doc, and only with no doc does
    	  // the stream path run.
    	  if (putDocumentInsideSignature){
    		  addEnvelopingReference(signaturedoc, doc, sig);
    	  } else if (doc!=null){
    		  addDetachedXMLReference(signaturedoc, sig, doc);
    	  }else {
    		  addDetachedBinaryReference(signaturedoc, sig, streamsource);
    	  }
      } else
      {
        addEnvelopedReference(signaturedoc, sig);
      }
      
      // The main reference is added first and the SignedProperties reference second, which fixes
      // their order in SignedInfo.
      addCertInfo(signaturedoc, sig, typedCert, newSignatureIndex);
      
      addSignatureProperties(signaturedoc, sig, typedCert, newSignatureIndex, dateOfSign);

      
      Element nscontext = XMLUtils.createDSctx(signaturedoc, "ds", Constants.SignatureSpecNS);
      // SignatureValue is looked up as a direct child of the Signature element. It gets its own
      // random Id, which is separate from the other Ids.
      Element sigValueElement = (Element)XPathAPI.selectSingleNode(sig.getElement(), "ds:SignatureValue", nscontext);
      String signatureValueID = "ID-" + UUID.randomUUID().toString();
      sigValueElement.setAttribute("Id", signatureValueID);
      
      SignatureAlgorithm alg = new SignatureAlgorithm(signaturedoc, sig.getSignedInfo().getSignatureMethodURI());
      alg.clearSignatureCache();
      
      LogUtil.log("XMLSignature.sign START");
      // Signing must come last. It digests every reference, including SignedProperties, and reads
      // any external content, so a change to signed nodes after this call would make the signature
      // invalid.
      sig.sign(typedCert.getJPrivateKey());
      LogUtil.log("XMLSignature.sign END");
            
      if (detached)
      {
        // For the stream path, doc is null here.
        return new SignedDocument(signaturedoc, doc);
      } else
      {
        return new SignedDocument(signaturedoc);
      }
    } catch (Exception e) {
      throw new DocryptException(e);
    }
  }

  /**
   * http://uri.etsi.org/01903/v1.3.2#SigningCertificate
   * 
   * @param doc
   * @param ssProps
   * @param cert
   * @throws DocryptException
   */
  private void addCertSignedProperty(Document doc, Element ssProps,
      IPrivateKeyCertWithJCert cert) throws DocryptException {
    try {
      // Builds SigningCertificate/Cert with a CertDigest and an IssuerSerial. A verifier can use
      // these to tie the signed properties to one exact certificate.
      Element sSignCert = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:SigningCertificate");
      ssProps.appendChild(sSignCert);
      ssProps.appendChild(doc.createTextNode("\n"));

      Element sCert = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:Cert");
      sSignCert.appendChild(doc.createTextNode("\n"));
      sSignCert.appendChild(sCert);

      Element sCertDigest = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:CertDigest");
      sCert.appendChild(doc.createTextNode("\n"));
      sCert.appendChild(sCertDigest);

      Element sDigestMethod = doc.createElementNS(Constants.SignatureSpecNS, "ds:DigestMethod");
      sDigestMethod.setAttribute("Algorithm", MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
      sCertDigest.appendChild(sDigestMethod);

      Element sDigestValue = doc.createElementNS(Constants.SignatureSpecNS, "ds:DigestValue");
      // The digest is taken over the certificate's DER encoding and stored as standard Base64. A
      // CertificateEncodingException is logged and rethrown as a DocryptException.
      byte[] digestValue = DigestUtils.sha256(cert.getJCert().getEncoded());
      String digestValueB64 = new String(org.apache.commons.codec.binary.Base64.encodeBase64(digestValue));
      sDigestValue.appendChild(doc.createTextNode(digestValueB64));
      sCertDigest.appendChild(sDigestValue);
      sCertDigest.appendChild(doc.createTextNode("\n"));

      Element sIssuerSerial = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:IssuerSerial");
      sCert.appendChild(sIssuerSerial);
      sCert.appendChild(doc.createTextNode("\n"));

      Element sIssuerName = doc.createElementNS(Constants.SignatureSpecNS, "ds:X509IssuerName");
      // getName() gives the RFC 2253 string form of the issuer name.
      sIssuerName.appendChild(doc.createTextNode(cert.getJCert().getIssuerX500Principal().getName()));
      sIssuerSerial.appendChild(sIssuerName);

      Element sSerialNumber = doc.createElementNS(Constants.SignatureSpecNS, "ds:X509SerialNumber");
      // The BigInteger serial is written in decimal.
      sSerialNumber.appendChild(doc.createTextNode(cert.getJCert().getSerialNumber().toString()));
      sIssuerSerial.appendChild(sSerialNumber);
      sIssuerSerial.appendChild(doc.createTextNode("\n"));
    } catch (CertificateEncodingException e) {
      LogUtil.log(" SIGN  Exception " + e.getMessage());
      throw new DocryptException(e);
    }
  }

  private void addCertInfo(Document doc, XMLSignature sig, IPrivateKeyCertWithJCert typedCert,
      int signatureIndex) throws XMLSecurityException, TransformationException, XMLSignatureException {
    // The signer certificate is added as X509Data, and the KeyInfo gets a random Id. The index
    // parameter does not enter the output.
    sig.addKeyInfo(typedCert.getJCert());
    //<ds:KeyInfo>
    String keyInfoId = "KI-" + UUID.randomUUID().toString();
    sig.getKeyInfo().setId(keyInfoId);
  }

  private void addSignatureProperties(Document doc, XMLSignature sig, IPrivateKeyCertWithJCert typedCert,
      int signatureIndex, Date dateOfSign) throws XMLSignatureException, TransformationException, DocryptException {
    ObjectContainer object = new ObjectContainer(doc);
    Element qProps = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:QualifyingProperties");
    // The xades prefix is declared explicitly on QualifyingProperties, so every xades: element
    // below it is bound when serialized.
    qProps.setAttributeNS(Constants.NamespaceSpecNS, "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
    // Target points back to this signature's Id, linking the properties to the ds:Signature they
    // qualify.
    qProps.setAttribute("Target", "#" + sig.getId());
    object.appendChild(doc.createTextNode("\n"));
    object.appendChild(qProps);
    qProps.appendChild(doc.createTextNode("\n"));

    Element sProps = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:SignedProperties");
    String signedpropsid = "SP-" + UUID.randomUUID().toString();
    sProps.setAttribute("Id", signedpropsid);

    // Registering the element by Id lets the "#SP-..." reference be resolved during signing. An Id
    // set with setAttribute is not a DOM ID attribute by itself.
    IdResolver.registerElementById(sProps, signedpropsid);
   
    qProps.appendChild(sProps);
   
    sProps.appendChild(doc.createTextNode("\n"));
   
    Element ssProps = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:SignedSignatureProperties");
    sProps.appendChild(ssProps);
    ssProps.appendChild(doc.createTextNode("\n"));
    
    Element sTime = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:SigningTime");
    // SigningTime uses the default time zone and writes no offset, so the same Date gives
    // different text on machines in different zones.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    String currentTimeStr = dateFormat.format(dateOfSign);
    sTime.appendChild(doc.createTextNode(currentTimeStr));
    ssProps.appendChild(sTime);
    ssProps.appendChild(doc.createTextNode("\n"));

    addCertSignedProperty(doc, ssProps, typedCert);

    object.appendChild(doc.createTextNode("\n"));

    // The container is attached before UnsignedProperties is built. Those elements still end up
    // inside it, because qProps is already part of the container's tree.
    sig.appendObject(object);

    Element uProps = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:UnsignedProperties");
    qProps.appendChild(uProps);
    qProps.appendChild(doc.createTextNode("\n"));

    Element usProps = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:UnsignedSignatureProperties");
    uProps.appendChild(usProps);
    uProps.appendChild(doc.createTextNode("\n"));

    // The reference has no transforms and covers only SignedProperties. Its Type marks it as a
    // XAdES SignedProperties reference, which lets UnsignedProperties change without breaking the
    // signature.
    sig.addDocument("#" + signedpropsid, null, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256, "Ref-"+signedpropsid,
        "http://uri.etsi.org/01903#SignedProperties");
  }

  private void addEnvelopedReference(Document doc, XMLSignature sig)
      throws TransformationException, XMLSignatureException {
    Node root = doc.getDocumentElement();
    // The Signature becomes the last child of the root element, and the empty URI references the
    // whole document.
    root.appendChild(sig.getElement());
    Transforms transforms = new Transforms(doc);
    // The enveloped transform must run first. It removes this Signature from the digested content,
    // which would otherwise include its own SignatureValue.
    transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
    transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
    sig.addDocument("", transforms,
        MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
  }
  
  private void addEnvelopingReference(Document signaturedoc, Document document, XMLSignature sig)
  throws TransformationException, XMLSignatureException
	{
	// The Signature is the root of the new document, and the signed content lives inside it.
	signaturedoc.appendChild(sig.getElement());
	Transforms transforms = new Transforms(signaturedoc);
    transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
    ObjectContainer objContainer = new ObjectContainer(signaturedoc);
    // The root element is deep-cloned before adoption, so the caller's document is left untouched.
    // Nodes outside the root, such as top-level comments, are not copied.
    objContainer.appendChild(signaturedoc.adoptNode(document.getDocumentElement().cloneNode(true)));

    // A fixed Id works because each enveloping signature document holds exactly one such object.
    String id = "Dokument";
    
    objContainer.setId(id);
    sig.appendObject(objContainer);
    sig.addDocument("#"+id, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
  }
  
  private void addDetachedXMLReference(Document signaturedoc, XMLSignature sig, Document sourcedoc)
  	throws TransformationException, XMLSignatureException
    {
	  signaturedoc.appendChild(sig.getElement());
	  // Resolution of the reference URI below depends on this resolver, which is given the source
	  // DOM.
	  sig.addResourceResolver(new OfflineResourceResolver(sourcedoc));
	  
	  Transforms transforms = new Transforms(signaturedoc);
	  transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
      
	  // Only the canonicalization transform applies, so the source document is digested without
	  // removing anything.
	  sig.addDocument("external-xml-document", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
	
    }
  
  private void addDetachedBinaryReference(Document doc, XMLSignature sig, InputStream streamsource)
    throws TransformationException, XMLSignatureException
    {
  	  doc.appendChild(sig.getElement());
  	  // The stream is resolved and read during sig.sign, so it must stay open until signing
  	  // finishes.
  	  sig.addResourceResolver(new OfflineResourceResolver(streamsource));
  	  
  	  // the bytes are digested as they are: binary content is no XML to canonicalize
  	  sig.addDocument("external-file", null, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
  	
     }

}
