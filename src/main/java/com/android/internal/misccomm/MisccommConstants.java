/*
 * Defines the string keys that identify the settings, from general keys to per-symbology option
 * blocks and notification entries. Some values repeat the constant name while others are shorter,
 * such as "FLAG" for KEY_BCR_FLAG. Code that stores or looks up data must therefore use the
 * constant itself rather than its name.
 */
package com.android.internal.misccomm;

/**
 * <code>MisccommConstants</code> class collects together and defines key 
 * variables used for the settings.
 */
public class MisccommConstants {
    
    /** Miscellaneous */
    public static final String KEY_READABLECODE = "KEY_READABLECODE";
    
    public static final String KEY_ALLREADABLE = "KEY_ALLREADABLE";
    
    /** BCR Option Settings */  
    public static final String KEY_BCR_FLAG = "FLAG";        
    public static final String KEY_BCR_LENGTH = "KEY_BCR_LENGTH";    
    public static final String KEY_BCR_SHOW_ICON = "KEY_BCR_SHOW_ICON";
    public static final String KEY_BCR_BUZZER_VOLUME = "BUZZERVOLUME";
    public static final String KEY_BCR_PREFIX = "PREFIX";
    public static final String KEY_BCR_PREFIX_BYTE = "PREFIX_BYTE";
    public static final String KEY_BCR_SUFFIX = "SUFFIX";
    public static final String KEY_BCR_SUFFIX_BYTE = "SUFFIX_BYTE";
    public static final String KEY_BCR_OUTPUT_MODE = "OUTPUTMODE";
    public static final String KEY_BCR_REDUNDANCY = "REDUNDANCY";
    public static final String KEY_BCR_MARGIN = "MARGIN"; 
    public static final String KEY_BCR_CODABAROPTION = "KEY_BCR_CODABAROPTION";            
    public static final String KEY_BCR_CODE11OPTION = "KEY_BCR_CODE11OPTION";                
    public static final String KEY_BCR_CODE128OPTION = "KEY_BCR_CODE128OPTION";            
    public static final String KEY_BCR_CODE25SOPTION = "KEY_BCR_CODE25SOPTION";            
    public static final String KEY_BCR_TELEPENOPTION = "KEY_BCR_TELEPENOPTION";            
    public static final String KEY_BCR_CODE39OPTION = "KEY_BCR_CODE39OPTION";            
    public static final String KEY_BCR_GS1CONVERSION = "KEY_BCR_GS1CONVERSION";            
    public static final String KEY_BCR_EANOPTION = "KEY_BCR_EANOPTION";            
    public static final String KEY_BCR_UPCOPTION = "KEY_BCR_UPCOPTION";            
    public static final String KEY_BCR_UKOPTION = "KEY_BCR_UKOPTION";            
    /**
     * These three values become the XML element names written by writeXml in MSI_Option,
     * IATA_Option and KOREANPA_Option. readXml in each class checks the closing tag against the
     * same value, so changing one makes XML written under the old value fail to read.
     */
    public static final String KEY_BCR_MSIOPTION = "KEY_BCR_MSIOPTION";            
    public static final String KEY_BCR_IATAOPTION = "KEY_BCR_IATAOPTION";            
    public static final String KEY_BCR_KOREANPAOPTION = "KEY_BCR_KOREANPAOPTION";
    public static final String KEY_BCR_READTIME = "READTIME"; 
    public static final String KEY_BCR_READMODE = "READMODE";
    public static final String KEY_BCR_NOTIFICATION_MODE = "NOTIFICATION";
    public static final String KEY_BCR_NOTIFICATION_FILEPATH = "NOTIFICATION_PATH";
}
