/*
 * Result object for one parse, extending ValidationResult. The no-argument constructor gives the
 * arrays, its own lists, Status, ParserClassName and the nested objects starting values, leaving
 * ParserId, Specification and ParserVersion null. The full constructor runs the no-argument one
 * first, then overwrites the passed values.
 */
package net.wellenix.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ParserResult extends ValidationResult 
{
	public IdentityCardPresenter IdentityCardPresenter;
	public String[] ParcedFields;
	public String[] FailedFields;
	public String ParserId;
	public int Confidence;
	public String Status;
	public String ParserClassName = "";
	public String Specification;
	public String ParserVersion;
	public int AamvaVersion;
	public List<ValidationError> ValidationErrors; 
	public List<ValidationError> ValidationWarnings;   
	public List<ValidationError> ValidationBarcodePDF417Errors;  
	public ParserResult()
	{
		ParserClassName = "";
		IdentityCardPresenter = new IdentityCardPresenter();
		// ValidationCode is inherited from ValidationResult and is set here.
		ValidationCode = new ValidationCode();
		ParcedFields = new String[0];
		FailedFields = new String[0];
		Status = "";
		ValidationErrors = new ArrayList<ValidationError>(); 
		ValidationWarnings = new ArrayList<ValidationError>();   
		ValidationBarcodePDF417Errors = new ArrayList<ValidationError>();  
		
	}

    public ParserResult(IdentityCardPresenter idCardPresenter, String[] parcedFields, String[] failedFields,
                        String specification, String parserVersion, UUID parserIdGuid, int aamvaVersion,String parserClasName,int confidenceval,String strStatus, int validation_code_tmp)
    {
        // Runs first, so any of these arguments passed as null replaces a default with null.
        this();
        IdentityCardPresenter = idCardPresenter;
        ParcedFields = parcedFields;
        FailedFields = failedFields;
        // A null UUID gives the literal "parserId" instead of throwing; a non-null one gives its
        // standard 36-character text.
        String tmpParserId = parserIdGuid != null ? parserIdGuid.toString() : "parserId";
        Specification = specification;
        ParserVersion = parserVersion;
        ParserId = tmpParserId;
        AamvaVersion = aamvaVersion;
        Confidence = confidenceval;
        ParserClassName = parserClasName;
        Status = strStatus;
    }
}
