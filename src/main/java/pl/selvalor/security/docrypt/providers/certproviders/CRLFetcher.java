package pl.selvalor.security.docrypt.providers.certproviders;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import javax.swing.JFrame;

import org.apache.commons.codec.binary.Base64;

import pl.selvalor.security.docrypt.DocryptException;

/**
 * Class fetcher responsible for retrieving CRLs via HTTP protocol. If no proxy
 * is given and properties IE_PROXY_HOST and IE_PROXY_PORT are set then this
 * class configures itself to use proxy. It sets Proxy-Authorization property
 * if proxy user and password are given, and asks for them when the proxy
 * requires authentication.
 *
 */
public class CRLFetcher {

	private String url;
	private String proxyhost;
	private int proxyport;
	private String proxyuser;
	private String proxypassword;

	/**
	 * Construtor for HTTP CRL fetcher class without proxy.
	 * 
	 * @param url
	 *            URL, from which fetch CRL
	 */
	public CRLFetcher(String url) {
		this.url = url;
	}

	/**
	 * Constructor for HTTP CRL fetcher class using proxy
	 * 
	 * @param url
	 *            url - url from which we want to fetch crl
	 * @param proxyhost
	 *            - proxy host name
	 * @param proxyport
	 *            - proxy port
	 */
	public CRLFetcher(String url, String proxyhost, int proxyport) {
		this.url = url;
		this.proxyhost = proxyhost;
		this.proxyport = proxyport;
	}

	/**
	 * Constructor for HTTP CRL fetcher using authenticated proxy.
	 * 
	 * @param url
	 *            Url from which we want to fetch CRL
	 * @param proxyhost
	 *            Proxy hostname
	 * @param proxyport
	 *            Proxy port
	 * @param proxyuser
	 *            Authenticated proxy user
	 * @param proxypassword
	 *            Authenticated proxy password
	 */
	public CRLFetcher(String url, String proxyhost, int proxyport, String proxyuser, String proxypassword) {
		this.url = url;
		this.proxyhost = proxyhost;
		this.proxyport = proxyport;
		this.proxyuser = proxyuser;
		this.proxypassword = proxypassword;
	}

	/**
	 * Setter for URL field.
	 * 
	 * @param url
	 *            URL from which we want to fetch CRL
	 */
	public void setURL(String url) {
		this.url = url;
	}

	/**
	 * Main method for fetching CRL from URL
	 * 
	 * @return CRL corresponding with URL and proxy settings, or null if it
	 *         could not be read
	 */
	CRL fetch() throws DocryptException {
		try {
			URL u = new URL(url);
			// if proxyhost or proxyport is not set, try with system properties
			if ((proxyhost == null) || (proxyhost.equals(""))) {
				proxyhost = System.getProperty("IE_PROXY_HOST");
			}
			if (proxyport == 0) {
				String portstr = System.getProperty("IE_PROXY_PORT");
				if ((portstr != null) && !portstr.equals("")) {
					proxyport = Integer.parseInt(portstr);
				}
			}

			URLConnection conn;
			if (proxyhost != null && !proxyhost.equals("")) { // use proxy

				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, proxyport));
				conn = u.openConnection(proxy);
				if (proxyuser != null && !proxyuser.equals("") && proxypassword != null) {
					// set properties for Basic authentication
					String encodedAuth = new String(Base64.encodeBase64(new String(proxyuser + ":" + proxypassword).getBytes()));
					conn.setRequestProperty("Proxy-Authorization", "Basic " + encodedAuth);
				}
			} else {
				// no proxy host defined, try connect without proxy
				conn = u.openConnection();
			}

			InputStream crlInStream = conn.getInputStream();
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509CRL crl = (X509CRL) cf.generateCRL(crlInStream);
			return crl;

		} catch (MalformedURLException e) {
			throw new DocryptException(e);
		} catch (IOException e) {
			// proxy requires authentication: ask user for credentials and retry
			if (e.getMessage().contains("407")) {

				UsernamePasswordDialog dialog = new UsernamePasswordDialog((JFrame) null, true);
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				Dimension labelSize = dialog.getPreferredSize();
				dialog.setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height / 2 - labelSize.height / 2);
				dialog.setVisible(true);

				proxyuser = dialog.getUsername();
				proxypassword = dialog.getPassword();

				if (proxyuser != null && proxypassword != null) {
					return fetch();
				} else {
					return null;
				}
			}
			// ignore any other I/O exceptions
			return null;
		} catch (CertificateException e) {
			throw new DocryptException(e);
		} catch (CRLException e) {
			throw new DocryptException(e);
		}
	}

	/**
	 * Method copies bytes from input stream and writes them immediately to
	 * output stream.
	 * 
	 * @param in
	 *            Inputstream to copy from it
	 * @param out
	 *            Outputstream to copy to it
	 * @throws IOException
	 *             In case of failures
	 */
	private void copyStreams(InputStream in, OutputStream out) throws IOException {

		try {
			in = new BufferedInputStream(in);
			out = new BufferedOutputStream(out);

			while (true) {
				int data = in.read();

				if (data == -1) {
					break;
				}

				out.write(data);
			}
		} finally {
			if (in != null) {
				in.close();
			}

			if (out != null) {
				out.close();
			}
		}
	}
}
