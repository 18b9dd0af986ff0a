/*
 * Loads a native parsing library and exposes its license loading, format checking and parsing,
 * mostly as native methods. Each constructor first tries the library on the system path, then
 * extracts the copy bundled as a class-path resource into the temp directory. It then calls
 * Initialize before loading a license from a string or a file. Every public Parse overload creates
 * a fresh ParserResult and hands it with the data to the one private native Parse, passing null
 * for any barcode parameters or strictness levels it lacks. It then returns that same object.
 */
package net.wellenix.parsers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import net.wellenix.parsers.interfaces.CheckLicenseNumberFormatResult;

public class DLParser 
{
	 /** The default library name */
    static final String DefaultLibName = "IDScanNetParserNative";

    private static boolean isWindows()
    {
		// Only decides the bundled file name in loadLibrary: ".dll" on Windows, and "lib" plus
		// ".so" elsewhere.
		return System.getProperty("os.name").startsWith("Windows");
    }
    /**
     * Copies until read reports -1 and leaves both streams open; the caller closes them.
     */
    private static void copy(InputStream source, OutputStream target) throws IOException 
    {
        byte[] buf = new byte[8192];
        int length;
        while ((length = source.read(buf)) != -1) {
            target.write(buf, 0, length);
        }
    }
    // Extracts the bundled native library into the temp directory and loads it from there.
    private static void loadLibrary (String projectname, String libName)
    {
    	// An empty name means the platform default; on Linux that is
    	// "libIDScanNetParserNative.so", looked up as the resource "/libIDScanNetParserNative.so".
    	if (libName.isEmpty())
    	{
	    	if(isWindows())
	    	{
	    		libName = DefaultLibName + ".dll";
	    	}
	    	else
	    	{
	    		libName = "lib" + DefaultLibName + ".so";
	    	}
    	}
        try 
        {
        	InputStream in = DLParser.class.getResourceAsStream("/" + libName); 
			if (in == null) 
			{
	            throw new UnsatisfiedLinkError("Failed to copy resources");
	        }
	        File fileOut = new File(System.getProperty("java.io.tmpdir") + "/" + projectname + "/" + libName);
	        // Both streams close before System.load, so the library file is fully written when it
	        // is loaded.
	        try (in; OutputStream out = new FileOutputStream(fileOut))
	        {
	        	copy(in, out);
	        }
	        System.load(fileOut.toString());
        }
        catch (Exception e)
        {
        	throw new UnsatisfiedLinkError("Failed to load required DLL");
        }
    }
	public DLParser(String licenseKey)
	{
		// Load the native library.
		try
		{
			System.loadLibrary(DefaultLibName);
		}
		catch (UnsatisfiedLinkError e) 
		{
			loadLibrary("","");
		}
		// Initialize runs before any license is loaded, in both constructors.
		Initialize();
		try 
		{
			LoadLicense(licenseKey);	
		}
		 catch (Exception e) {}
	    
	}
	public DLParser(Path licenseFilePath) 
	{
		// Load the native library.
		try
		{
			System.loadLibrary(DefaultLibName);
		}
		catch (UnsatisfiedLinkError e) 
		{
			loadLibrary("","");
		}
		Initialize();
		try 
		{
			LoadLicenseFile(licenseFilePath);
		}
	    catch (Exception e) {}
	} 
	public CheckLicenseNumberFormatResult CheckLicenseNumberFormat(String licenseNumber, String stateCode, String countryCode)
	{
		// The native call receives this object, and the same instance is returned.
		CheckLicenseNumberFormatResult cres = new CheckLicenseNumberFormatResult(); 
		
		internalCheckLicenseNumberFormat(licenseNumber, stateCode, countryCode, cres);
		return cres;
	}

	private native void internalCheckLicenseNumberFormat(String licenseNumber, String stateCode, String countryCode, CheckLicenseNumberFormatResult answer);
		
	public native void Initialize();
    	private void LoadLicenseFile(Path licenseFilePath) throws IOException  
        {  
    		String content;
    		try
    		{    
    			// Reads the whole file as UTF-8; any failure is printed and rethrown as
    			// IOException with the original as its cause.
    			content = Files.readString(licenseFilePath);
        	} catch (Exception e)
        	{
        		System.out.println("License file not found: " + e.getMessage());
        		throw new IOException("License file not found", e);
        	}
    		LoadLicense(content);
        }        
	public native void LoadLicense(String licenseKey);
	public native String GetParserVersion();
	public native void EnableStrictMode();
	public native void DisableStrictMode();
	public native String ParseToJson(String data);
    
    public ParserResult Parse(String data)
	{
		ParserResult result = new ParserResult();
		Parse(data, null, null, result);
		return result;
	}
    
    public ParserResult Parse(String data, ValidationStrictnessLevel levels)
	{
		ParserResult result = new ParserResult();
		// EnumSet.of throws NullPointerException for a null level before the native call is
		// reached.
		EnumSet<ValidationStrictnessLevel> l = EnumSet.of(levels);
		Parse(data, null, l, result);
		return result;
	}

	public ParserResult Parse(String data, EnumSet<ValidationStrictnessLevel> validationStrictnessLevels)
	{
		ParserResult result = new ParserResult();
		Parse(data, null, validationStrictnessLevels, result);
		return result;
	}

	public ParserResult Parse(String data, BarcodeParameters barcodeParameters)
	{
		ParserResult result = new ParserResult();
		Parse(data, barcodeParameters, null, result);
		return result;
	}

	public ParserResult Parse(String data, BarcodeParameters barcodeParameters, ValidationStrictnessLevel levels)
	{
		ParserResult result = new ParserResult();
		EnumSet<ValidationStrictnessLevel> l = EnumSet.of(levels);
		Parse(data, barcodeParameters, l, result);
		return result;
	}
	public ParserResult Parse(String data, BarcodeParameters barcodeParameters, EnumSet<ValidationStrictnessLevel> validationStrictnessLevels)
    {
       	ParserResult result = new ParserResult();
    	Parse(data, barcodeParameters, validationStrictnessLevels, result);
    	return result;
    }
	
	private native void Parse(String data, BarcodeParameters barcodeParameters, EnumSet validationStrictnessLevels,ParserResult parserResult);

	private native void ParseFromBase64(String data, ParserResult parserResult);

	public ParserResult ParseFromBase64(String data)
    {
       	ParserResult result = new ParserResult();
    	ParseFromBase64(data, result);
    	return result;
    }
	}
