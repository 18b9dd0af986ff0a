package net.teltenex.android.dlplib;

/**
 * Carries one request to the parser web service and returns its answer.
 */
public interface ITransport {
    String call(String request) throws TransportException;
}
