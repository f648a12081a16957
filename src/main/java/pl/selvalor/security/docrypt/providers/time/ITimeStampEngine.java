package pl.selvalor.security.docrypt.providers.time;

import org.bouncycastle.tsp.TimeStampResponse;

import pl.selvalor.security.docrypt.DocryptException;

/**
 * Silnik obslugi zadan znacznika czasu: wysyla zakodowane zadanie i zwraca odpowiedz TSA
 */
public interface ITimeStampEngine
{
    public TimeStampResponse processRequest(byte[] requestEncoded) throws DocryptException;
}
