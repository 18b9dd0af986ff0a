/*
 * Lists, as interface constants, the ID card fields a parser may report, each typed by its value
 * through IDCardField, plus the parser kind as a ParserType. Every member is implicitly public
 * static final and initialised to null, so each always reads as null and no implementing class can
 * assign it; a same-named field in an implementor only hides it.
 */
package net.wellenix.parsers.interfaces;

import java.time.LocalDate;

public interface ISupportedFields {
    /**
     * Shares its name with the enum type; where a simple name could mean either, Java resolves it
     * to this field.
     */
    ParserType ParserType = null;

    IDCardField<String> ClassificationCode = null;

    IDCardField<String> EndorsementCodeDescription = null;
    IDCardField<String> EndorsementsCode = null;
    /**
     * Flags use the Boolean wrapper rather than boolean, so they can hold null.
     */
    IDCardField<Boolean> LimitedDurationDocument = null;
    IDCardField<String> RestrictionCode = null;
    IDCardField<String> RestrictionCodeDescription = null;
    IDCardField<String> VehicleClassCodeDescription = null;
    IDCardField<String> IIN = null;
    IDCardField<Boolean> OrganDonor = null;
    IDCardField<Boolean> RealId = null;
    IDCardField<Boolean> Veteran = null;
    IDCardField<String> IssuedBy = null;
    IDCardField<String> JurisdictionCode = null;
    /**
     * Unlike its neighbours, typed as a bare String rather than IDCardField<String>.
     */
    String Address1 = null;
    IDCardField<String> Address2 = null;
    IDCardField<String> City = null;
    IDCardField<String> Country = null;
    IDCardField<String> CountryCode = null;
    IDCardField<String> PostalCode = null;
    IDCardField<String> ComplianceType = null;
    IDCardField<String> DocumentType = null;


    IDCardField<String> LicenseNumber = null;
    IDCardField<String> FirstName = null;
    IDCardField<String> MiddleName = null;
    IDCardField<String> LastName = null;
    IDCardField<String> FullName = null;
    IDCardField<String> NamePrefix = null;
    IDCardField<String> NameSuffix = null;


    /**
     * Dates use LocalDate, which holds no time of day or zone.
     */
    IDCardField<LocalDate> Birthdate = null;
    IDCardField<LocalDate> IssueDate = null;
    IDCardField<LocalDate> ExpirationDate = null; // expire date for ID card
    IDCardField<LocalDate> CardRevisionDate = null;
    IDCardField<LocalDate> HAZMATExpDate = null;
    IDCardField<String> Gender = null;
    IDCardField<String> Height = null;
    IDCardField<String> WeightKG = null;
    IDCardField<String> WeightLBS = null;
    IDCardField<String> EyeColor = null;
    IDCardField<String> HairColor = null;
    IDCardField<String> Race = null;
    IDCardField<String> VehicleClassCode = null;
}
