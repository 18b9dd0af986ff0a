/*
 * Carries barcode layout values and a country code into DLParser.Parse; only the series goes
 * through a setter, which stores null as empty, any value starting "ERROR:" as "ERROR", and any
 * other value upper-cased.
 */
package net.wellenix.parsers;

public class BarcodeParameters 
{
	private String Serie;
	public int Size;
	public int Rows;
	public int Columns;
	public String CountryCode;
	public BarcodeParameters() 
	{
		
	}
	public BarcodeParameters(String serie, int size, int rows, int columns, String countryCode) 
	{
		setSerie(serie);
		Size = size;
		Rows = rows;
		Columns = columns;
		CountryCode = countryCode;
	}
	public String getSerie()
	{
		return  Serie;
	}
	public void setSerie(String serie)
	{
		if (serie == null) 
		{
			Serie = "";
		}
		else
		{
			if (serie.startsWith("ERROR:")) 
			{
				Serie = "ERROR";
			}
			else
			{
				Serie = serie.toUpperCase();
			}
		}
		
	}
}
