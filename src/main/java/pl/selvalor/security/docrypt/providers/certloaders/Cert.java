/*
 * Wraps one java.security X509Certificate and presents its fields as display strings through the
 * docrypt ICert and IX509Cert interfaces. Each getter reads the wrapped certificate on demand, so
 * nothing is cached and the only state is that reference. Names come from the subject and issuer
 * DNs, and key usage from the KeyUsage bit array. The fingerprint is a SHA-1 hash of the DER
 * encoding, and key identifiers come from decoding extension bytes with Bouncy Castle.
 */
package pl.selvalor.security.docrypt.providers.certloaders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.util.encoders.Hex;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.ICert;
import pl.selvalor.security.docrypt.IX509Cert;
import pl.selvalor.security.docrypt.providers.util.LogUtil;
import pl.selvalor.security.docrypt.providers.util.X509Ext;

public class Cert implements ICert, IX509Cert {

    /**
     * Set by the constructor, which does not check it for null; the getters that use it
     * dereference it directly.
     */
    private X509Certificate jcert;

    public Cert(X509Certificate jcert) {
        LogUtil.log("Cert.constructor");
        this.jcert = jcert;
    }

    public ICert getIssuer() {
        return null;
    }

    public String getPolicy() {
        return null;
    }

    public String getKeyUsageDesc() {
        LogUtil.log("Cert.getKeyUsageDesc");

        // getKeyUsage returns null when the certificate has no KeyUsage extension, and the method
        // then returns an empty string. Indices 0 to 8 follow the X.509 KeyUsage bit order, from
        // digitalSignature to decipherOnly, and each set bit appends its own fixed label.
        boolean[] usageBits = jcert.getKeyUsage();
        StringBuffer result = new StringBuffer();

        if (usageBits != null) {
            // The separator is written only when text is already present, so there is no leading
            // comma: with bits 0 and 2 set the result is the bit 0 label, a comma and space, then
            // the bit 2 label.
            if (usageBits[0]) {
                if (result.length() > 0)
                    result.append(", ");
                result.append("podpis elektroniczny");
            }
            if (usageBits[1]) {
                if (result.length() > 0)
                    result.append(", ");
                result.append("zapewnienie niezaprzeczalno\u0139\u203aci");
            }
            if (usageBits[2]) {
                if (result.length() > 0)
                    result.append(", ");
                result.append("szyfrowanie kluczy");
            }
            if (usageBits[3]) {
                if (result.length() > 0)
                    result.append(", ");
                result.append("szyfrowanie danych");
            }
            if (usageBits[4]) {
                if (result.length() > 0)
                    result.append(", ");
                result.append("uzgadnianie kluczy");
            }
            if (usageBits[5]) {
                if (result.length() > 0)
                    result.append(", ");
                result.append("podpisywanie certyfikat\u0102\u0142w");
            }
            if (usageBits[6]) {
                if (result.length() > 0)
                    result.append(", ");
                result.append("podpisywanie list CRL");
            }
            if (usageBits[7]) {
                if (result.length() > 0)
                    result.append(", ");
                result.append("klucz tylko do szyfrowania");
            }
            if (usageBits[8]) {
                if (result.length() > 0)
                    result.append(", ");
                result.append("klucz tylko do deszyfrowania");
            }
        }
        return result.toString();
    }

    public String getOwnerName() {
        LogUtil.log("Cert.getOwnerName");

        String delimitedName = jcert.getSubjectDN().getName();
        // Each run of capital letters followed by '=' becomes a space, and substring(1) drops the
        // space that replaced the first key: "CN=Name, O=Org, C=PL" gives "Name,  Org,  PL",
        // keeping the commas with two spaces after each.
        return delimitedName.replaceAll("[A-Z]*=", " ").substring(1);
    }

    public String getOwnerDetails() {
        LogUtil.log("Cert.getOwnerDetails");

        return jcert.getSubjectDN().getName();
    }

    public String getOwnerField(String fieldname) {
        LogUtil.log("Cert.getOwnerField");

        // The DN is cut at commas into key=value pieces; pieces without '=' are ignored.
        String[] fields = getOwnerDetails().split(",");

        String fname;
        String fvalue;
        String result = null;
        int i, idx;

        for (i = 0; i < fields.length; ++i) {
            idx = fields[i].indexOf("=");
            if (idx != -1) {
                // Only the key is trimmed, so for "CN=A, O=B" the piece " O=B" matches fieldname
                // "O" and yields "B", while any spaces after '=' stay in the value.
                fname = fields[i].substring(0, idx).trim();
                fvalue = fields[i].substring(idx + 1);
                // The loop does not stop at a match, so a repeated key returns its last value; no
                // match leaves null.
                if (fname.equals(fieldname)) {
                    result = fvalue;
                }
            }
        }
        return result;
    }

    public Date getNotBefore() {
        LogUtil.log("Cert.getNotBefore");
        return jcert.getNotBefore();
    }

    public Date getNotAfter() {
        LogUtil.log("Cert.getNotAfter");
        return jcert.getNotAfter();
    }

    public String getFingerprintDesc() throws DocryptException {
        LogUtil.log("Cert.getFingerprintD");

        byte[] bCert;
        try {
            bCert = jcert.getEncoded();
        } catch (CertificateEncodingException ex) {
            throw new DocryptException(ex);
        }
        // SHA-1 over the DER encoding, returned as lowercase hex, 40 characters for the 20-byte
        // digest.
        return DigestUtils.shaHex(bCert);
    }

