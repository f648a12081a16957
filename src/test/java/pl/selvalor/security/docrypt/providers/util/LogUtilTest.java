package pl.selvalor.security.docrypt.providers.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.selvalor.security.docrypt.providers.certloaders.Cert;

/**
 * Checks that init creates a log file named with today's date in the given folder and returns a
 * message with its absolute path. Certificate calls must then write INFO lines to it. After deinit
 * the file must end with the closing marker, and later log calls must leave it unchanged.
 */
public class LogUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void logsToDatedFileUntilDeinit() throws Exception {
        // Built with the same yyyyMMdd pattern on the current date, so it names the file init is
        // expected to create.
        File log = new File(tmp.getRoot(), "docrypt_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        assertEquals("Utworzono plik log\u00f3w : " + log.getAbsolutePath(), LogUtil.init(tmp.getRoot().getPath()));
        System.gc();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(getClass().getResourceAsStream("/pki/signer.pem"));
        new Cert(cert).getOwnerName();
        LogUtil.deinit();
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The file must hold an INFO line from getOwnerName and, as its last text, the marker
        // written by deinit.
        assertTrue(text, text.contains("INFO: Cert.getOwnerName") && text.trim().endsWith("DEINIT !!!!!!!"));
        LogUtil.log("po deinit");
        // Read again and compared in full with the earlier text, which shows the call after deinit
        // wrote nothing.
        assertEquals(text, new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }
}
