/*
 * Tests DocumentUtils.prepareDoc with a fresh RSA key pair from Encrypter. The prepared document
 * keeps the header in clear text and puts the whole input, encrypted, into a dokument element.
 * That element carries the laboratory id and the SHA-1 of the public key, and decrypting its text
 * gives the input back. The tests also check that a document failing validation and an unknown
 * document type both raise DocryptException with their messages.
 */
package pl.selvalor.osoz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.IDocryptKeyPair;
import pl.selvalor.security.docrypt.providers.apachexml.Encrypter;

public class DocumentUtilsTest {

    /**
     * Only naglowek stays readable in the prepared output, while pacjent and swiadczeniodawca
     * survive only inside the ciphertext.
     */
    static final String ZLECENIE = "<zlecenie><naglowek><numer>17</numer></naglowek>"
            + "<pacjent><pesel>12345678901</pesel></pacjent><swiadczeniodawca>Przychodnia \u0141\u00f3d\u017a</swiadczeniodawca></zlecenie>";

    @Test
    public void preparesEncryptedZlecenie() throws Exception {
        Encrypter encrypter = new Encrypter();
        IDocryptKeyPair keys = encrypter.genKeys("RSA");
        String prepared = DocumentUtils.prepareDoc(ZLECENIE, "LAB-1", keys.getPublicKey(), "RSA", "ZPS_ZLC");
        String sha1 = DocumentUtils.sha1(keys.getPublicKey(), "UTF8");
        // The pattern fixes the exact shape: the dokument element first with both attributes,
        // Base64 text inside, then the original naglowek, and nothing else.
        assertTrue(prepared, prepared.matches("<zlecenie><dokument id-laboratorium=\"LAB-1\" klucz-publiczny=\"" + sha1
                + "\">[A-Za-z0-9+/=]+</dokument><naglowek><numer>17</numer></naglowek></zlecenie>"));
        // Keeps capture group 1, the text between the dokument tags, which is the Base64
        // ciphertext.
        String encrypted = prepared.replaceAll(".*<dokument[^>]*>([^<]*)</dokument>.*", "$1");
        assertEquals(ZLECENIE, encrypter.decrypt(encrypted, keys.getPrivateKey(), "RSA"));
    }

    @Test
    public void refusesInvalidZlecenieAndUnknownType() throws Exception {
        String key = new Encrypter().genKeys("RSA").getPublicKey();
        try {
            // An empty pacjent element fails validation, and the message must hold an error
            // element that mentions pacjent.
            DocumentUtils.prepareDoc("<zlecenie><pacjent/></zlecenie>", "LAB-1", key, "RSA", "ZPS_ZLC");
            fail();
        } catch (DocryptException e) {
            // (?s) lets the dot match line breaks, so the error may span several lines.
            assertTrue(e.getMessage(), e.getMessage().matches("(?s).*<error>.*pacjent.*</error>"));
        }
        try {
            DocumentUtils.prepareDoc(ZLECENIE, "LAB-1", key, "RSA", "ZPS_XYZ");
            fail();
        } catch (DocryptException e) {
            // An unknown type fails the schema lookup with a message that repeats the type name.
            assertEquals("Dla podanego typu dokumentu (ZPS_XYZ) nie znaleziono schematu walidacji", e.getMessage());
        }
    }
}
