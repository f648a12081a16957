/*
 * Sends an encoded time-stamp request to a TSA URL over an HTTP connection and parses the reply as
 * a TimeStampResponse. The proxy comes from the constructor, or else from the IE_PROXY_HOST and
 * IE_PROXY_PORT system properties. When a proxy is used without a user name, a modal dialog asks
 * for credentials, which are sent as Basic Proxy-Authorization. processRequest writes the resolved
 * values back into the fields, so later calls on the same instance reuse them.
 */
package pl.selvalor.security.docrypt.providers.time;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JFrame;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;

import pl.selvalor.security.docrypt.DocryptConnectionTimeoutException;
import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.providers.certproviders.UsernamePasswordDialog;

public class TimestampHttpConnection implements ITimeStampEngine
{
    private String url;
    private String proxyhost;
    private int proxyport;
    private String proxyuser;
    private String proxypassword;

    public TimestampHttpConnection(String url)
    {
        this.url = url;
    }

    public TimestampHttpConnection(String url, String proxyhost, int proxyport)
    {
        this.url = url;
        this.proxyhost = proxyhost;
        this.proxyport = proxyport;
    }

    public TimestampHttpConnection(String url, String proxyhost, int proxyport, String proxyuser, String proxypassword)
    {
        this.url = url;
        this.proxyhost = proxyhost;
        this.proxyport = proxyport;
        this.proxyuser = proxyuser;
        this.proxypassword = proxypassword;
    }

    @Override
    public TimeStampResponse processRequest(byte[] requestEncoded) throws DocryptException
    {
        try
        {
            URL u = new URL(url);
            
            if(proxyhost == null || proxyhost.equals(""))
                proxyhost = System.getProperty("IE_PROXY_HOST");
            // A port of 0 means unset; a non-numeric IE_PROXY_PORT makes parseInt throw
            // NumberFormatException, which the catches do not cover.
            if(proxyport == 0)
            {
                String portstr = System.getProperty("IE_PROXY_PORT");
                if(portstr != null && !portstr.equals(""))
                    proxyport = Integer.parseInt(portstr);
            }
            if(proxyhost != null && !proxyhost.equals("") && (proxyuser == null || proxyuser.equals("")))
            {
                // The dialog is modal (true), so this call blocks until it closes; it is centred
                // on the screen.
                UsernamePasswordDialog dialog = new UsernamePasswordDialog((JFrame)null, true);
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension labelSize = dialog.getPreferredSize();
                dialog.setLocation(screenSize.width/2 - labelSize.width/2,  screenSize.height/2 - labelSize.height/2);
                dialog.setVisible(true);
                proxyuser = dialog.getUsername();
                proxypassword = dialog.getPassword();
            }
            URLConnection conn = null;
            if(proxyhost != null && !proxyhost.equals(""))
            {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, proxyport));
                conn = u.openConnection(proxy);
                if(proxyuser != null && !proxyuser.equals(""))
                {
                    // The "user:password" string is Base64-encoded using the platform default
                    // charset.
                    String encodedAuth = new String(Base64.encodeBase64((proxyuser + ":" + proxypassword).getBytes()));
                    conn.setRequestProperty("Proxy-Authorization", "Basic " +encodedAuth);
                }
            }
            else
                conn = u.openConnection();
            // Enabling output makes an HTTP URLConnection send a POST; application/timestamp-query
            // is the RFC 3161 request type.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/timestamp-query");
            OutputStream tsaOut = conn.getOutputStream();
            tsaOut.write(requestEncoded);
            InputStream tsaIn = conn.getInputStream();

            // getInputStream completes the exchange, and the response body is parsed directly into
            // a TimeStampResponse.
            return new TimeStampResponse(tsaIn);
        }
        catch(MalformedURLException e)
        {
            throw new DocryptException(e);
        }
        catch(IOException e)
        {
            throw new DocryptConnectionTimeoutException(e);
        }
        catch(TSPException e)
        {
            throw new DocryptException(e);
        }
    }
}
