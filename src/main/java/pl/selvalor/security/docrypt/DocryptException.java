/*
 * Checked base exception of the library, built from a message, a cause, or both.
 */
package pl.selvalor.security.docrypt;

/**
 * Wyjatek biblioteki docrypt
 */
public class DocryptException extends Exception {

    public DocryptException(String message) {
        super(message);
    }

    public DocryptException(Throwable cause) {
        super(cause);
    }

    public DocryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
