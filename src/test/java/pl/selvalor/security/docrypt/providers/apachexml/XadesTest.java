/*
 * Exercises XAdES signing and verification end to end through a session backed by a JKS file of
 * test signers, together with the lower-level certificate providers, CRL providers and certificate
 * verifiers. The CRL server runs for the whole class, so online sessions download the test CA's
 * CRL over loopback. Sessions with internet off must be handed a CRL by the caller, or else they
 * report it as missing. Helpers build sessions, load signer keys, read PEM certificates, and mint
 * throwaway CA certificates and in-memory trust stores for the path-building cases. One shared
 * signing date keeps the validity and CRL timing checks stable.
 */
package pl.selvalor.security.docrypt.providers.apachexml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.selvalor.security.docrypt.CrlServer;
import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.DocryptProfileF;
import pl.selvalor.security.docrypt.DocryptSession;
import pl.selvalor.security.docrypt.IDocumentVerifier;
import pl.selvalor.security.docrypt.IDocumentVerifierWithCRL;
import pl.selvalor.security.docrypt.IPrivateKeyCert;
import pl.selvalor.security.docrypt.ISignedDocument;
import pl.selvalor.security.docrypt.IX509Cert;
import pl.selvalor.security.docrypt.VerifyResult;
import pl.selvalor.security.docrypt.providers.certloaders.Cert;
import pl.selvalor.security.docrypt.providers.certloaders.JKSFileCertLoader;
import pl.selvalor.security.docrypt.providers.certloaders.PFXFileCertLoader;
import pl.selvalor.security.docrypt.providers.certproviders.CRLFetcher;
import pl.selvalor.security.docrypt.providers.certproviders.CertStoreAdapter;
import pl.selvalor.security.docrypt.providers.certproviders.FileCRLProvider;
import pl.selvalor.security.docrypt.providers.certproviders.FileCRLProviderWithFetcher;
import pl.selvalor.security.docrypt.providers.certproviders.FileCertProvider;
import pl.selvalor.security.docrypt.providers.certproviders.NetCRLProvider;
import pl.selvalor.security.docrypt.providers.certvalidators.OneCRLCertVerifier;
import pl.selvalor.security.docrypt.providers.certvalidators.PKIXCertVerifier;

/**
 * XAdES signing and verification with keys from a JKS file, through the DocryptSession facade.
 */
public class XadesTest {

    /**
     * One file holds the keys of the signer and revoked aliases; key() opens it with the password
     * that the loader also takes per entry.
     */
    static final String KEYS = "src/test/resources/pki/signers.jks";
    /**
     * Several tests replace the word tekst to tamper with the content and expect an integrity
     * failure.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc><a>tekst</a></doc>";
    // before the CRL's thisUpdate, within the signers' validity
    static Date signDate;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUpClass() throws Exception {
        Class.forName("pl.selvalor.security.docrypt.providers.apachexml.ProviderFactory");
        // Parsed in the local time zone; the signing time is expected in the XML in the same local
        // form, with seconds added and no zone.
        signDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse("2026-06-01T12:00");
        CrlServer.start();
    }

    @AfterClass
    public static void tearDownClass() {
        CrlServer.stop();
    }

    /**
     * With internet on, the verifier downloads the CRL from the certificate's distribution point.
     * With it off, verification ends INCOMPLETE with D_INCOMPLETE_NOCRL unless a CRL is set by
     * hand.
     */
    static DocryptSession session(boolean internet) {
        DocryptProfileF profile = new DocryptProfileF();
        profile.setPrivateCertsFile(KEYS);
        profile.setInternetAvailable(internet);
        return new DocryptSession(profile);
    }

    static IPrivateKeyCert key(DocryptSession session, String alias) throws DocryptException {
        // load returns false rather than throwing on a wrong password, so asserting true stops the
        // test here before a null key is used.
        assertTrue(session.getPrivateKeyCertLoader().load("signers"));
        return session.getPrivateKeyCertLoader().getPrivateKeyCert(alias, "signers");
    }

