/*
 * Holds the values read from one identity document as public mutable fields that callers read and
 * write directly; each ParserResult creates one in its constructor. Each LocalDate field has a
 * DateFormatEnum companion, and vehicle data sits in a nested VehicleRegistrationBase. The
 * constructor makes only VehicleRegistration and FirstName non-null; every other reference field
 * starts null, and the two track-length counters start at zero.
 */
package net.wellenix.parsers;

import java.time.LocalDate;
import java.util.HashMap;

import net.wellenix.parsers.interfaces.DateFormatEnum;
import net.wellenix.parsers.interfaces.HeightValueType;
import net.wellenix.parsers.interfaces.ISupportedFields;
import net.wellenix.parsers.interfaces.ParserType;
import net.wellenix.parsers.interfaces.WeightValueType;

public class IdentityCardPresenter implements ISupportedFields  
{

	public String FirstName;
	public String LastName;
	public String MiddleName;
	public String NamePrefix;
	public String NameSuffix;
	public String FullName;
	public LocalDate Birthdate;
	/**
	 * The format companions here are not initialized, so unlike those in VehicleRegistrationBase
	 * they stay null until set.
	 */
	public DateFormatEnum BirthdateFormat;
	public String Gender;
	public LocalDate ExpirationDate;
	public DateFormatEnum ExpirationDateFormat;
	public int ExpectedLengthOfTrackString = 0;
	public int ActualLengthOfTrackString = 0;
	public String IssuedBy;
	public String DiscretionaryIdNumber;
	public LocalDate IssueDate;
	public DateFormatEnum IssueDateFormat;
	public String DocumentType;
	public String Country;
	public String Race;
	public String Specification;
	public String AAMVAVersion;
	public String JurisdictionVersionNumber;
	public String CountryCode;
	public String JurisdictionCode;
	public String IIN;
	public String LicenseNumber;
	public String PersonalNumber;
	public LocalDate CardRevisionDate;
	public DateFormatEnum CardRevisionDateFormat;
	public LocalDate HAZMATExpDate;
	public DateFormatEnum HAZMATExpDateFormat;
	public ParserType ParserType;
	public String Reference;
	public String DocumentDiscriminator;
	public String Order;
	public String NumberOfEntries;
	public String InventoryControlNumber;
	public LocalDate ReplacedDate;
	public DateFormatEnum ReplacedDateFormat;
	public String TravelDocOptional1Track;
	public String TravelDocOptional2Track;
	public String PassportSeries;
	public String OCRSeries;
	public String CAC_PersonnelEntitlementConditionType;
	public String CAC_PayPlanCode;
	public String CAC_PayPlanGradeCode;
	public String CAC_CardType;
	public String CAC_EDIPI;
	public String CAC_Rank;
	public String CAC_BranchCode;
	public String CAC_PersonnelCategoryCode;
	public String CAC_PersonDesignatorType;
	public String CAC_CardInstanceIdentifier;
	public String EyeColor;
	public String HairColor;
	/**
	 * Height, WeightKG and WeightLBS are Strings, so no unit conversion or range check happens in
	 * this class.
	 */
	public String Height;
	public WeightValueType WeightType;
	public String PostalCode;
	public String City;
	public String Address1;
	public String Address2;
	/**
	 * Boolean wrappers, not boolean, so these fields can hold null, which stays distinct from
	 * false.
	 */
	public Boolean RealId;
	public String EndorsementsCode;
	public String RestrictionCode;
	public Boolean OrganDonor;
	public Boolean Veteran;
	public Boolean DriveOnly;
	public Boolean SexOffender;
	public String VehicleClassCode;
	public String VehicleClassCodeDescription;
	public String EndorsementCodeDescription;
	public String PostalBox;
	public String RestrictionCodeDescription;
	public HeightValueType HeightType;
	public Boolean IsMedicalMarijuanaID;
	public String MMIC_LicenseType;
	public String MMIC_PractitionerNumber;
	public Boolean LimitedDurationDocument;
	public String ClassificationCode;
	public String ComplianceType;
	public Boolean IsDigitalDocument; 
	public String WeightKG;
	public String WeightLBS;
	/**
	 * Null until assigned; the constructor does not create the map.
	 */
	public HashMap<String, String> ParsedFields; 
	public String ParserGuid;
	public VehicleRegistrationBase VehicleRegistration;
	 
public IdentityCardPresenter()
{
	// Created eagerly, so VehicleRegistration is never null on a new presenter; its
	// package-private constructor is reachable because both classes share a package.
	VehicleRegistration = new VehicleRegistrationBase();
	
	// Starts as an empty string, unlike the other name fields, which stay null.
	FirstName = new String();
	
}
}
