/*
 * Describes Wiegand card-bit layouts and converts them between a bracketed-section text form and
 * objects. ReadWiegandFormats splits the text into sections. It builds one WiegandFormat per
 * section, with its fields, parity ranges, output template and facility-code list, and stores the
 * results in the shared XPressEntry.g_aWF array rather than in the calling instance. PrintForINI
 * writes the same keys with spaces where the reader uses underscores, so its output reads back.
 * BuildChuidCardNumberString separately turns a CHUID's FASC-N parts into a card number string
 * through a token template.
 */
package com.melbevio.xpressentry.classes;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class WiegandFormat {

    /// <summary>
    /// Class with structure of Wiegand format to be added to list
    /// </summary>

    public String Format_Name;
    public boolean Enabled;
    public int Number_Bits;
    public final static int NUMBER_FIELDS = 12;
    public final static int NUMBER_FIELD_TYPES = 12;
    public int Parity_Even_Start;
    public int Parity_Even_End;
    public int Parity_Odd_Start;
    public int Parity_Odd_End;
    public boolean Reverse_Byte_Order;
    public String Output_Format;
    public String Required_Facility_Codes_For_Format;
    /**
     * Trimmed entries of Required_Facility_Codes_For_Format split on commas, so "12, 34" gives
     * "12" and "34".
     */
    public ArrayList<String> lRequiredFacilityCodes = new ArrayList<String>();
    /**
     * Set true by ReadWiegandFormats only when the section has a Required Facility Codes line.
     */
    public boolean Require_Facility_Codes_Enabled = false;

    /**
     * Fields in Field_n order; the constructor makes it an empty list, so the print and parse
     * methods use it without a null check.
     */
    public List<WIEGAND_FIELD> Fields = null;

    /**
     * The parser matches direction names exactly and case-sensitively, so only the text
     * RIGHT_TO_LEFT selects RIGHT_TO_LEFT.
     */
    public enum WIEGAND_READ_DIRECTION {
        LEFT_TO_RIGHT(0),
        RIGHT_TO_LEFT(1);

        private int value;

        private WIEGAND_READ_DIRECTION(int value) {
            this.value = value;
        }

        /**
         * Private, so only code inside WiegandFormat can read the number; the parser compares
         * constant names instead.
         */
        private int getValue() {
            return this.value;
        }

    }

    ;

    /**
     * The parser accepts HEX and OCT in any case and uses DEC for anything else, or when the part
     * is absent.
     */
    public enum WIEGAND_READ_CONVERSIONS {
        DEC(0),
        HEX(1),
        OCT(2);

        private int value;

        private WIEGAND_READ_CONVERSIONS(int value) {
            this.value = value;
        }

        private int getValue() {
            return this.value;
        }

    }

    ;

    /**
     * Non-static inner class, so each instance has an enclosing WiegandFormat; ReadWiegandFormats
     * creates them with the parsing object as that instance, not the format they are added to.
     */
    public class WIEGAND_FIELD {
        public String Field_Name;                      // name of field
        public int Field_Start;                 // start of field
        public int Field_Length;                // length of field
        public String Field_Value;                     // value read for field
        public WIEGAND_READ_DIRECTION Read_Direction;            // direction read
        public WIEGAND_READ_CONVERSIONS Read_Conversion;

        public WIEGAND_READ_DIRECTION getRead_Direction() {
            return this.Read_Direction;
        }

        public WIEGAND_READ_CONVERSIONS getRead_Conversion() {
            return this.Read_Conversion;
        }

        public String sModifier;                      // can be used to modify the value read

        public WIEGAND_FIELD(String sFieldName,
                             int iFieldStart,
                             int iFieldLength,
                             WIEGAND_READ_DIRECTION eReadDirection,
                             WIEGAND_READ_CONVERSIONS eReadConversion,
                             String sModifier) {
            this.Field_Name = sFieldName;
            this.Field_Start = iFieldStart;
            this.Field_Length = iFieldLength;
            this.Read_Direction = eReadDirection;
            this.Read_Conversion = eReadConversion;
            this.sModifier = sModifier;
        }

        public void SetFieldValue(String sFieldValue) {
            this.Field_Value = sFieldValue;
        }

        /**
         * Joins the parts with ", " in the order ReadWiegandFormats splits them. With an empty
         * modifier the text ends in ", ", which becomes a trailing comma once the reader trims the
         * line. split then drops the empty last part, so the field reads back as five parts with
         * modifier "".
         */
        public String GetFieldINIText() {

            return this.Field_Name + ", " + this.Field_Start + ", " + this.Field_Length + ", " + this.Read_Direction.toString() + ", " + this.Read_Conversion.toString() + ", " + this.sModifier;
        }


    }

    public WiegandFormat() {
        this.Fields = new ArrayList<>();
    }

    /**
     * Display dump whose labels differ from PrintForINI and are not parsed back; a null
     * Output_Format prints empty and a null facility-code string omits its line.
     */
    public String PrintFormat() {
        StringBuilder bfFormat = new StringBuilder();
        bfFormat.append("\nName: " + this.Format_Name);
        bfFormat.append("\nEnabled: " + this.Enabled);
        bfFormat.append("\nNumber Bits: " + this.Number_Bits);
        bfFormat.append("\nFields:");
        for (int iField = 0; iField <= this.Fields.size() - 1; iField++) {
            bfFormat.append("\nField " + iField + " " + this.Fields.get(iField).GetFieldINIText());
        }
        bfFormat.append("\nParity Even Start: " + this.Parity_Even_Start);
        bfFormat.append("\nParity Even Length: " + this.Parity_Even_End);
        bfFormat.append("\nParity Odd Start: " + this.Parity_Odd_Start);
        bfFormat.append("\nParity Odd Length: " + this.Parity_Odd_End);
        bfFormat.append("\nReverse Byte Order: " + this.Reverse_Byte_Order);

        if (this.Output_Format == null) {
            bfFormat.append("\nOutput Format: ");
        } else {
            bfFormat.append("\nOutput Format: " + this.Output_Format);
        }
        if (this.Required_Facility_Codes_For_Format != null) {
            bfFormat.append("\nRequired Facility Codes: " + this.Required_Facility_Codes_For_Format);
        }
        return bfFormat.toString();
    }


    /**
     * Writes one section as a [name] header and key = value lines; keys like "Number Bits" still
     * match the reader's "Number_Bits" because FindSubSection turns spaces into underscores.
     */
    public String PrintForINI() {
        StringBuilder bfFormat = new StringBuilder();
        bfFormat.append("\n[" + this.Format_Name + "]");
        bfFormat.append("\nEnabled = " + this.Enabled);
        bfFormat.append("\nReverse Byte Order = " + this.Reverse_Byte_Order);
        bfFormat.append("\nNumber Bits = " + this.Number_Bits);
        for (int iField = 0; iField <= this.Fields.size() - 1; iField++) {
            bfFormat.append("\nField " + iField + " = " + this.Fields.get(iField).GetFieldINIText());
        }
        bfFormat.append("\nParity Even Start = " + this.Parity_Even_Start);
        bfFormat.append("\nParity Even End = " + this.Parity_Even_End);
        bfFormat.append("\nParity Odd Start = " + this.Parity_Odd_Start);
        bfFormat.append("\nParity Odd End = " + this.Parity_Odd_End);
        if (this.Output_Format == null) {
            bfFormat.append("\nOutput Format = ");
        } else {
            bfFormat.append("\nOutput Format = " + this.Output_Format);
        }

        if (this.Required_Facility_Codes_For_Format != null) {
            bfFormat.append("\nRequired Facility Codes = " + this.Required_Facility_Codes_For_Format);
        }

        return bfFormat.toString();
    }

    /**
     * Capitalised name, so it does not override Object.toString and string concatenation of a
     * WiegandFormat will not call it.
     */
    public String ToString() {
        return this.Format_Name;
    }

    /**
     * With an empty template the result is OrganizationIdentifier, SystemCode and CredentialNumber
     * joined with no separator. Otherwise each %TOKEN% is replaced by its FASC-N part and other
     * text is kept: "%AGENCY_CODE%-%CREDENTIAL_NUMBER%" with agency 1234 and credential 567890
     * gives "1234-567890". sWiegandOutput must not be null, since equals is called on it.
     */
    public static String BuildChuidCardNumberString(String sWiegandOutput, CHUID chuid) {
        String sRetVal = "";
        if (sWiegandOutput.equals("")) {
            sRetVal = chuid.FASCN.OrganizationIdentifier + chuid.FASCN.SystemCode + chuid.FASCN.CredentialNumber;
        } else {
            sRetVal = sWiegandOutput.replace("%AGENCY_CODE%", chuid.FASCN.AgencyCode);
            sRetVal = sRetVal.replace("%CREDENTIAL_NUMBER%", chuid.FASCN.CredentialNumber);
            sRetVal = sRetVal.replace("%CREDENTIAL_SERIES%", chuid.FASCN.CredentialSeries);
            sRetVal = sRetVal.replace("%INDIVIDUAL_CREDENTIAL_ISSUE%", chuid.FASCN.IndividualCredentialIssue);
            sRetVal = sRetVal.replace("%ORGANIZATION_CATEGORY%", chuid.FASCN.OrganizationCategory);
            sRetVal = sRetVal.replace("%ORGANIZATION_IDENTIFIER%", chuid.FASCN.OrganizationIdentifier);
            sRetVal = sRetVal.replace("%PERSON_IDENTIFIER%", chuid.FASCN.PersonIdentifier);
            sRetVal = sRetVal.replace("%PERSON_ORGANIZATION_ASSOCIATION%", chuid.FASCN.PersonOrganizationAssociation);
            sRetVal = sRetVal.replace("%SYSTEM_CODE%", chuid.FASCN.SystemCode);
        }
        return sRetVal;
    }

    /**
     * Any exception, such as a non-numeric bit count or field start, is logged, sets
     * XPressEntry.g_aWF to null and returns false, so one bad section discards every format.
     */
    public boolean ReadWiegandFormats(String contentString) {
        boolean bRetVal = true;
        String[] ComponentSplit;
        String sConfigItems = contentString;
        sConfigItems.trim().equals("");
        try {
            ComponentSplit = sConfigItems.split("\\r?\\n");

            List<List<String>> lSections = new ArrayList<>();
            List<String> lSectionData = null;
            // Groups trimmed non-blank lines into sections that each begin with their [header]
            // line; lines before the first header belong to no section and are dropped.
            for (int x = 0; x <= ComponentSplit.length - 1; x++) {
                String s1 = ComponentSplit[x].trim();
                if (TextUtils.isEmpty(s1) == false) {
                    if (s1.startsWith("[")) {
                        if (lSectionData != null) {
                            if (lSectionData.size() > 0) {
                                lSections.add(lSectionData);
                            }
                        }
                        lSectionData = new ArrayList<>();
                        lSectionData.add(s1);
                    } else {
                        if(lSectionData!=null) {
                            lSectionData.add(s1);
                        }
                    }
                }
            }
            // Stores the last section, which no later header flushed.
            if (lSectionData != null) {
                if (lSectionData.size() > 0) {
                    lSections.add(lSectionData);
                }
            }

            // Sized before parsing so index t follows section order; it is replaced even if
            // parsing then fails.
            XPressEntry.g_aWF = new WiegandFormat[lSections.size()];

            for (int t = 0; t <= lSections.size() - 1; t++) {
                lSectionData = lSections.get(t);
                WiegandFormat wf = new WiegandFormat();

                // Drops the first and last characters, so "[HID 26]" gives "HID 26"; a header
                // without a closing ] loses its last character instead.
                wf.Format_Name = lSectionData.get(0).substring(1, lSectionData.get(0).length() - 1).trim();

                String sSubSection = FindSubSection("enabled", lSectionData);
                if (!TextUtils.isEmpty(sSubSection)) {
                    // With no = the index is -1, so x becomes 0 and the whole line is the value;
                    // only "true" in any case enables the format.
                    int x = sSubSection.indexOf("=", 0) + 1;
                    wf.Enabled = sSubSection.substring(x).trim().toLowerCase().equals("true");
                }

                sSubSection = FindSubSection("Reverse_Byte_Order", lSectionData);
                if (!TextUtils.isEmpty(sSubSection)) {
                    int x = sSubSection.indexOf("=", 0) + 1;
                    wf.Reverse_Byte_Order = sSubSection.substring(x).trim().toLowerCase().equals("true");
                }

                sSubSection = FindSubSection("Number_Bits", lSectionData);
                if (!TextUtils.isEmpty(sSubSection)) {
                    int x = sSubSection.indexOf("=", 0) + 1;
                    wf.Number_Bits = Integer.parseInt(sSubSection.substring(x).trim());
                }

                //Fields
                int iFieldNumber = 0;
                // Reads Field_0, Field_1 and onward until a number has no line, so after Field_0 a
                // gap before Field_2 stops the scan; a value with over six comma parts also ends
                // it.
                while (true) {
                    sSubSection = FindSubSection("Field_" + iFieldNumber, lSectionData);
                    if (TextUtils.isEmpty(sSubSection) == false) {
                        int x = sSubSection.indexOf("=", 0) + 1;
                        // Parts are name, start, length, direction, conversion, modifier; "ID, 10,
                        // 16, LEFT_TO_RIGHT, HEX" gives a 16-bit field at 10 read as HEX with an
                        // empty modifier.
                        String[] SubSplit = sSubSection.substring(x).split(",");
                        if (SubSplit.length <= 6) {
                            WiegandFormat.WIEGAND_READ_DIRECTION eDir;
                            if (SubSplit[3].trim().equals("RIGHT_TO_LEFT")) {
                                eDir = WIEGAND_READ_DIRECTION.RIGHT_TO_LEFT;
                            } else {
                                eDir = WIEGAND_READ_DIRECTION.LEFT_TO_RIGHT;
                            }

                            WiegandFormat.WIEGAND_READ_CONVERSIONS eConversion = WIEGAND_READ_CONVERSIONS.DEC;
                            if (SubSplit.length == 5 || SubSplit.length == 6) {
                                if (SubSplit[4].trim().toUpperCase().equals("HEX")) {
                                    eConversion = WIEGAND_READ_CONVERSIONS.HEX;
                                } else if (SubSplit[4].trim().toUpperCase().equals("OCT")) {
                                    eConversion = WIEGAND_READ_CONVERSIONS.OCT;
                                }
                            }
                            String sModifier = "";
                            if (SubSplit.length == 6) {
                                // The modifier is trimmed, so the space after the comma is
                                // dropped.
                                sModifier = SubSplit[5].trim();
                            }
                            // Start and length must parse as integers, or the outer catch fails
                            // the whole load.
                            WiegandFormat.WIEGAND_FIELD field = new WiegandFormat.WIEGAND_FIELD(SubSplit[0].trim(), Integer.parseInt(SubSplit[1].trim()), Integer.parseInt(SubSplit[2].trim()), eDir, eConversion, sModifier);
                            wf.Fields.add(field);
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                    iFieldNumber++;
                }
                //Parity fields

                sSubSection = FindSubSection("Parity_Even_Start", lSectionData);
                if (!TextUtils.isEmpty(sSubSection)) {
                    int x = sSubSection.indexOf("=", 0) + 1;
                    wf.Parity_Even_Start = Integer.parseInt(sSubSection.substring(x).trim());
                }

                sSubSection = FindSubSection("Parity_Even_End", lSectionData);
                if (!TextUtils.isEmpty(sSubSection)) {
                    int x = sSubSection.indexOf("=", 0) + 1;
                    wf.Parity_Even_End = Integer.parseInt(sSubSection.substring(x).trim());
                }

                sSubSection = FindSubSection("Parity_Odd_Start", lSectionData);
                if (!TextUtils.isEmpty(sSubSection)) {
                    int x = sSubSection.indexOf("=", 0) + 1;
                    wf.Parity_Odd_Start = Integer.parseInt(sSubSection.substring(x).trim());
                }

                sSubSection = FindSubSection("Parity_Odd_End", lSectionData);
                if (!TextUtils.isEmpty(sSubSection)) {
                    int x = sSubSection.indexOf("=", 0) + 1;
                    wf.Parity_Odd_End = Integer.parseInt(sSubSection.substring(x).trim());
                }

                sSubSection = FindSubSection("Output_Format", lSectionData);
                if (!TextUtils.isEmpty(sSubSection)) {
                    int x = sSubSection.indexOf("=", 0) + 1;
                    wf.Output_Format = sSubSection.substring(x).trim();
                }

                // Any such line turns the requirement on and rebuilds the list from its
                // comma-separated value.
                sSubSection = FindSubSection("Required_Facility_Codes", lSectionData);
                if (!TextUtils.isEmpty(sSubSection)) {
                    int x = sSubSection.indexOf("=", 0) + 1;

                    wf.Require_Facility_Codes_Enabled =true;
                    wf.Required_Facility_Codes_For_Format = sSubSection.substring(x).trim();
                    wf.lRequiredFacilityCodes.clear();
                    String[] spl = wf.Required_Facility_Codes_For_Format.split(",");
                    for(String l:spl){
                        wf.lRequiredFacilityCodes.add(l.trim());
                    }

                }

                XPressEntry.g_aWF[t] = wf;
            }
        } catch (Exception x) {
            CrashReport.writeToFile(CrashReport.getStackTrace(x));
            XPressEntry.g_aWF = null;
            bRetVal = false;
        }
        return bRetVal;
    }

    /**
     * Returns the first section line whose text, lowercased, trimmed and with spaces turned into
     * underscores, starts with the key normalised the same way, or null if none does. As a prefix
     * test, "Number Bits = 26" matches "Number_Bits", and "field_1" also matches a "Field 10" line
     * placed before "Field 1". The unnormalised line is returned, so callers take the value after
     * the first =.
     */
    private final String FindSubSection(String sSubSection, List<String> Data) {
        String sRetVal = null;
        String DataTemp = "";
        String DataItem = "";
        sSubSection = sSubSection.toLowerCase().trim().replace(" ", "_");
        for (int x = 0; x <= Data.size() - 1; x++) {
            DataItem = Data.get(x);
            DataTemp = DataItem.toLowerCase().trim().replace(" ", "_");
            if (DataTemp.startsWith(sSubSection)) {
                sRetVal = DataItem;
                break;
            }
        }
        return sRetVal;
    }
}
