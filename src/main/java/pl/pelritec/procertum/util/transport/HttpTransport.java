package pl.pelritec.procertum.util.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa przesyłająca i odbierająca żądania w formie <code>byte[]</code> lub <code>InputStream</code> 
 * 
 */
public class HttpTransport
{
  /** Logger */
  private static final Logger LOG = LoggerFactory.getLogger( HttpTransport.class );

  /** Konstruktor prywatny */
  private HttpTransport() {

  }

  /**
   * Przesyła zapytanie HTTTP POST do podanego w <code>url</code> adresu oraz zwraca otrzymaną odpowiedź
   * 
   * @param   request                     treść ządania
   * @param   url                         URL do którego przesyłane jest żądanie
   * @param   requestContentType          ContentType żądania
   * @return  treść odpowiedzi
   * @throws  UnknownHostException      gdy nie ma połączenia z serwerem
   * @throws  IOException               gdy nie ma połączenia z serwerem lub serwer zwrócił błąd
   */
  public static byte[] doPOST( byte[] request, URL url, String requestContentType ) throws UnknownHostException, IOException {
    // Rejects null with a named argument here, before the ByteArrayInputStream is built.
    if ( null == request ) {
        throw new IllegalArgumentException( "request" );
    }

    return doPOST( new ByteArrayInputStream( request ), url, requestContentType );
  }

  /**
   * Przesyła zapytanie HTTTP POST do podanego w <code>url</code> adresu oraz zwraca otrzymaną odpowiedź
   * 
   * @param   is                    treść ządania
   * @param   url                   URL do którego przesyłane jest żądanie
   * @param   requestContentType    ContentType żądania
   * @return  treść odpowiedzi
   * @throws  UnknownHostException  gdy nie ma połączenia z serwerem
   * @throws  IOException           gdy nie ma połączenia z serwerem lub serwer zwrócił błąd
   */
  public static byte[] doPOST( InputStream is, URL url, String requestContentType ) throws UnknownHostException, IOException {
    // Defaults doInput to true, so the response body is read and returned.
    return doPOST( is, url, requestContentType, true );
  }
  
  /**
   * Przesyła zapytanie HTTTP POST do podanego w <code>url</code> adresu oraz zwraca otrzymaną odpowiedź
   * 
   * @param   is                    treść ządania
   * @param   url                   URL do którego przesyłane jest żądanie
   * @param   requestContentType    ContentType żądania
   * @param   doInput               decyduje czy metoda ma odbierać informacje zwrotne z serwera w posataci strumienia
   * @return  treść odpowiedzi
   * @throws  UnknownHostException  gdy nie ma połączenia z serwerem
   * @throws  IOException           gdy nie ma połączenia z serwerem lub serwer zwrócił błąd
   */
  public static byte[] doPOST( InputStream is, URL url, String requestContentType, boolean doInput ) throws UnknownHostException, IOException {
    if ( null == is ) {
        throw new IllegalArgumentException( "is" );
    }
    if ( null == url ) {
        throw new IllegalArgumentException( "url" );
    }

    byte[] response = null;

    // The cast holds only for http and https URLs. Any other scheme makes it throw
    // ClassCastException.
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    conn.setUseCaches( false );
    // Input is always enabled on the connection. The doInput parameter only decides whether the
    // body is read below.
    conn.setDoInput( true );
    conn.setDoOutput( true );
    // A null or whitespace-only type leaves the Content-type header unset.
    if ( StringUtils.isNotBlank( requestContentType ) ) {
      conn.setRequestProperty( "Content-type", requestContentType );      
    }

    LOG.debug( "Przesyłanie żądania do serwera " + url.toString() );

    // wysylanie zapytania
    BufferedOutputStream bos = new BufferedOutputStream( conn.getOutputStream() );
    // Copies the caller's stream to its end. The caller still owns the stream and must close it.
    IOUtils.copy( is, bos );
    bos.flush();
    // The body must be fully written and closed before getResponseCode, which completes the
    // request.
    bos.close();
    
    int resp = conn.getResponseCode();

    // Only codes whose decimal form starts with 4 or 5 count as failures. For example, 204 passes
    // and its body is then read.
    if(Integer.toString( resp ).startsWith( "4" ) || Integer.toString( resp ).startsWith( "5" ))
    	throw new IOException("Wystąpił błąd podczas wysyłania danych na serwer: " + conn.getResponseMessage());
    
    // With doInput false the method returns null, not an empty array.
    if(doInput){
    	InputStream ris = conn.getInputStream();
    	if(ris != null){
			// odebranie odpowiedzi
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			LOG.debug( "Odbieranie odpowiedzi od serwera" );
			BufferedInputStream bis = new BufferedInputStream( conn.getInputStream() );
			IOUtils.copy( bis, boas );
			// The whole response is held in memory.
			response = boas.toByteArray();
			LOG.debug( "Odpowiedź odebrana od serwera (" + conn.getContentType() + ")" );
    	}else
    		throw new IOException( "Serwer nie zwrócił żadnych danych" );
    }

    LOG.debug( "Operacja zakończona" );    

    return response;
  }

  public static byte[] doZipPOST(InputStream[] streams, String[] names, URL url, String requestContentType) throws IOException{
	  return doZipPOST(streams, names, url, requestContentType, true);
  }
  
