/*
 * Reports a failed server connection by wrapping the IOException that caused it.
 */
package pl.selvalor.security.docrypt;

import java.io.IOException;

/**
 * Blad polaczenia z serwerem
 */
public class DocryptConnectionTimeoutException extends DocryptException {

    public DocryptConnectionTimeoutException(IOException cause) {
        super(cause);
    }
}
