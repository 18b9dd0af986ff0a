/*
 * Enumerates the kinds of card data a parser handles, with two preset sets for grouping kinds.
 */
package net.wellenix.parsers.interfaces;

import java.util.EnumSet;

public enum ParserType {
    Unknown,
    AamvaMagneticStripe,
    AamvaPdf417,
    HealthCard,
    CommonAccessCard,
    Mrz,
    CountrySpecial,
    BankCard,
    MagneticStripe,
    MedicalCard,
    TLCDriverLicense,
    RUSDL,
    JustFields
    ;

    /**
     * Groups both AAMVA encodings, barcode and stripe, for a single membership test.
     */
    public static final EnumSet<ParserType> Aamva = EnumSet.of(ParserType.AamvaPdf417, ParserType.AamvaMagneticStripe);
    /**
     * Takes every constant, Unknown and JustFields included.
     */
    public static final EnumSet<ParserType> All = EnumSet.allOf(ParserType.class);
}
