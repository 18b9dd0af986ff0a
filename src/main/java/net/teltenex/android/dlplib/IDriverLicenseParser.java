package net.teltenex.android.dlplib;

/**
 * Parses the text read from a driver licence (barcode or magnetic stripe).
 */
public interface IDriverLicenseParser {
    DriverLicense parse(String data) throws ParserException;
}
