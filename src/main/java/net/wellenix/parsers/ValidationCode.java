/*
 * Validation outcome flags; the constructor starts all three as false and NewDoc as empty, never
 * null.
 */
package net.wellenix.parsers;

public class ValidationCode 
{
	public Boolean IsValid; 
	public Boolean IsWarning; 
	public Boolean BarcodePDF417IsWell; 
	public String NewDoc; 
	
	public ValidationCode()
	{
		IsValid = false; 
		IsWarning = false; 
		BarcodePDF417IsWell = false; 
		NewDoc = "";
	}
}