  /**
   * Each stream becomes one zip entry named by names[i], in array order. The streams are not
   * closed here.
   */
  public static byte[] doZipPOST(InputStream[] streams, String[] names, URL url, String requestContentType, boolean doInput) throws IOException{
	byte[] response = null;
	
    if(null == streams){
    	throw new IllegalArgumentException("streams can't be null");
    }
 
    if(null == url){
    	throw new IllegalArgumentException("url can't be null");
    }
    
    if(streams.length != names.length){
    	throw new IllegalArgumentException("lenght of streams and names must be equal");
    }
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    conn.setUseCaches( false );
    conn.setDoInput( true );
    conn.setDoOutput( true );
    // Unlike doPOST, a whitespace-only type is still sent as the header.
    if ( null != requestContentType && requestContentType.equals("")==false) {
      conn.setRequestProperty( "Content-type", requestContentType );      
    }

    LOG.debug( "Przesyłanie żądania do serwera " + url.toString() );

    // wysylanie zapytania
    ZipOutputStream zos = new ZipOutputStream(conn.getOutputStream());

    for(int i=0; i < streams.length; i++){
    	ZipEntry entry = new ZipEntry(names[i]);
    	zos.putNextEntry(entry);
    	IOUtils.copy(streams[i], zos);
    	zos.closeEntry();
    }
    zos.flush();
    // Closing writes the zip trailer. It must come before getResponseCode so the server receives a
    // complete archive.
    zos.close();

    int resp = conn.getResponseCode();
    if(Integer.toString( resp ).startsWith( "4" ) || Integer.toString( resp ).startsWith( "5" ))
    	throw new IOException("Wystąpił błąd podczas wysyłania danych na serwer: " + conn.getResponseMessage());
    
    if(doInput){
    	InputStream ris = conn.getInputStream();
    	if(ris != null){
			// odebranie odpowiedzi
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			LOG.debug( "Odbieranie odpowiedzi od serwera" );
			BufferedInputStream bis = new BufferedInputStream( conn.getInputStream() );
			IOUtils.copy( bis, boas );
			response = boas.toByteArray();
			LOG.debug( "Odpowiedź odebrana od serwera (" + conn.getContentType() + ")" );
    	}else
    		throw new IOException( "Serwer nie zwrócił żadnych danych" );
    }

    LOG.debug( "Operacja zakończona" );    

    return response;
  }
  /**
   * Przesyła zapytanie HTTTP GET do podanego w <code>url</code> adresu oraz zwraca otrzymaną odpowiedź
   * 
   * @param   url                   URL do którego przesyłane jest żądanie
   * @return  treść odpowiedzi
   * @throws  UnknownHostException  gdy nie ma połączenia z serwerem
   * @throws  IOException           gdy nie ma połączenia z serwerem
   */
  public static byte[] doGET( URL url ) throws UnknownHostException, IOException {
    if ( null == url ) {
        throw new IllegalArgumentException( "url" );
    }

    byte[] response = null;

    // Uses a plain URLConnection, so any scheme is accepted. No status code is checked here.
    URLConnection conn = url.openConnection();
    conn.setUseCaches( false );
    conn.setDoInput( true );
    conn.setDoOutput( false );

    // odebranie odpowiedzi
    ByteArrayOutputStream boas = new ByteArrayOutputStream();
    LOG.debug( "Odbieranie odpowiedzi od serwera" );
    BufferedInputStream bis = new BufferedInputStream( conn.getInputStream() );
    IOUtils.copy( bis, boas );
    response = boas.toByteArray();
    LOG.debug( "Odpowiedź odebrana od serwera (" + conn.getContentType() + ")" );
    
    return response;
  }
  /**
   * Odbiera dane za pomoca protokołu http przez metodę GET
   * 
   * @param url URL, z którego pobierane są dane
   * @return treść odpowiedzi
   * @throws UnknownHostException gdy nie ma połączenia z serwerem
   * @throws IOException gdy nie ma połączenia z serwerem lub serwer zwrócił kod błędu (>= 400)
   */
  public static byte[] doGETviaHttp( URL url ) throws UnknownHostException, IOException {
    if ( null == url ) {
        throw new IllegalArgumentException( "url" );
    }

    byte[] response = null;

    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    conn.setUseCaches( false );
    conn.setDoInput( true );
    conn.setDoOutput( false );

    // The first getResponseCode call sends the request. Later calls return the same stored status.
    LOG.debug( "Status odpowiedzi serwera: " + conn.getResponseCode() );
    // Any code below 400, including 3xx, is accepted and its body returned.
    if( conn.getResponseCode() >= 400 ) {
    	throw new IOException("Http connection error (code: " + conn.getResponseCode() + "; message: " + conn.getResponseMessage() + ")");
    }
    // odebranie odpowiedzi
    ByteArrayOutputStream boas = new ByteArrayOutputStream();
    LOG.debug( "Odbieranie odpowiedzi od serwera" );
    BufferedInputStream bis = new BufferedInputStream( conn.getInputStream() );
    IOUtils.copy( bis, boas );
    response = boas.toByteArray();
    LOG.debug( "Odpowiedź odebrana od serwera (" + conn.getContentType() + ")" );
    
    return response;
  }
}
