package com.melbevio.xpressentry.decode;

import com.melbevio.xpressentry.classes.FASCN;

/**
 * The fields of a packed FASC-N (the value of CHUID tag 30, 50 hex characters), decoded by
 * classes.FASCN. The two *Named fields give the label of the category and association codes.
 */
public class FascnParser {
    private static final String[] ORGANIZATION_CATEGORIES = {"", "Federal Government Agency",
            "State Government Agency", "Commercial Enterprise", "Foreign Government"};
    private static final String[] PERSON_ORGANIZATION_ASSOCIATIONS = {"", "Employee", "Civil",
            "Executive Staff", "Uniformed Service", "Contractor", "Organizational Affiliate",
            "Organizational Beneficiary"};

    public String AgencyCode;
    public String SystemCode;
    public String CredentialNumber;
    public String CredentialSeries;
    public String IndividualCredentialIssue;
    public String PersonIdentifier;
    public String OrganizationCategory;
    public String OrganizationIdentifier;
    public String PersonOrganizationAssociation;
    public String OrganizationCategoryNamed;
    public String PersonOrganizationAssociationNamed;

    public FascnParser(String fascnHex) {
        FASCN fascn = new FASCN(fascnHex);
        AgencyCode = fascn.AgencyCode;
        SystemCode = fascn.SystemCode;
        CredentialNumber = fascn.CredentialNumber;
        CredentialSeries = fascn.CredentialSeries;
        IndividualCredentialIssue = fascn.IndividualCredentialIssue;
        PersonIdentifier = fascn.PersonIdentifier;
        OrganizationCategory = fascn.OrganizationCategory;
        OrganizationIdentifier = fascn.OrganizationIdentifier;
        PersonOrganizationAssociation = fascn.PersonOrganizationAssociation;
        OrganizationCategoryNamed = named(ORGANIZATION_CATEGORIES, OrganizationCategory);
        PersonOrganizationAssociationNamed = named(PERSON_ORGANIZATION_ASSOCIATIONS, PersonOrganizationAssociation);
    }

    /** The label of a one-digit code, or the code itself when it has none. */
    private static String named(String[] labels, String code) {
        int i = Character.digit(code.charAt(0), 10);
        return i > 0 && i < labels.length ? labels[i] : code;
    }
}
