/*
 * Holds a set of per-track settings in two independent stores and saves or loads each one as XML.
 * The first store is the public instance fields, which the constructor fills with defaults. backup
 * and restore move these fields through writeConfigXml and readConfigXml, and readConfigXml passes
 * each entry to readInt, readString or readBoolean according to its element tag. The second store
 * is a static key–value map shared by every caller in the process. setConfig and getConfig change
 * and query it, backupConfig saves it and loadMsrConfig replaces it. The two stores never read or
 * write each other.
 */
package com.android.internal.misccomm;

import android.os.FileUtils;
import android.util.Log;
import android.util.Xml;

import com.android.internal.util.FastXmlSerializer;
import com.android.internal.util.XmlUtils;
import com.google.android.collect.Maps;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MsrConfiguration
{
    private static final String TAG = "MsrConfiguration";

    /**
     * Closes a stream when it is non-null and swallows any IOException, so failure and finally
     * paths can call it without throwing over the exception already being handled.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
	/**
	 * Process-wide map behind getConfig and setConfig. loadMsrConfig swaps in a new map object
	 * instead of clearing this one, so code that keeps a reference to an earlier map no longer
	 * sees updates.
	 */
	private static Map<String, Object> mConfiguration = Maps.newHashMap();

	public byte[] mKeymap;
	
	/**
	 * Per-track output settings, default 2. Each is written and read as an int element named by
	 * its matching CONFIG_ constant.
	 */
	public int mTrack1OutputEnable;
	public int mTrack2OutputEnable;
	public int mTrack3OutputEnable;
	/**
	 * Start and end sentinel values for each track, kept as ints. Only the constructor defaults
	 * and a restored file set them.
	 */
	public int mTrack1StartS;
	public int mTrack1EndS;
	public int mTrack2StartS;
	public int mTrack2EndS;
	public int mTrack3StartS;
	public int mTrack3EndS;
	public int mTrackOrder;
	
	/**
	 * Prefix and suffix text, empty by default. These are saved as string elements, so an empty
	 * value round-trips as an empty element.
	 */
	public String mPackPrefix;
	public String mPackSuffix;
	public String mTrack1Prefix;
	public String mTrack1Suffix;
	public String mTrack2Prefix;
	public String mTrack2Suffix;
	public String mTrack3Prefix;
	public String mTrack3Suffix;
	
	/**
	 * Mode is saved as an int, and the two status flags as boolean elements.
	 */
	public int mMode;
	public boolean mReaderStatus;
	public boolean mBuzzerStatus;
	
	/**
	 * These defaults persist through restore for any field whose entry is missing from the file,
	 * because readConfigXml assigns only the fields it finds by name.
	 */
	public MsrConfiguration()
	{
		mTrack1OutputEnable = 2;
		mTrack2OutputEnable = 2;
		mTrack3OutputEnable = 2;
		mTrack1StartS = 37;
		mTrack1EndS = 63;
		mTrack2StartS = 59;
		mTrack2EndS = 63;
		mTrack3StartS = 43;
		mTrack3EndS = 63;
		mTrackOrder = 0;
		mPackPrefix = "";
		mPackSuffix = "";
		mTrack1Prefix = "";
		mTrack1Suffix = "";
		mTrack2Prefix = "";
		mTrack2Suffix = "";
		mTrack3Prefix = "";
		mTrack3Suffix = "";
		mMode = 1;
		mReaderStatus = true;
		mBuzzerStatus = true;
	}
	
	/**
	 * Returns true only after the whole document has been written, synced and closed. If the write
	 * throws partway, the partly written file is deleted.
	 */
	public boolean backup(String path)
	{
		return writeConfigToFile(path);
	}
	
	/**
	 * Fields named in the file overwrite the current values as they are parsed. If a later entry
	 * fails, the fields already assigned keep their new values and the method still returns false.
	 */
	public boolean restore(String path)
	{
		return loadMsrConfigFromFile(path);
	}
	
	/**
	 * These strings are the name attributes stored in the XML. Renaming one makes older files skip
	 * that field silently, because the readers ignore names they do not recognise.
	 */
	private static final String CONFIG_TRACK1_OUTPUT = "TRACK1OUTPUT";
	private static final String CONFIG_TRACK2_OUTPUT = "TRACK2OUTPUT";
	private static final String CONFIG_TRACK3_OUTPUT = "TRACK3OUTPUT";
	private static final String CONFIG_TRACK1_SATRT_SENTINEL = "TRACK1STARTSENTINEL";
	private static final String CONFIG_TRACK1_END_SENTINEL = "TRACK1ENDSENTINEL";
	private static final String CONFIG_TRACK2_SATRT_SENTINEL = "TRACK2STARTSENTINEL";
	private static final String CONFIG_TRACK2_END_SENTINEL = "TRACK2ENDSENTINEL";
	private static final String CONFIG_TRACK3_SATRT_SENTINEL = "TRACK3STARTSENTINEL";
	private static final String CONFIG_TRACK3_END_SENTINEL = "TRACK3ENDSENTINEL";
	private static final String CONFIG_TRACK_ORDER = "TRACKORDER";
	
	private static final String CONFIG_PACKAGE_PREFIX = "PACKAGEPREFIX";
	private static final String CONFIG_PACKAGE_SUFFIX = "PACKAGESUFFIX";
	private static final String CONFIG_TRACK1_PREFIX = "TRACK1PREFIX";
	private static final String CONFIG_TRACK1_SUFFIX = "TRACK1SUFFIX";
	private static final String CONFIG_TRACK2_PREFIX = "TRACK2PREFIX";
	private static final String CONFIG_TRACK2_SUFFIX = "TRACK2SUFFIX";
	private static final String CONFIG_TRACK3_PREFIX = "TRACK3PREFIX";
	private static final String CONFIG_TRACK3_SUFFIX = "TRACK3SUFFIX";
	
	private static final String CONFIG_TRACK_MODE = "TRACKMODE";
	private static final String CONFIG_TRACK_READER_STATUS = "TRACKREADERSTATUS";
	private static final String CONFIG_TRACK_BUZZER_STATUS = "TRACKBUZZERSTATUS";
	
	private static final String CONFIG_TRACK_KEYMAP = "TRACKKEYMAP";
    
    /**
     * Opens the target file. If the first open throws FileNotFoundException, it creates the parent
     * directory and tries once more. mkdir creates only the immediate parent, so missing ancestors
     * above it make this return false.
     */
    private boolean writeConfigToFile(String path)
    {
        FileOutputStream fstr = null;
        File file = null;
        
        try {
        	file = new File(path);
            try {
            	fstr = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                // Check if we need to create directory
                if (!file.getParentFile().mkdir()) {
                	Log.e(TAG, "Couldn't create directory for file " + file);
                	return false;
                }
                try {
                	fstr = new FileOutputStream(file);
                } catch (FileNotFoundException e2) {
                	Log.e(TAG, "Couldn't create file " + file, e2);
                }
            }
            
            // fstr can only be null here if the second open after mkdir failed.
            if (fstr == null) {
            	return false;
            }
            writeConfigXml(fstr);
            
            // Syncs before closing so the data is on storage before success is reported.
            FileUtils.sync(fstr);
            fstr.close();
            return true;
	    
	    } catch (XmlPullParserException e) {
	        Log.w(TAG, "writeToFile: Got exception:", e);
	    } catch (IOException e) {
	        Log.w(TAG, "writeToFile: Got exception:", e);
	    }
        
        // Reached only through one of the exceptions above. The early returns skip this cleanup,
        // because no file was opened on those paths. Deleting the file keeps a truncated document
        // from being restored later.
        closeQuietly(fstr);
        if (file.exists()) {
            if (!file.delete()) {
                Log.e(TAG, "Couldn't clean up partially-written file " + file);
            }
        }
        return false;
    }
    
	/**
	 * Writes a MsrConfiguration root element with one child per field through
	 * XmlUtils.writeValueXml. The caller owns the stream, which this method does not close.
	 * readConfigXml expects each child to be an int, string or boolean element with a name
	 * attribute. The value sits in a value attribute, or in the text for strings.
	 */
	public void writeConfigXml(OutputStream stream) throws XmlPullParserException, IOException {
		final XmlSerializer serializer = new FastXmlSerializer();
		serializer.setOutput(stream, "utf-8");
		serializer.startDocument(null, true);
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		serializer.startTag(null, "MsrConfiguration");
		
		// Element order is not significant, because the reader dispatches on the name attribute of
		// each element.
		XmlUtils.writeValueXml(mTrack1OutputEnable, CONFIG_TRACK1_OUTPUT, serializer);
		XmlUtils.writeValueXml(mTrack2OutputEnable, CONFIG_TRACK2_OUTPUT, serializer);
		XmlUtils.writeValueXml(mTrack3OutputEnable, CONFIG_TRACK3_OUTPUT, serializer);
		XmlUtils.writeValueXml(mTrackOrder, CONFIG_TRACK_ORDER, serializer);
		XmlUtils.writeValueXml(mTrack1StartS, CONFIG_TRACK1_SATRT_SENTINEL, serializer);
		XmlUtils.writeValueXml(mTrack2StartS, CONFIG_TRACK2_SATRT_SENTINEL, serializer);
		XmlUtils.writeValueXml(mTrack3StartS, CONFIG_TRACK3_SATRT_SENTINEL, serializer);
		XmlUtils.writeValueXml(mTrack1EndS, CONFIG_TRACK1_END_SENTINEL, serializer);
		XmlUtils.writeValueXml(mTrack2EndS, CONFIG_TRACK2_END_SENTINEL, serializer);
		XmlUtils.writeValueXml(mTrack3EndS, CONFIG_TRACK3_END_SENTINEL, serializer);
		XmlUtils.writeValueXml(mPackPrefix, CONFIG_PACKAGE_PREFIX, serializer);
		XmlUtils.writeValueXml(mPackSuffix, CONFIG_PACKAGE_SUFFIX, serializer);
		XmlUtils.writeValueXml(mTrack1Prefix, CONFIG_TRACK1_PREFIX, serializer);
		XmlUtils.writeValueXml(mTrack1Suffix, CONFIG_TRACK1_SUFFIX, serializer);
		XmlUtils.writeValueXml(mTrack2Prefix, CONFIG_TRACK2_PREFIX, serializer);
		XmlUtils.writeValueXml(mTrack2Suffix, CONFIG_TRACK2_SUFFIX, serializer);
		XmlUtils.writeValueXml(mTrack3Prefix, CONFIG_TRACK3_PREFIX, serializer);
		XmlUtils.writeValueXml(mTrack3Suffix, CONFIG_TRACK3_SUFFIX, serializer);
		XmlUtils.writeValueXml(mMode, CONFIG_TRACK_MODE, serializer);
		XmlUtils.writeValueXml(mReaderStatus, CONFIG_TRACK_READER_STATUS, serializer);
		XmlUtils.writeValueXml(mBuzzerStatus, CONFIG_TRACK_BUZZER_STATUS, serializer);
		
		serializer.endTag(null, "MsrConfiguration");
		serializer.endDocument();
    }
    
	/**
	 * Returns false without touching any field when the file is missing or unreadable. Parse and
	 * I/O failures are logged and also return false.
	 */
	public boolean loadMsrConfigFromFile(String path)
	{
    	File file = new File(path);
    	
    	if (!file.exists()) {
            
    		return false;
    	}
    	if (file.canRead()) {
             InputStream stream = null;
             try {
            	 // A 16 KB buffer sits between the parser and the file.
            	 stream = new BufferedInputStream(new FileInputStream(file), 16*1024);
                 try {
                     readConfigXml(stream);
                 } catch (NumberFormatException e) {
                     // A non-numeric value attribute makes Integer.parseInt throw
                     // NumberFormatException inside readInt. Rethrowing it as
                     // XmlPullParserException routes it to the logging catch below.
                     throw new XmlPullParserException(e.toString());
                 } finally {
                     closeQuietly(stream);
                 }
                 stream.close();
                 return true;
                 
             } catch (XmlPullParserException e) {
            	 Log.w(TAG, "getMsrconfig", e);
             } catch (FileNotFoundException e) {
                 Log.w(TAG, "getMsrconfig", e);
             } catch (IOException e) {
            	 Log.w(TAG, "getMsrconfig", e);
             }   
         }
    	 
         return false;
	}

	/**
	 * Walks the event stream from the start of the document. Int, string and boolean start tags
	 * are handed to their readers, and any other start tag, including the root, is passed over.
	 * Reading stops at the closing MsrConfiguration tag. For example, a MsrConfiguration element
	 * holding int TRACKMODE with value 3 sets mMode to 3. readInt returns on the int end tag, the
	 * next event reaches the root end tag, and the method returns.
	 */
	public void readConfigXml(InputStream stream) throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        
        int type = parser.getEventType();
        
        while (true) {
            if (type == XmlPullParser.START_TAG) {
            	final String name = parser.getName();
             
            	if (name.equals("int")) {
            		readInt(parser);
            	}	
            	else if (name.equals("string")) {
            		readString(parser);
            	}
            	else if (name.equals("boolean")) {
            		readBoolean(parser);
            	}
							
            } else if (type == XmlPullParser.END_TAG) {
            	final String name = parser.getName();             
            	if (name.equals("MsrConfiguration")) {
            		Log.d(TAG, "read MsrConfigurationt complete");
            		return;
            	}
            }
            
            // Each helper leaves the parser on its own element's end tag, so this next() moves
            // past it. A document that ends before the root closes throws here.
            type = parser.next();  
            if (type == XmlPullParser.END_DOCUMENT) {
            	throw new XmlPullParserException("Unexpected end of document");
            }
        }
    }
	
	/**
	 * Only readConfigXml calls this, on an int start tag. It matches the name attribute against
	 * the int keys and parses the value attribute, so a non-numeric value throws
	 * NumberFormatException. Names it does not recognise are ignored, but the element is still
	 * consumed.
	 */
	private void readInt(XmlPullParser parser) throws XmlPullParserException, IOException {		
		final String name = parser.getName();
		
		if (name.equals("int")) {
			if (parser.getAttributeValue(null, "name").equals(CONFIG_TRACK1_OUTPUT)) {
				 mTrack1OutputEnable = Integer.parseInt(parser.getAttributeValue(null, "value"));
			}
			else if (parser.getAttributeValue(null, "name").equals(CONFIG_TRACK2_OUTPUT)) {
				 mTrack2OutputEnable = Integer.parseInt(parser.getAttributeValue(null, "value"));
			}
			else if (parser.getAttributeValue(null, "name").equals(CONFIG_TRACK3_OUTPUT)) {
				 mTrack3OutputEnable = Integer.parseInt(parser.getAttributeValue(null, "value"));
			}
			else if (parser.getAttributeValue(null, "name").equals(CONFIG_TRACK_ORDER)) {
				 mTrackOrder = Integer.parseInt(parser.getAttributeValue(null, "value"));
			}
			else if (parser.getAttributeValue(null, "name").equals(CONFIG_TRACK1_SATRT_SENTINEL)) {
				 mTrack1StartS = Integer.parseInt(parser.getAttributeValue(null, "value"));
			}
			else if (parser.getAttributeValue(null, "name").equals(CONFIG_TRACK2_SATRT_SENTINEL)) {
				 mTrack2StartS = Integer.parseInt(parser.getAttributeValue(null, "value"));
			}
			else if (parser.getAttributeValue(null, "name").equals(CONFIG_TRACK3_SATRT_SENTINEL)) {
				 mTrack3StartS = Integer.parseInt(parser.getAttributeValue(null, "value"));
			}
			else if (parser.getAttributeValue(null, "name").equals(CONFIG_TRACK1_END_SENTINEL)) {
				 mTrack1EndS = Integer.parseInt(parser.getAttributeValue(null, "value"));
			}
			else if (parser.getAttributeValue(null, "name").equals(CONFIG_TRACK2_END_SENTINEL)) {
				 mTrack2EndS = Integer.parseInt(parser.getAttributeValue(null, "value"));
			}
			else if (parser.getAttributeValue(null, "name").equals(CONFIG_TRACK3_END_SENTINEL)) {
				 mTrack3EndS = Integer.parseInt(parser.getAttributeValue(null, "value"));
			}
			else if (parser.getAttributeValue(null, "name").equals(CONFIG_TRACK_MODE)) {
				 mMode = Integer.parseInt(parser.getAttributeValue(null, "value"));
			}
		}
		
		// Consumes events up to this element's end tag, so the caller resumes after it. For a
		// self-closing int element, the first next() already returns its END_TAG. Text, child
		// elements or a different end tag all throw.
		while(true) {
			int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
            	throw new XmlPullParserException("Unexpected end of document in <" + name + ">");
            }
            
            if (eventType == XmlPullParser.END_TAG) {
            	if (parser.getName().equals(name)) {
            		return;
            	}
            	throw new XmlPullParserException("Unexpected end tag in <" + name + ">: " + parser.getName());
            }
            
            if (eventType == XmlPullParser.TEXT) {
            	throw new XmlPullParserException("Unexpected text in <" + name + ">: " + parser.getName());
            }
            
            if (eventType == XmlPullParser.START_TAG) {
            	throw new XmlPullParserException("Unexpected start tag in <" + name + ">: " + parser.getName());
            }
		}
	}
	
	/**
	 * Boolean.valueOf gives true only for "true" in any letter case. Any other value attribute,
	 * including an absent one, sets the flag to false.
	 */
	private void readBoolean(XmlPullParser parser) throws XmlPullParserException, IOException {
		final String name = parser.getName();
		
		if (name.equals("boolean")) {
			if (parser.getAttributeValue(null, "name").equals(CONFIG_TRACK_READER_STATUS)) {
				 mReaderStatus = Boolean.valueOf(parser.getAttributeValue(null, "value"));
			}
			else if (parser.getAttributeValue(null, "name").equals(CONFIG_TRACK_BUZZER_STATUS)) {
				 mBuzzerStatus = Boolean.valueOf(parser.getAttributeValue(null, "value"));
			}
		}
		
        // Same element-consuming loop as in readInt: the element must be empty, and the loop
        // returns on its own end tag.
        while(true) {
        	int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
            	throw new XmlPullParserException("Unexpected end of document in <" + name + ">");
            }
            
            if (eventType == XmlPullParser.END_TAG) {
            	if (parser.getName().equals(name)) {
            		return;
            	}
            	throw new XmlPullParserException("Unexpected end tag in <" + name + ">: " + parser.getName());
            }
            
            if (eventType == XmlPullParser.TEXT) {
            	throw new XmlPullParserException("Unexpected text in <" + name + ">: " + parser.getName());
            }
            
            if (eventType == XmlPullParser.START_TAG) {
            	throw new XmlPullParserException("Unexpected start tag in <" + name + ">: " + parser.getName());
            }
        }
	}
	
	/**
	 * The name attribute is read first, because attributes are only available while the parser is
	 * on the start tag.
	 */
	private void readString(XmlPullParser parser) throws XmlPullParserException, IOException {
		final String valueName = parser.getAttributeValue(null, "name");
		
		String value = "";
        if (parser.getName().equals("string")) {
            // Joins every TEXT event up to the string end tag, so an empty element yields "". A
            // nested start tag or a foreign end tag throws.
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                	throw new XmlPullParserException("Unexpected end of document in <string>");
                }
                
                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("string")) {
                    	break;
                    }
                    throw new XmlPullParserException("Unexpected end tag in <string>: "
                            + parser.getName());
                }
                
                  if (eventType == XmlPullParser.TEXT) {
                       value += parser.getText();
                  } else if (eventType == XmlPullParser.START_TAG) {
                       throw new XmlPullParserException(
                               "Unexpected start tag in <string>: " + parser.getName());
                  }
            }
        } 
        else {
        	return;
        }
        
        
        // A field is assigned only after its element has been parsed in full, so an error inside
        // the element leaves the field unchanged. Unknown names are dropped.
        if (valueName.equals(CONFIG_PACKAGE_PREFIX)) {
        	mPackPrefix = value;
        }
        else if (valueName.equals(CONFIG_PACKAGE_SUFFIX)) {
        	mPackSuffix = value;
        }
        else if (valueName.equals(CONFIG_TRACK1_PREFIX)) {
        	mTrack1Prefix = value;
        }
        else if (valueName.equals(CONFIG_TRACK1_SUFFIX)) {
        	mTrack1Suffix = value;
        }
        else if (valueName.equals(CONFIG_TRACK2_PREFIX)) {
        	mTrack2Prefix = value;
        }
        else if (valueName.equals(CONFIG_TRACK2_SUFFIX)) {
        	mTrack2Suffix = value;
        }
        else if (valueName.equals(CONFIG_TRACK3_PREFIX)) {
        	mTrack3Prefix = value;
        }
        else if (valueName.equals(CONFIG_TRACK3_SUFFIX)) {
        	mTrack3Suffix = value;
        }
	}
	
	/**
	 * Saves only the static map. The instance fields are not included.
	 */
	public static boolean backupConfig(String path)
	{
	   return writeToFile(path);
	}
	
	/**
	 * Returns null both for a missing key and for a key stored with a null value, and the two
	 * cases cannot be told apart here.
	 */
	public static Object getConfig(String key)
	{
		if(mConfiguration.containsKey(key))
			return mConfiguration.get(key);
		else return null;
	}
	
	/**
	 * Changes only the in-memory map. The value reaches disk only through backupConfig, where
	 * XmlUtils.writeMapXml must be able to serialise its type.
	 */
	public static void setConfig(String key, Object value)
	{
		mConfiguration.put(key, value);		
	}
    
	/**
	 * Uses the same open, retry, sync and delete-on-exception sequence as writeConfigToFile, but
	 * writes the whole map with XmlUtils.writeMapXml.
	 */
	private static boolean writeToFile(String path)
    {
        FileOutputStream fstr = null;
        File file = null;
        
        try {
        	file = new File(path);
            try {
            	fstr = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                // Check if we need to create directory
                if (!file.getParentFile().mkdir()) {
                	Log.e(TAG, "Couldn't create directory for file " + file);
                	return false;
                }
                try {
                	fstr = new FileOutputStream(file);
                } catch (FileNotFoundException e2) {
                	Log.e(TAG, "Couldn't create file " + file, e2);
                }
            }
            
            if (fstr == null) {
            	return false;
            }
            XmlUtils.writeMapXml(mConfiguration, fstr);
            
            FileUtils.sync(fstr);
            fstr.close();
            return true;
	    
	    } catch (XmlPullParserException e) {
	        Log.w(TAG, "writeToFile: Got exception:", e);
	    } catch (IOException e) {
	        Log.w(TAG, "writeToFile: Got exception:", e);
	    }
        
        closeQuietly(fstr);
        if (file.exists()) {
            if (!file.delete()) {
                Log.e(TAG, "Couldn't clean up partially-written file " + file);
            }
        }
        return false;
    }
    
	/**
	 * Resets the map to empty before any check, so a missing, unreadable or malformed file leaves
	 * an empty map, and getConfig then returns null for every key.
	 */
	public static boolean loadMsrConfig(String path)
	{
    	File file = new File(path);
    	
    	mConfiguration = Maps.newHashMap();
    	if (!file.exists()) {        
    		return false;
    	}
    	if (file.canRead()) {
             InputStream stream = null;
             try {
            	 stream = new BufferedInputStream(new FileInputStream(file), 16*1024);
                 try {
                     // The map reference is replaced only when readMapXml returns normally. If it
                     // throws, the empty map from the reset above remains.
                     mConfiguration = (Map<String, Object>) XmlUtils.readMapXml(stream);
                 } finally {
                     closeQuietly(stream);
                 }
                 stream.close();
                 return true;
                 
             } catch (XmlPullParserException e) {
            	 Log.w(TAG, "getMsrconfig", e);
             } catch (FileNotFoundException e) {
                 Log.w(TAG, "getMsrconfig", e);
             } catch (IOException e) {
            	 Log.w(TAG, "getMsrconfig", e);
             }
         }
    	 
         return false;
	}
}
