/*
 * Holds one area's name, car and job counts and a five-slot forecast array; ClearForcast zeroes
 * slots 1 to 4 and leaves slot 0 unchanged.
 */
package datamaster.co.uk.easybook;

public class ClsArea
{
	public String AreaName;
	public int Cars;
	public int Jobs;
	public int PrevJobs;
	public String SpecTyp;
	public int Forcast[];
	
	public void ClearForcast()
	{
	Forcast[1] = 0;
	Forcast[2] = 0;
	Forcast[3] = 0;
	Forcast[4] = 0;
	}
	
	ClsArea(String Name)
	{
		AreaName = Name.trim();
		Cars = 0;
		Jobs = 0;
		PrevJobs = 0;
		SpecTyp = "";
		Forcast = new int[5];
	}
	
}
