/*
 * Stand-in for an RFC 3161 time-stamp authority (TSA), a server these machines cannot reach.
 * It takes a POST of application/timestamp-query holding a TimeStampReq, bare or wrapped in a
 * CMS SignedData, and answers with a real TimeStampResp: a TSTInfo over the request's imprint and
 * nonce, signed (CMS, BouncyCastle) with the key of stubs/tsa/tsa.p12, whose certificate has the
 * critical extended key usage timeStamping and goes into the token when the request asks for it.
 * Its signing-certificate attribute names the certificate by hash and issuer/serial, as real TSAs
 * do (BouncyCastle 1.46's TimeStampTokenGenerator writes the hash only, which UniTST refuses).
 * A request it cannot read gets a rejection (badDataFormat).
 * Run it by hand with: java ... stub.tsa.TsaServer [port]; the tests start it in-process.
 */
package stub.tsa;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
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
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TsaServer {

    /** ETSI baseline time-stamp policy */
    private static final String POLICY = "0.4.0.2023.1.1";

    private final HttpServer server;
    private final PrivateKey key;
    private final X509Certificate cert;
    private final AttributeTable signedAttributes;
    private final AtomicLong serial = new AtomicLong();

    /**
     * Starts the TSA on the loopback interface; port 0 takes a free one.
     */
    public TsaServer(int port) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/tsa/tsa.p12"), "tsa".toCharArray());
        key = (PrivateKey) keys.getKey("tsa", "tsa".toCharArray());
        cert = (X509Certificate) keys.getCertificate("tsa");
        IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(
                X509Name.getInstance(ASN1Object.fromByteArray(cert.getIssuerX500Principal().getEncoded())))),
                new DERInteger(cert.getSerialNumber()));
        ESSCertID certId = new ESSCertID(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()), issuerSerial);
        Hashtable<DERObjectIdentifier, Attribute> attributes = new Hashtable<DERObjectIdentifier, Attribute>();
        attributes.put(PKCSObjectIdentifiers.id_aa_signingCertificate, new Attribute(
                PKCSObjectIdentifiers.id_aa_signingCertificate, new DERSet(new SigningCertificate(certId))));
        signedAttributes = new AttributeTable(attributes);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getURL() {
        return "http://localhost:" + server.getAddress().getPort() + "/tsa";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] response = answer(exchange.getRequestBody().readAllBytes()).getEncoded();
            exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    TimeStampResponse answer(byte[] body) throws Exception {
        TimeStampRequest request;
        try {
            request = read(body);
            request.validate(TSPAlgorithms.ALLOWED, null, null, "BC");
        } catch (Exception e) {
            return new TimeStampResponse(new TimeStampResp(new PKIStatusInfo(PKIStatus.REJECTION,
                    new PKIFreeText(new org.bouncycastle.asn1.DERUTF8String("Nieczytelne zadanie")), new PKIFailureInfo(PKIFailureInfo.badDataFormat)), null));
        }
        TSTInfo info = new TSTInfo(new DERObjectIdentifier(POLICY),
                new MessageImprint(new AlgorithmIdentifier(request.getMessageImprintAlgOID()), request.getMessageImprintDigest()),
                new DERInteger(BigInteger.valueOf(serial.incrementAndGet())), new DERGeneralizedTime(new Date()), null, new DERBoolean(false),
                request.getNonce() == null ? null : new DERInteger(request.getNonce()), null, null);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSigner(key, cert, CMSSignedDataGenerator.DIGEST_SHA1, signedAttributes, null);
        if (request.getCertReq()) {
            generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(Collections.singleton(cert)), "BC"));
        }
        CMSSignedData token = generator.generate(PKCSObjectIdentifiers.id_ct_TSTInfo.getId(),
                new CMSProcessableByteArray(info.getEncoded(ASN1Encodable.DER)), true, "BC");
        return new TimeStampResponse(new TimeStampResp(new PKIStatusInfo(PKIStatus.GRANTED), token.getContentInfo()));
    }

    /**
     * A bare TimeStampReq, or the one that a CMS SignedData encapsulates.
     */
    private static TimeStampRequest read(byte[] body) throws Exception {
        try {
            return new TimeStampRequest(body);
        } catch (Exception bare) {
            return new TimeStampRequest((byte[]) new CMSSignedData(body).getSignedContent().getContent());
        }
    }

    public static void main(String[] args) throws Exception {
        TsaServer tsa = new TsaServer(args.length > 0 ? Integer.parseInt(args[0]) : 8318);
        System.out.println("TSA: " + tsa.getURL());
    }
}
