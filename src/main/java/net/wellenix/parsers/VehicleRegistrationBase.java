/*
 * Holds vehicle-registration data as public mutable fields, reached through
 * IdentityCardPresenter.VehicleRegistration. Each of the eleven LocalDate fields has a
 * DateFormatEnum companion that the constructor sets to DateIsEmpty; every other field, Strings
 * and dates alike, starts null. The class has no methods, so nothing here parses, checks or links
 * fields, and similar pairs such as the two expiration dates or the two VIN fields are filled and
 * read independently.
 */
package net.wellenix.parsers;

import java.time.LocalDate;

import net.wellenix.parsers.interfaces.DateFormatEnum;

public class VehicleRegistrationBase 
{
	/**
	 * DateStolen and StolenIndicator are separate fields; the indicator is text and is not derived
	 * from the date being set.
	 */
	public LocalDate DateStolen;
	public DateFormatEnum DateStolenFormat;
	public String StolenIndicator;
	public LocalDate DateRecovered;
	public String CarrierName;
	/**
	 * DateRecoveredFormat belongs to DateRecovered two lines up, not to CarrierName.
	 */
	public DateFormatEnum DateRecoveredFormat;
	public LocalDate DateJunked;
	public DateFormatEnum DateJunkedFormat;
	public String JunkedIndicator;
	public String MSRP_FLP;
	/**
	 * Its format is RegistrationExpirationDateFormat, declared further down beside the issue and
	 * expiry formats.
	 */
	public LocalDate RegistrationExpirationDate;
	public String AddressCity;
	public String AddressStreet;
	public String BodyStyle;
	public String MajorCode;
	public String MinorCode;
	public String CarrierNameRegistrant;
	public String IndividualCarrierAddressCity;
	public String IndividualCarrierAddressJurisdictionCode;
	public String InspectionAddress;
	public String InspectionAirPollutionDeviceConditions;
	public String InspectionFacilityIdentifier;
	public String InspectionFormNumberCurrent;
	public String InspectionFormNumberPrevious;
	public String InspectionSmogCertificateIindicator;
	public String InspectionStationNumber;
	public String InspectionStickerNumberCurrent;
	public String InspectionStickerNumberPrevious;
	public String InspectorIdentificationNumber;
	public String FirstRegistrantBusinessName;
	public String FirstOwnerLastName;
	public String FirstOwnerLegalStatus;
	public String FirstOwnerMiddleName;
	public String FirstOwnerTotalName;
	public String SecondOwnerLastName;
	public String SecondOwnerLegalStatus;
	public String SecondOwnerMiddleName;
	public String SecondOwnerTotalName;
	public String SecondOwnerName;
	/**
	 * OdometerDate pairs with OdometerDateFormat, while OdometerDisclosure and the reading fields
	 * further down are separate Strings.
	 */
	public LocalDate OdometerDate;
	public DateFormatEnum OdometerDateFormat;
	public String OdometerDisclosure;
	public LocalDate VehiclePurchaseDate;
	public DateFormatEnum VehiclePurchaseDateFormat;
	public LocalDate TitleIssueDate;
	public DateFormatEnum TitleIssueDateFormat;
	public String TitleNumber;
	public String Titlingjurisdiction;
	public String RegistrantsResidenceStreet;
	public String AddressJurisdictionCode;
	public String AddressZipCode;
	public String EngineDisplacement;
	public String BusinessName;
	/**
	 * Numeric-looking values such as Horsepower, Axles, the weights and the odometer readings are
	 * Strings, so no unit or range is checked here.
	 */
	public String Horsepower;
	public String IFTA_Indicator;
	public String FuelType;
	public String Axles;
	public String Fuel;
	public String GrossVehicleWeight;	
	public String GrossVehicleWeightWithMaxLoad;	
	public String IRPIndicator;	
	public String EngineSize;
	public String FamilyName;
	public String GivenName;
	public String BaseJurisdictionRegisteredWeight;	
	public String UnladenWeight;
	public String NumberOfAxles;
	public String RegistrantFamilyName;
	public String RegistrantGivenName;
	public String RegistrantsResidenceCity;
	public String RegistrantsResidenceJurisdiction;
	public String RegistrantsResidenceZipCode;
	/**
	 * MakeYear, ModelYear and VehicleModelYear are three separate Strings.
	 */
	public String MakeYear;
	public String ModelYear;
	public String NumberOfCylinders;	
	public String NumberOfDoors;
	public String NumberOfSeats;
	/**
	 * The mileage and kilometer readings are independent Strings, and no conversion links them.
	 */
	public String OdometerReadingMileage;
	public String OdometerReadingKilometers;
	public String OdometerReadingAtInspection;
	public String PreviousTitleNumber;
	public String PreviousTitlingJurisdiction;
	public String ManufactureGrossWeight;	
	public String StreetAddress;
	public String TitleBrand;
	public String RegistrationWindowStickerDecal;	
	public String ResidenceCity;
	public String ResidenceJurisdictionCode;
	public String ResidenceZipCode;
	public String ResidenceAddress1;
	public String ResidenceAddress2;
	public String TransmissionCode;
	public String USDOTNumber;
	public String UnitNumber;
	public String VehicleBodyStyle;
	public String VehicleBodyType;
	public String VehicleColor;
	public String VehicleIDNumber;
	/**
	 * Distinct from VehicleIDNumber above; setting one leaves the other null.
	 */
	public String VehicleIdentificationNumber_VIN;
	public String VehicleMake;
	public String VehicleModel;
	public String VehicleModelYear;
	public String VehicleTypeCode;
	public String VehicleStatusCode;
	public String VehicleUse;	
	/**
	 * Pairs with RegistrationEnforcementDateFormat on the next line.
	 */
	public LocalDate RegistrationEnforcementDate;	
	public DateFormatEnum RegistrationEnforcementDateFormat;
	public String RegistrationYear;
	/**
	 * Separate from RegistrationExpirationDate, with its own format, RegistrationExpiryDateFormat.
	 */
	public LocalDate RegistrationExpiryDate;
	public LocalDate RegistrationIssueDate;
	public String RegistrationPlateNumber;
	public DateFormatEnum RegistrationExpirationDateFormat;
	public DateFormatEnum RegistrationIssueDateFormat;
	public DateFormatEnum RegistrationExpiryDateFormat;
	public String RegistrationDecalNumber;
	/**
	 * Zip is one of four zip-code Strings, alongside AddressZipCode, ResidenceZipCode and
	 * RegistrantsResidenceZipCode, and each is set on its own.
	 */
	public String Zip;
	public String MailingAddress1;
	public String MailingAddress2;
	public String MailingCity;
	public String MailingJurisdictionCode;
	/**
	 * The lien-holder and owner identity fields are plain Strings, with no format rule applied in
	 * this class.
	 */
	public String FirstLienHolderID;
	public String FirstLienHolderName;
	public String FirstOwnerName;
	public String FirstOwnerIDNumber;
	public String NewUsedIndicator;
	/**
	 * Pairs with VLT_ClacFromDateFormat two lines below.
	 */
	public LocalDate VLT_ClacFromDate;
	public String TypeOfVehicle;
	public DateFormatEnum VLT_ClacFromDateFormat;
	/**
	 * Package-private: only code in net.wellenix.parsers can create one. Every date-format companion
	 * starts as DateIsEmpty, so a format is never null even while its date is null; a new
	 * date-format field needs its own line here to keep that rule.
	 */
	VehicleRegistrationBase() 
	{
		OdometerDateFormat = DateFormatEnum.DateIsEmpty;
		VehiclePurchaseDateFormat = DateFormatEnum.DateIsEmpty;
		TitleIssueDateFormat = DateFormatEnum.DateIsEmpty;
		RegistrationEnforcementDateFormat = DateFormatEnum.DateIsEmpty;
		RegistrationExpirationDateFormat = DateFormatEnum.DateIsEmpty;
		RegistrationIssueDateFormat = DateFormatEnum.DateIsEmpty;
		RegistrationExpiryDateFormat = DateFormatEnum.DateIsEmpty;
		DateJunkedFormat = DateFormatEnum.DateIsEmpty;
		DateStolenFormat = DateFormatEnum.DateIsEmpty;
		DateRecoveredFormat = DateFormatEnum.DateIsEmpty;
		VLT_ClacFromDateFormat = DateFormatEnum.DateIsEmpty;
		
	}
}
