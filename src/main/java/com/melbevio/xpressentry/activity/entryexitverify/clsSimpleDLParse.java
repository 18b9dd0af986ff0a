/*
 * Extracts a few driver-license fields from raw scanned text in which each line begins with a
 * three-letter element code followed by its value. parse trims the input, accepts it only when it
 * starts with "@" or "%", splits it into lines stored in m_asAllDataFields, then calls
 * ParseForField once per field with a comma list of alternative codes. ParseForField reads only
 * those stored lines, so it gives results only after parse has stored them. The results stay in
 * fields read through the getters until a later accepted scan replaces them.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

import java.util.HashMap;

import org.joda.time.DateTime;

public class clsSimpleDLParse  {

  /**
   * Lines of the last accepted scan, one element per newline-separated line; null until parse
   * accepts input, and left as it was when a later call rejects its input.
   */
  private String [] m_asAllDataFields;
  /**
   * The string fields start as empty strings and ParseForField never returns null, so parse can
   * call isEmpty on them without null checks.
   */
  private String LastName = "";
  private String FirstName = "";
  private String LicenseNumber = "";
  private String ExpirationDate = "";
  private String IssuedBy = "";
  private DateTime dtExpirationDate;

  public void dlFields(){
    // AAMVA 1st item is header, description is definition from AAMVA Spec
    //there is no need to use this, its just for reference
    HashMap<String, String> hashMap = new HashMap<String, String>();
    // Where a code is put twice, such as DAB, the map keeps only the later description.
    hashMap.put("DAA", "Full Name");
    hashMap.put("DAB", "Last Name");
    hashMap.put("DAB", "Family Name");
    hashMap.put("DAC", "First Name");
    hashMap.put("DAC", "Given Name");
    hashMap.put("DAD", "Middle Name or Initial");
    hashMap.put("DAD", "Middle Name");
    hashMap.put("DAE", "Name Suffix");
    hashMap.put("DAF", "Name Prefix");
    hashMap.put("DAG", "Mailing Stree;t Address1");
    hashMap.put("DAH", "Mailing Street Address2");
    hashMap.put("DAI", "Mailing City" );
    hashMap.put("DAJ", "Mailing Jurisdiction Code" );
    hashMap.put("DAK", "Mailing Postal Code" );
    hashMap.put("DAL", "Residence Street Address1" );
    hashMap.put("DAM", "Residence Street Address2" );
    hashMap.put("DAN", "Residence City" );
    hashMap.put("DAO", "Residence Jurisdiction Code" );
    hashMap.put("DAP", "Residence Postal Code" );
    hashMap.put("DAQ", "License or ID Number" );
    hashMap.put("DAR", "License Classification Code" );
    hashMap.put("DAS", "License Restriction Code" );
    hashMap.put("DAT", "License Endorsements Code" );
    hashMap.put("DAU", "Height in FT_IN" );
    hashMap.put("DAV", "Height in CM" );
    hashMap.put("DAW", "Weight in LBS" );
    hashMap.put("DAX", "Weight in KG" );
    hashMap.put("DAY", "Eye Color" );
    hashMap.put("DAZ", "Hair Color" );
    hashMap.put("DBA", "License Expiration Date" );
    hashMap.put("DBB", "Date of Birth" );
    hashMap.put("DBC", "Sex" );
    hashMap.put("DBD", "License or ID Document Issue Date" );
    hashMap.put("DBE", "Issue Timestamp" );
    hashMap.put("DBF", "Number of Duplicates" );
    hashMap.put("DBG", "Medical Indicator Codes" );
    hashMap.put("DBH", "Organ Donor" );
    hashMap.put("DBI", "Non-Resident Indicator" );
    hashMap.put("DBJ", "Unique Customer Identifier" );
    hashMap.put("DBK", "Social Security Number" );
    hashMap.put("DBL", "Date Of Birth" );
    hashMap.put("DBM", "Social Security Number" );
    hashMap.put("DBN", "Full Name" );
    hashMap.put("DBO", "Last Name" );
    hashMap.put("DBO", "Family Name" );
    hashMap.put("DBP", "First Name" );
    hashMap.put("DBP", "Given Name" );
    hashMap.put("DBQ", "Middle Name" );
    hashMap.put("DBQ", "Middle Name or Initial" );
    hashMap.put("DBR", "Suffix" );
    hashMap.put("DBS", "Prefix" );
    hashMap.put("DCA", "Virginia Specific Class" );
    hashMap.put("DCB", "Virginia Specific Restrictions" );
    hashMap.put("DCD", "Virginia Specific Endorsements" );
    hashMap.put("DCE", "Physical Description Weight Range" );
    hashMap.put("DCF", "Document Discriminator" );
    hashMap.put("DCG", "Country territory of issuance" );
    hashMap.put("DCH", "Federal Commercial Vehicle Codes" );
    hashMap.put("DCI", "Place of birth" );
    hashMap.put("DCJ", "Audit information" );
    hashMap.put("DCK", "Inventory Control Number" );
    hashMap.put("DCL", "Race Ethnicity" );
    hashMap.put("DCM", "Standard vehicle classification" );
    hashMap.put("DCN", "Standard endorsement code" );
    hashMap.put("DCO", "Standard restriction code" );
    hashMap.put("DCP", "Jurisdiction specific vehicle classification description" );
    hashMap.put("DCQ", "Jurisdiction-specific" );
    hashMap.put("DCR", "Jurisdiction specific restriction code description" );
    hashMap.put("DCS", "Family Name" );
    hashMap.put("DCS", "Last Name" );
    hashMap.put("DCT", "Given Name" );
    hashMap.put("DCT", "First Name" );
    hashMap.put("DCU", "Suffix" );
    hashMap.put("DDA", "Compliance Type" );
    hashMap.put("DDB", "Card Revision Date" );
    hashMap.put("DDC", "HazMat Endorsement Expiry Date" );
    hashMap.put("DDD", "Limited Duration Document Indicator" );
    hashMap.put("DDE", "Family Name Truncation" );
    hashMap.put("DDF", "First Names Truncation" );
    hashMap.put("DDG", "Middle Names Truncation" );
    hashMap.put("DDH", "Under 18 Until" );
    hashMap.put("DDI", "Under 19 Until" );
    hashMap.put("DDJ", "Under 21 Until" );
    hashMap.put("DDK", "Organ Donor Indicator" );
    hashMap.put("DDL", "Veteran Indicator" );
    hashMap.put("PAA", "Permit Classification Code" );
    hashMap.put("PAB", "Permit Expiration Date" );
    hashMap.put("PAC", "Permit Identifier" );
    hashMap.put("PAD", "Permit IssueDate" );
    hashMap.put("PAE", "Permit Restriction Code" );
    hashMap.put("PAF", "Permit Endorsement Code" );
    hashMap.put("ZVA", "Court Restriction Code" );
  }

  public String getFirstName() {
    return FirstName;
  }
  public String getLastName() {
    return LastName;
  }
  public String getExpirationDate() {
    return ExpirationDate;
  }
  public DateTime getdtExpirationDate() {
    return dtExpirationDate;
  }
  public String getLicenseNumber() {
    return LicenseNumber;
  }
  public String getIssuedBy() {
    return IssuedBy;
  }

  /**
   * Returns "LAST FIRST NUMBER" built from the parsed fields, or an empty string when the input is
   * rejected or any of those three fields is empty; the expiration date and issuer are stored but
   * do not affect the result.
   */
  public String parse(String rawDLData ){
    if(rawDLData != null) {
      rawDLData = rawDLData.trim();
    }
    clsSimpleDLParse P = this;
    // Null input, or input not beginning with "@" or "%" after trimming, skips parsing and returns
    // "", so the getters keep values from any earlier call.
    if(rawDLData != null && (rawDLData.startsWith("@") || rawDLData.startsWith("%"))){
      String[] sSections;
      sSections = rawDLData.split("\n");
      P.m_asAllDataFields = sSections;
      // Each call lists alternative codes for one field; the first line in scan order that starts
      // with any of them wins, so a line "DCSSMITH" gives the last name "SMITH".
      P.LastName = P.ParseForField("DAB,DBO,DCS");
      P.FirstName = P.ParseForField("DAC,DBP,DCT");
      P.LicenseNumber = P.ParseForField("DAQ,PAC");
      P.ExpirationDate = P.ParseForField("DBA,PAB");
      P.IssuedBy = P.ParseForField("DAJ");

      // Fallback for scans whose number follows the header on the same line: the first line
      // containing both "ANSI" and "DAQ" gives everything after its first "DAQ", so "...DAQ12345"
      // yields "12345".
      if(P.LicenseNumber.isEmpty()){
        for(String tmp: P.m_asAllDataFields){
          if(tmp.contains("ANSI")){
            if(tmp.contains("DAQ")){
              int ix = tmp.indexOf("DAQ");
              P.LicenseNumber  = tmp.substring(ix + 3, tmp.length());
              break;
            }
          }
        }
      }

      if(!P.LicenseNumber.isEmpty() && !P.FirstName.isEmpty() && !P.LastName.isEmpty() ) {
        return P.LastName+" "+P.FirstName+" "+P.LicenseNumber;
      }
    }

    return "";
  }

  /**
   * Searches the stored lines for the first one starting with any of the given codes and returns
   * the text after that code, or "" when no line matches or no lines are stored.
   */
  private String ParseForField( String strCodeMulti_Comma_Seperated){
    String strRetVal = "";
    if(m_asAllDataFields == null || m_asAllDataFields.length == 0 ){
      return strRetVal;
    }
    // Empty entries, as from "DAB,,DCS", are skipped below rather than matching every line.
    String[] astrTmp = strCodeMulti_Comma_Seperated.split(",");

    for(String  str : m_asAllDataFields){
      if(!strCodeMulti_Comma_Seperated.isEmpty()){
        String tmp = "";
        for(String strTmpSubCode : astrTmp){
          if(!strTmpSubCode.isEmpty()){
            // Only the start of a line is compared, so a code appearing mid-line is not found
            // here; parse handles that case for the license number itself.
            if(str.startsWith( strTmpSubCode )) {
              tmp = str.substring(strTmpSubCode.length());
              // A line holding just the code with no value does not count, so the search moves on
              // to the next code and line.
              if(!tmp.isEmpty() && !tmp.equals("")){
                strRetVal = tmp;
                break;
              }
            }
          }
        }
        // Stop at the first line that produced a value, so earlier lines take priority over the
        // order of codes.
        if(!strRetVal.equals("")){
          break;
        }
      }
    }

    return strRetVal;
  }


}