    /**
     * Builds "name=value" lines in this order: subject DN, issuer DN and fingerprint, then
     * critical extensions, then non-critical ones, each group in the iteration order of the set
     * the certificate returns. An IOException or ParseException from one extension is logged and
     * only that line is skipped. Any other exception, including a DocryptException from the
     * fingerprint, discards the whole list and returns an empty array.
     */
    public String[] getExtendedProperties() throws DocryptException {
        LogUtil.log("Cert.getExtendedProperties");

        try {
            ArrayList<String> result = new ArrayList<String>();

            // Opcje podstawowe
            result.add("W\u0139\u201aa\u0139\u203aciciel=" + jcert.getSubjectDN().getName());
            result.add("Wystawca certyfikatu=" + jcert.getIssuerDN().getName());
            result.add("SHA1 Fingerprint=" + getFingerprintDesc());

            // Opcje krytyczne
            LogUtil.log("Cert.getExtendedProperties C1");
            Set<String> criticalExtensionOIDs = jcert.getCriticalExtensionOIDs();
            // getCriticalExtensionOIDs and getNonCriticalExtensionOIDs return null when the
            // certificate has no extensions, hence both checks.
            if (criticalExtensionOIDs != null) {
                for (String oid : criticalExtensionOIDs) {
                    X509Ext ext = new X509Ext(oid, jcert.getExtensionValue(oid), true);
                    try {
                        LogUtil.log("Cert.getExtendedProperties C11 ");
                        result.add(ext.getName() + "=" + ext.getStringValue());
                    } catch (IOException e) {
                        LogUtil.log("Cert.getExtendedProperties Ex 1 " + e.toString());
                        e.printStackTrace();
                    } catch (ParseException e) {
                        LogUtil.log("Cert.getExtendedProperties Ex 2 " + e.toString());
                        e.printStackTrace();
                    }
                }
            }

            // Opcje niekrytyczne
            LogUtil.log("Cert.getExtendedProperties C2");
            Set<String> noncriticalExtensionOIDs = jcert.getNonCriticalExtensionOIDs();
            if (noncriticalExtensionOIDs != null) {
                for (String oid : noncriticalExtensionOIDs) {
                    X509Ext ext = new X509Ext(oid, jcert.getExtensionValue(oid), false);
                    try {
                        LogUtil.log("Cert.getExtendedProperties C21 ");
                        result.add(ext.getName() + "=" + ext.getStringValue());
                    } catch (IOException e) {
                        LogUtil.log("Cert.getExtendedProperties Ex 3 " + e.toString());
                        e.printStackTrace();
                    } catch (ParseException e) {
                        LogUtil.log("Cert.getExtendedProperties Ex 4 " + e.toString());
                        e.printStackTrace();
                    }
                }
            }

            LogUtil.log("Cert.getExtendedProperties C2");
            return result.toArray(new String[0]);
        } catch (Exception e) {
            LogUtil.log("Cert.getExtendedProperties Exception " + e.toString());
            return new String[0];
        }
    }

    public String getIssuerDesc() {
        LogUtil.log("Cert.getIssuerDesdc");

        // Same transform as getOwnerName, applied to the issuer DN.
        String delimitedName = jcert.getIssuerDN().getName();
        return delimitedName.replaceAll("[A-Z]*=", " ").substring(1);
    }

    public X509Certificate getJCert() {
        return jcert;
    }

    public String getAuthorityKeyId() {
        try {
            byte[] extvalue = jcert.getExtensionValue("2.5.29.35"); // AuthorityKeyIdentifierOid
            if (extvalue == null)
                return null;

            // getExtensionValue returns the value still wrapped in a DER OCTET STRING, so it is
            // decoded twice: first to that octet string, then its contents as the
            // AuthorityKeyIdentifier sequence.
            DEROctetString oct = (DEROctetString) new ASN1InputStream(new ByteArrayInputStream(extvalue)).readObject();
            AuthorityKeyIdentifier keyId = new AuthorityKeyIdentifier((ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject());

            // Only the keyIdentifier field is used; Hex.encode yields lowercase hex digits.
            return new String(Hex.encode(keyId.getKeyIdentifier()));
        } catch (IOException e) {
            // A decoding error is logged and gives null, the same result as an absent extension.
            LogUtil.log("Cert.getAuthorityKeyId " + e.toString());
        }
        return null;
    }

    public String getSubjectKeyId() {
        try {
            byte[] extvalue = jcert.getExtensionValue("2.5.29.14"); // SubjectKeyIdentifierOid
            if (extvalue == null)
                return null;

            // Same two-layer decode as getAuthorityKeyId, done here with getInstance for both the
            // octet string and the SubjectKeyIdentifier.
            ASN1OctetString octetString = ASN1OctetString.getInstance(new ASN1InputStream(new ByteArrayInputStream(extvalue)).readObject());
            SubjectKeyIdentifier keyId = SubjectKeyIdentifier.getInstance(new ASN1InputStream(new ByteArrayInputStream(octetString.getOctets())).readObject());

            return new String(Hex.encode(keyId.getKeyIdentifier()));
        } catch (IOException e) {
            LogUtil.log("Cert.getSubjectKeyId " + e.toString());
        }
        return null;
    }
}