    static X509Certificate pem(String name) throws Exception {
        // Reads a PEM or DER certificate from the /pki/ classpath folder.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(XadesTest.class.getResourceAsStream("/pki/" + name));
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A small key size is enough, since these keys only sign certificates made inside the
        // tests.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    static PrivateKey caKey() throws Exception {
        // Removes the armour lines, such as BEGIN and END, and all whitespace, which leaves the
        // Base64 body; that body is decoded as an unencrypted PKCS#8 key.
        String pem = IOUtils.toString(XadesTest.class.getResourceAsStream("/pki/ca.key"), "US-ASCII").replaceAll("-----[^-]+-----|\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    /** A certificate with key ids that may issue others, made in the test. */
    static X509Certificate issue(X500Principal subject, PublicKey key, X500Principal issuer, PublicKey issuerKey, PrivateKey signingKey,
            String from, String to) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // Taken from nanoTime, so the serial varies from call to call and a renewed certificate
        // does not carry the serial of the one it replaces.
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setSubjectDN(subject);
        generator.setIssuerDN(issuer);
        generator.setNotBefore(new SimpleDateFormat("yyyy-MM-dd").parse(from));
        generator.setNotAfter(new SimpleDateFormat("yyyy-MM-dd").parse(to));
        generator.setPublicKey(key);
        generator.setSignatureAlgorithm("SHA256withRSA");
        // Every certificate made here is marked as a CA, critically, so any of them, the end-user
        // one too, may act as an issuer in the path tests.
        generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        generator.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(key));
        // The authority key id is derived from the issuer's public key, so it matches the issuer's
        // subject key id; the key-id-based trust lookups depend on this pairing.
        generator.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuerKey));
        // Signed through the provider registered as BC, which must be present; the encoding is
        // then decoded again through the standard CertificateFactory.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(generator.generate(signingKey, "BC").getEncoded()));
    }

    static FileCertProvider provider(X509Certificate... certs) throws Exception {
        // load(null, null) creates an empty store. Each certificate's alias comes from the current
        // size, so three certificates become c0, c1 and c2. The store is then serialised with a
        // password and reopened from the bytes by FileCertProvider.
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        for (X509Certificate cert : certs) {
            store.setCertificateEntry("c" + store.size(), cert);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, "haslo".toCharArray());
        return new FileCertProvider(new ByteArrayInputStream(out.toByteArray()), "haslo");
    }

    @Test
    public void signsEnvelopedDetachedAndEnveloping() throws Exception {
        DocryptSession session = session(true);
        IPrivateKeyCert key = key(session, "signer");
        // Signed from a String with the flag false: the document stays inside the output, as the
        // assertions below on its XML show.
        ISignedDocument enveloped = session.getSigner().sign(XML, key, signDate, false);
        // A stream with the flag true gives a detached signature. The output references
        // external-xml-document and does not contain the text, so verifying it needs the content
        // supplied again.
        ISignedDocument fromStream = session.getSigner().sign(new ByteArrayInputStream(XML.getBytes("UTF-8")), key, signDate, true);
        ISignedDocument enveloping = session.getSigner().sign(XML, key, signDate, true, true);
        // Takes the signing time as text plus a flag string; the output must contain both the
        // content and the same time with seconds added.
        ISignedDocument flags = session.getSigner().sign(XML, key, "2026-06-01T12:00", "N");

        String xml = enveloped.getXMLString();
        assertTrue(xml.contains("<xades:SigningTime>2026-06-01T12:00:00</xades:SigningTime>"));
        assertTrue(xml.contains("xades:CertDigest"));
        assertTrue(xml.contains("Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\""));
        // Checks that the text sha1 appears nowhere in the output, neither in the SHA-256 RSA
        // signature method above nor in any other algorithm URI.
        assertFalse(xml.contains("sha1"));
        String polish = XML.replace("tekst", "za\u017c\u00f3\u0142\u0107");
        // The Polish letters must survive canonical form as literal characters, not as character
        // references.
        assertTrue(session.getSigner().sign(polish, key, signDate, false).getXMLStringCanon().contains("<a>za\u017c\u00f3\u0142\u0107</a>"));
        assertTrue(xml.contains("<ds:X509SerialNumber>" + pem("signer.pem").getSerialNumber() + "</ds:X509SerialNumber>"));
        assertTrue(fromStream.getXMLString().contains("URI=\"external-xml-document\""));
        assertFalse(fromStream.getXMLString().contains("tekst"));
        assertTrue(enveloping.getXMLString().contains("<a>tekst</a>"));
        assertTrue(flags.getXMLString().contains("<a>tekst</a>") && flags.getXMLString().contains("2026-06-01T12:00:00"));
        for (ISignedDocument doc : Arrays.asList(enveloped, fromStream, enveloping, flags,
                session.loadSignedDocument(enveloping.getXMLString()), session.loadSignedDocument(fromStream.getXMLString(), XML))) {
            assertEquals(VerifyResult.ALLOK, session.getVerifier().verify(doc).getState());
        }
        // Supplying altered content for the detached reference must fail with the integrity
        // detail, not with a certificate detail.
        VerifyResult changed = session.getVerifier().verify(session.loadSignedDocument(fromStream.getXMLString(), XML.replace("tekst", "zmiana")));
        assertEquals(VerifyResult.FAILED, changed.getState());
        assertEquals(VerifyResult.D_INVALID_INTEGRITY, changed.getDetails());
    }

    @Test
    public void coSignAddsSecondSignature() throws Exception {
        DocryptSession session = session(true);
        IPrivateKeyCert key = key(session, "signer");
        // Reloaded from its XML, so the co-signature is made over the serialised form, the same
        // form a caller would pass in.
        ISignedDocument signed = session.loadSignedDocument(session.getSigner().sign(XML, key, signDate, false).getXMLString());
        ISignedDocument cosigned = session.loadSignedDocument(session.getSigner().sign(signed.getXMLString(), key, signDate, false).getXMLString());
        IDocumentVerifier verifier = session.getVerifier();
        // Signature indices are zero-based: with two signatures, index 1 is the one added by the
        // second signing.
        assertEquals(2, verifier.getSignaturesCount(cosigned));
        assertEquals(VerifyResult.ALLOK, verifier.verify(cosigned, 1).getState());
        assertEquals("Test signer", verifier.getSignerCert(cosigned, 1).getOwnerField("CN"));
    }

    @Test
    public void signsFileAndStreamDetached() throws Exception {
        DocryptSession session = session(true);
        IPrivateKeyCert key = key(session, "signer");
        File file = tmp.newFile("in.xml");
        org.apache.commons.io.FileUtils.writeStringToFile(file, XML, "UTF-8");
        File other = tmp.newFile("other.xml");
        org.apache.commons.io.FileUtils.writeStringToFile(other, XML.replace("tekst", "zmiana"), "UTF-8");
        // A path and a stream both give a signature that references external-file, so verifying it
        // needs the file again.
        for (ISignedDocument doc : Arrays.asList(session.getSigner().sign(file.getPath(), key),
                session.getSigner().sign(new FileInputStream(file), key))) {
            assertTrue(doc.getXMLString().contains("URI=\"external-file\""));
            VerifyResult good = session.getVerifier().verify(session.loadSignedDocumentFromFile(doc.getXMLString(), file.getPath()));
            // Accepts any state except FAILED, since only the integrity outcome is under test
            // here.
            assertTrue(good.getState() != VerifyResult.FAILED);
            VerifyResult changed = session.getVerifier().verify(session.loadSignedDocument(doc.getXMLString(), new FileInputStream(other)));
            assertEquals(VerifyResult.FAILED, changed.getState());
            assertEquals(VerifyResult.D_INVALID_INTEGRITY, changed.getDetails());
        }
        File binary = tmp.newFile("skan.pdf");
        // Bytes that include a zero and 0xff are not well-formed text, so the signature must be
        // computed over the raw bytes of the file.
        org.apache.commons.io.FileUtils.writeByteArrayToFile(binary, new byte[] {'%', 'P', 'D', 'F', 0, (byte) 0xff, '<', 1});
        String binarySignature = session.getSigner().sign(binary.getPath(), key).getXMLString();
        assertTrue(session.getVerifier().verify(session.loadSignedDocumentFromFile(binarySignature, binary.getPath())).getState() != VerifyResult.FAILED);
        // The same signature checked against a different file must fail.
        assertEquals(VerifyResult.FAILED, session.getVerifier().verify(session.loadSignedDocumentFromFile(binarySignature, file.getPath())).getState());
        try {
            // A path that does not exist must surface as a DocryptException that wraps the
            // IOException.
            session.getSigner().sign(new File(tmp.getRoot(), "brak.xml").getPath(), key);
            fail();
        } catch (DocryptException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void verifiesAgainstTrustedCAAndCRL() throws Exception {
        DocryptSession session = session(true);
        ISignedDocument signed = session.getSigner().sign(XML, key(session, "signer"), signDate, false);
        VerifyResult result = session.getVerifier().verify(session.loadSignedDocument(signed.getXMLString()));
        assertEquals(VerifyResult.ALLOK, result.getState());
        assertEquals(VerifyResult.D_ALLOK, result.getDetails());
        // Signed attributes begin with the signing time; unsigned attributes are empty because
        // nothing has been added after signing.
        assertTrue(result.getSignedAttributes().startsWith("<xades:SigningTime>2026-06-01T12:00:00</xades:SigningTime>"));
        assertEquals("", result.getUnsignedAttributes());
        assertEquals("CN=Test signer, O=Test, C=PL", result.getSignerCert().getOwnerDetails());
        assertEquals(1, session.getVerifier().getSignaturesCount(signed));
        assertEquals(result.getSignerCert().getFingerprintDesc(), session.getVerifier().getSignerCert(signed).getFingerprintDesc());
    }

    @Test
    public void verifyReportsEachFailure() throws Exception {
        DocryptSession session = session(true);
        ISignedDocument signed = session.getSigner().sign(XML, key(session, "signer"), signDate, false);

        VerifyResult changed = session.getVerifier().verify(session.loadSignedDocument(signed.getXMLString().replace("tekst", "zmiana")));
        assertEquals(VerifyResult.FAILED, changed.getState());
        assertEquals(VerifyResult.D_INVALID_INTEGRITY, changed.getDetails());

        // Signed with the revoked key, so integrity holds and the online CRL check yields the
        // revoked detail.
        VerifyResult revoked = session.getVerifier().verify(session.getSigner().sign(XML, key(session, "revoked"), signDate, false));
        assertEquals(VerifyResult.FAILED, revoked.getState());
        assertEquals(VerifyResult.D_INVALID_CERTREVOKED, revoked.getDetails());

        // The same document checked by a session with internet off cannot get the CRL, so the
        // state is INCOMPLETE rather than FAILED.
        VerifyResult noCrl = session(false).getVerifier().verify(signed);
        assertEquals(VerifyResult.INCOMPLETE, noCrl.getState());
        assertEquals(VerifyResult.D_INCOMPLETE_NOCRL, noCrl.getDetails());

        // A verification date past the signer's validity gives the not-valid detail instead of
        // ALLOK.
        VerifyResult expired = session.getVerifier().verify(signed, new SimpleDateFormat("yyyy-MM-dd").parse("2046-06-01"));
        assertEquals(VerifyResult.FAILED, expired.getState());
        assertEquals(VerifyResult.D_INVALID_CERTNOTVALID, expired.getDetails());
    }

    @Test
    public void crlKeptByCallerIsReusedAndStored() throws Exception {
        DocryptSession session = session(true);
        IPrivateKeyCert key = key(session, "signer");
        String signed = session.getSigner().sign(XML, key, signDate, false).getXMLString();
        ISignedDocument cosigned = session.loadSignedDocument(session.getSigner().sign(signed, key, signDate, false).getXMLString());
        IDocumentVerifier online = session.getVerifier();
        online.verify(cosigned, 1);
        String crl = ((IDocumentVerifierWithCRL) online).getCRL();
        // getCRL returns the CRL used by the last verify as a date and time, a semicolon, then
        // Base64 text; a caller can keep this string and hand it back later.
        assertTrue(crl.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d;MII.*"));

        IDocumentVerifier offline = session(false).getVerifier();
        ((IDocumentVerifierWithCRL) offline).setCRL(crl);
        assertEquals(VerifyResult.ALLOK, offline.verify(cosigned, 1).getState());

        ((DocumentVerifier) offline).update(cosigned, 1);
        String out = cosigned.getXMLString();
        assertTrue(out.contains(crl.substring(crl.indexOf(';') + 1) + "</EncapsulatedCRLValue>"));
        assertTrue(out.indexOf("EncapsulatedCRLValue") > out.lastIndexOf("<ds:Signature "));
        // With UnsignedProperties cut out there is nowhere to store the CRL, so update must throw
        // instead of adding the element.
        ISignedDocument bare = session.loadSignedDocument(signed.replaceAll("(?s)<xades:UnsignedProperties.*</xades:UnsignedProperties>", ""));
        try {
            ((DocumentVerifier) offline).update(bare, 0);
            fail();
        } catch (DocryptException e) {
            assertEquals("Podany dokument nie zawiera poprawnego podpisu (brak UnsignedSignatureProperties)", e.getMessage());
        }
    }

    @Test
    public void signerCertificateDetails() throws Exception {
        DocryptSession session = session(true);
        ISignedDocument signed = session.getSigner().sign(XML, key(session, "signer"), signDate, false);
        IX509Cert cert = (IX509Cert) session.getVerifier().getSignerCert(signed);
        // Name parts are joined with a comma and two spaces, in the order CN, O, C.
        assertEquals("Test signer,  Test,  PL", cert.getOwnerName());
        assertEquals("Test signer", cert.getOwnerField("CN"));
        assertEquals("Kwalifikowany OZK22,  Krajowa Izba Rozliczeniowa S.A.,  PL", cert.getIssuerDesc());
        assertTrue(cert.getKeyUsageDesc().startsWith("podpis elektroniczny, "));
        // The fingerprint is 40 lowercase hex digits, which is 160 bits.
        assertTrue(cert.getFingerprintDesc().matches("[0-9a-f]{40}"));
        String all = Arrays.toString(cert.getExtendedProperties());
        // Extended properties carry Polish labels; the distribution point listed must be the
        // loopback CRL address that the server above serves.
        assertTrue(all, all.contains("Punkty dystrybucji list CRL=") && all.contains("http://localhost:18089/ca.crl"));
        assertTrue(all, all.contains("U\u017cycie klucza (krytyczne)="));
        // The signer's authority key id equals the CA's subject key id, which is the link the
        // verifiers follow from signer to CA.
        assertEquals(new Cert(pem("ca.pem")).getSubjectKeyId(), ((Cert) cert).getAuthorityKeyId());
    }

    @Test
    public void pkixVerifierWithCRLFolders() throws Exception {
        FileCertProvider trusted = new FileCertProvider(getClass().getResourceAsStream(
                "/pl/selvalor/security/docrypt/providers/data/trustedcerts.jks"), "kssecurity");
        File folder = tmp.newFolder();
        org.apache.commons.io.FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("/pki/ca.crl"), new File(folder, "ca.crl"));
        // Trust comes from the classpath store, and CRLs come from a folder that holds one copy of
        // the test CA's CRL.
        PKIXCertVerifier fromFolder = new PKIXCertVerifier(trusted, new FileCRLProvider(folder));
        Collection<CRL> used = new ArrayList<CRL>();
        assertEquals(VerifyResult.D_ALLOK, fromFolder.certValid(pem("signer.pem"), new Date(), used));
        // The collection passed in receives every CRL consulted, here exactly the one from the
        // folder.
        assertEquals(1, used.size());
        // This verifier reports a revoked certificate as not trusted, not as revoked.
        assertEquals(VerifyResult.D_INVALID_CERTNOTTRUSTED, fromFolder.certValid(pem("revoked.pem"), new Date()));

        // This folder does not exist yet, so the first verifier must download the CRL and save it
        // there.
        File cache = new File(tmp.getRoot(), "nowy");
        int requests = CrlServer.requests.get();
        assertEquals(VerifyResult.D_ALLOK, new PKIXCertVerifier(trusted, new FileCRLProviderWithFetcher(cache, new NetCRLProvider(new CRLFetcher(null))))
                .certValid(pem("signer.pem"), new Date()));
        assertEquals(1, cache.list().length);
        assertEquals(VerifyResult.D_INVALID_CERTNOTTRUSTED, new PKIXCertVerifier(trusted, new FileCRLProviderWithFetcher(cache, new NetCRLProvider(new CRLFetcher(null))))
                .certValid(pem("revoked.pem"), new Date()));
        // Both verifiers share the cache folder, so the second one reuses the saved file: if the
        // counter was n before, it is n + 1 after both checks.
        assertEquals(requests + 1, CrlServer.requests.get());

        // a renewed certificate with the revoked one's names does not stand in for it
        X509Certificate ca = pem("ca.pem"), revoked = pem("revoked.pem");
        // Same subject and issuer as the revoked certificate, but a new key and serial, signed
        // with the CA's own key.
        X509Certificate renewed = issue(revoked.getSubjectX500Principal(), keys().getPublic(), ca.getSubjectX500Principal(),
                ca.getPublicKey(), caKey(), "2026-01-01", "2046-01-01");
        PKIXCertVerifier withRenewed = new PKIXCertVerifier(provider(ca, renewed), new FileCRLProvider(folder));
        assertEquals(VerifyResult.D_ALLOK, withRenewed.certValid(renewed, new Date()));
        // The original revoked certificate still fails even though a trusted certificate with its
        // names is in the store.
        assertEquals(VerifyResult.D_INVALID_CERTNOTTRUSTED, withRenewed.certValid(revoked, new Date()));
        // a CRL address that cannot be fetched is the store's error, and no distribution point gives no CRL
        NetCRLProvider ldap = new NetCRLProvider(new CRLFetcher(null));
        ldap.addMapping(ca.getSubjectX500Principal().toString(), "ldap://localhost/ca.crl");
        // Selecting by issuer makes the provider look up the mapped ldap address, and that
        // download fails.
        X509CRLSelector checking = new X509CRLSelector();
        checking.addIssuer(ca.getSubjectX500Principal());
        try {
            new CertStoreAdapter().adapt(ldap).getCRLs(checking);
            fail();
        } catch (CertStoreException e) {
            // CertStoreAdapter turns the provider's DocryptException into the CertStoreException
            // required by the CertStore contract, keeping it as the cause.
            assertTrue(e.getCause() instanceof DocryptException);
        }
        checking = new X509CRLSelector();
        // Selecting by the certificate being checked instead of by issuer gives an empty result
        // rather than an error.
        checking.setCertificateChecking(ca);
        assertTrue(ldap.getCRLs(checking).isEmpty());
    }

    /**
     * caA and caB certify each other, so a key-id walk from one leads to the other and back. The
     * timeout turns a walk that never ends into a failed test instead of a hung build.
     */
    @Test(timeout = 60000)
    public void trustedCertsByKeyIdAndDate() throws Exception {
        KeyPair a = keys(), b = keys();
        X500Principal nameA = new X500Principal("CN=A"), nameB = new X500Principal("CN=B");
        X509Certificate caA = issue(nameA, a.getPublic(), nameB, b.getPublic(), b.getPrivate(), "2026-01-01", "2030-01-01");
        X509Certificate caB = issue(nameB, b.getPublic(), nameA, a.getPublic(), a.getPrivate(), "2026-01-01", "2030-01-01");
        X509Certificate user = issue(new X500Principal("CN=U"), keys().getPublic(), nameA, a.getPublic(), a.getPrivate(), "2026-01-01", "2028-01-01");
        // offline, one verifier for signers of two CAs; A and B certify each other, and the key id walk ends
        OneCRLCertVerifier offline = new OneCRLCertVerifier(provider(pem("ca.pem"), caA, caB), null);
        assertEquals(VerifyResult.D_INCOMPLETE_NOCRL, offline.certValid(pem("signer.pem"), signDate));
        assertEquals(VerifyResult.D_INCOMPLETE_NOCRL, offline.certValid(user, signDate));

        // Same name and key as caA but with a validity that has already ended, so it shares caA's
        // subject key id.
        X509Certificate expiredA = issue(nameA, a.getPublic(), nameB, b.getPublic(), b.getPrivate(), "2020-01-01", "2021-01-01");
        FileCertProvider trusted = provider(expiredA, caA, caB);
        trusted.getTcMap().put(new Cert(caA).getSubjectKeyId(), new Cert(caA).getSubjectKeyId());
        trusted.setMatchSubjectKeyId(true);
        // With the map entry set and key-id matching on, an empty selector must yield the two
        // certificates with A's key id, expiredA and caA, and not caB.
        assertEquals(new HashSet<>(Arrays.asList(expiredA, caA)), new HashSet<>(trusted.getCertificates(new X509CertSelector())));
        trusted.setOnlyInDate(signDate);
        // Limiting to certificates valid at the signing date drops expiredA.
        assertEquals(new HashSet<>(Arrays.asList(caA)), new HashSet<>(trusted.getCertificates(new X509CertSelector())));
    }

    @Test
    public void certLoadersWrongPasswordKeyEntryAndMissingProvider() throws Exception {
        JKSFileCertLoader jks = new JKSFileCertLoader(KEYS);
        // A wrong password gives false rather than an exception; the next call with the right
        // password then succeeds on the same loader.
        assertFalse(jks.load("zle haslo"));
        assertTrue(jks.load("signers"));
        assertEquals("Test signer", ((IX509Cert) jks.getCert("signer")).getOwnerField("CN"));
        // With BC removed, opening the PFX must fail with a DocryptException whose cause is
        // NoSuchProviderException.
        Security.removeProvider("BC");
        try {
            new PFXFileCertLoader(getClass().getResourceAsStream("/pl/selvalor/security/docrypt/selvalor-sa.pfx")).load("");
            fail();
        } catch (DocryptException e) {
            assertTrue(e.getCause() instanceof NoSuchProviderException);
        } finally {
            // Registered again in finally because issue() signs through BC and other tests in the
            // same JVM need it.
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
