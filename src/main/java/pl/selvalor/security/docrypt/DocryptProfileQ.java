/*
 * Holds the settings of a qualified-signature session on top of DocryptProfile: a time-stamp
 * provider URL, HTTP proxy host, port and credentials, an internet-availability flag and a byte
 * array named timeStampPelritecPFX. Every member is a plain getter or setter with no validation,
 * so unset fields keep Java defaults. DocryptProfileF extends it with a keystore file path.
 */
package pl.selvalor.security.docrypt;

import pl.selvalor.security.docrypt.providers.DocryptProfile;

/**
 * Profil sesji podpisu kwalifikowanego (karta PKCS#11)
 */
public class DocryptProfileQ extends DocryptProfile {

    private String timeStampProviderURL;
    private String httpProxyHost;
    /**
     * Stays 0 until set, because the field is a primitive int.
     */
    private int httpProxyPort;
    private String httpProxyUser;
    private String httpProxyPassword;
    /**
     * Defaults to false. CardTest sets it to true only for the session that signs and verifies.
     */
    private boolean internetAvailable;
    /**
     * The setter stores the given array reference and the getter returns it without copying, so
     * changes the caller makes to the array show through.
     */
    private byte[] timeStampPelritecPFX;

    public String getTimeStampProviderURL() {
        return timeStampProviderURL;
    }

    public void setTimeStampProviderURL(String timeStampProviderURL) {
        this.timeStampProviderURL = timeStampProviderURL;
    }

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public void setHttpProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
    }

    public int getHttpProxyPort() {
        return httpProxyPort;
    }

    public void setHttpProxyPort(int httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    public String getHttpProxyUser() {
        return httpProxyUser;
    }

    public void setHttpProxyUser(String httpProxyUser) {
        this.httpProxyUser = httpProxyUser;
    }

    public String getHttpProxyPassword() {
        return httpProxyPassword;
    }

    public void setHttpProxyPassword(String httpProxyPassword) {
        this.httpProxyPassword = httpProxyPassword;
    }

    public boolean isInternetAvailable() {
        return internetAvailable;
    }

    public void setInternetAvailable(boolean internetAvailable) {
        this.internetAvailable = internetAvailable;
    }

    public byte[] getTimeStampPelritecPFX() {
        return timeStampPelritecPFX;
    }

    public void setTimeStampPelritecPFX(byte[] timeStampPelritecPFX) {
        this.timeStampPelritecPFX = timeStampPelritecPFX;
    }
}
