/*
 * Holds the app's configuration as public fields and fills them from two sources. Set parses a
 * compact settings string, where single characters at fixed 1-based positions and "#Tag" markers
 * switch features. LoadSettings reads the same fields from SharedPreferences. SaveBaseSetttings
 * writes many of the fields Set fills, plus BaseNumber and VersSettings, and SaveLocSetttings
 * writes the per-device Loc, Tts, Wake and SanityChk options. Set and LoadSettings assign many of
 * the same fields, so whichever runs last decides their values.
 */
package datamaster.co.uk.easybook;

import android.content.SharedPreferences;
import android.util.Log;

public class ClsSettings {

	/**
	 * Becomes true only at the end of LoadSettings, after every preference has been read; Set does
	 * not touch it.
	 */
	public boolean LOADED;
	public int VersSettings;
	public int MinPOB,MaxOOC;
	public String BaseNumber;
	public boolean EnableJobBidding;
	public boolean EnableFutureScr;
	public boolean EnableLoyalCard,UseVoiceReq,AlwaysShowJID,LockCar,LockDvr;
	public boolean LocSWkey,LocBorderPop,LocAlphabetic,LocSyncTime,LocEmptyAreas;
	public boolean EnableStripe;
	public boolean ManualPlotting,LockedDriverMode,AutoSoonClear,UseSoonClear,ReqPin,BidAdverts;
	public boolean NoBidding;
	public boolean WakeJob,WakeMsg,LocPriceSW,TtsMsg,BasePriceSW,LocMeterDisableWaiting,LocNavGeo;
	public boolean NoClearWhileMobile,NoClearOutsideDestZone,NoShowMustWait;
	public boolean ZDisableSave;
	public boolean LocMeterLine,LocBaseCall,LocRevBaseNumber;
	public boolean EnabledCustomerCall,EnabledCustomerRCall;	
	public String SysPin;
	public boolean AllowStreekWork,AllowTicketGrab,AllowSchoolWork,HideJobOffer,ShowASAP;
	public boolean AllowExtrasWhenFixed;
	public boolean AllowTChange;
	public boolean InterpPricing,SanityChkPrice,SanityChkPounds;
	public int WaitOverTime;
	public boolean UsesKm,LocShowMiles;
	public boolean LocAutoStreet,LogOffIfNoGPS;
	public boolean CIBLogoff,CIBWrongCar,CIBBreak,CIBNoPick;
	public int FutureTime;
	public int LocBrownOut;
	public int MaxSoonClr;
	public boolean ForceRevBaseNumber;
	public boolean EnableChipPin;
	public boolean TtsNotifiy,TtsJobDet,TtsJobHoldDest;
	public boolean ShowDriverASAPTime;
	public boolean ShowDest;
	public boolean NoPNumReq;
	

	/**
	 * Only this class reads or writes this flag: Set takes it from position 24, LoadSettings and
	 * SaveBaseSetttings use the "PNonAcc" key.
	 */
	private boolean PriceNonAcc;
	/**
	 * Copy of the string last passed to Set; CheckSet, GetValSet and GetValExtSet read from it
	 * rather than taking it as a parameter.
	 */
	private String SetTmp;    
	

	public ClsSettings() {
	}
	
	

	// Parses a settings string: single-character flags at fixed positions plus "#Tag" markers
	public void Set(String SettingX) {
		Log.w("Easybook","Settingup="+SettingX);		
		
		// Must be assigned before any helper call below, otherwise they would parse the previous
		// settings string (or catch a null and return false/0). The later contains calls use
		// SettingX directly and need it to be non-null.
		SetTmp=SettingX;
		LockCar=CheckSet(1,"L");
		LockDvr=CheckSet(2,"L");
		// Inverted test: a PIN is required unless position 4 holds "N", so a string shorter than 4
		// characters still yields ReqPin true.
		ReqPin=!CheckSet(4,"N");
		ShowDest=CheckSet(5,"D");
		UseSoonClear=CheckSet(6,"S");
		// The assignment inside the if stores the "A" test in AutoSoonClear; when it is true,
		// soon-clear is switched on as well, so both "S" and "A" at position 6 enable
		// UseSoonClear.
		if (AutoSoonClear=CheckSet(6,"A")) UseSoonClear=true;
		AllowStreekWork=CheckSet(8,"F");
		AllowTicketGrab=CheckSet(9,"T");		
		NoShowMustWait=CheckSet(10,"W");		
		// Position 12 holds one character, so BidAdverts ("L") and NoBidding ("B") cannot both be
		// true.
		BidAdverts=CheckSet(12,"L");
		NoBidding=CheckSet(12,"B");

		CIBLogoff=CheckSet(16,"L");
		CIBWrongCar=CheckSet(17,"R");
		CIBBreak=CheckSet(18,"B");
		CIBNoPick=CheckSet(19,"N");
		UseVoiceReq=CheckSet(20,"V");
		
		ShowASAP=CheckSet(21,"S");
		HideJobOffer=CheckSet(22,"H");
		
		AllowSchoolWork=CheckSet(23,"S");
		
		// Position 13 selects the clearing restriction: "A" gives only NoClearWhileMobile, "B"
		// only NoClearOutsideDestZone, and "C" sets both through the block below.
		NoClearWhileMobile=CheckSet(13,"A");
		NoClearOutsideDestZone=CheckSet(13,"B");
		if(CheckSet(13,"C")) {
			NoClearWhileMobile=true;
			NoClearOutsideDestZone=true;
		}
		
		
		// Numeric positions are single digits; e.g. a "2" at position 27 turns the future screen
		// on, while any other digit, a letter or a too-short string leaves it off.
		EnableFutureScr=(GetValSet(27)==2);
		FutureTime=GetValSet(26);
		
		MaxSoonClr=(GetValSet(28));
		
		MinPOB=GetValSet(14);
		MaxOOC=GetValSet(15);
		
		
		EnableLoyalCard=CheckSet(34,"L");
		
		BasePriceSW=CheckSet(24,"C");
		PriceNonAcc=CheckSet(24,"N");
		
		// Tag markers are matched anywhere in the string by plain substring search, independent of
		// the fixed positions.
		AlwaysShowJID=SettingX.contains("#dispJid");
		NoPNumReq=SettingX.contains("#HidePNR");
		LogOffIfNoGPS=SettingX.contains("#LONoGPS");
		ForceRevBaseNumber=SettingX.contains("#UseRevBase");
		EnabledCustomerRCall=SettingX.contains("#UseRCDial");
		UsesKm=SettingX.contains("#UseKm");
		AllowTChange=SettingX.contains("#UseDTC");
		EnableStripe=SettingX.contains("#UseStripe");
		EnableChipPin=SettingX.contains("#UseChipPin");
		EnableJobBidding=SettingX.contains("#SBidJob");
		InterpPricing=SettingX.contains("#IntSub");
		// "#WOT=<number>!"
		WaitOverTime=GetValExtSet("#WOT=");
		
		SettingsChanged();
	}


	// Loads all settings from shared preferences
	public void LoadSettings(SharedPreferences LSt) {
		Log.w("Easybook","Load Prefs");	
		// The preference keys here must match those used by the two save methods; a key that was
		// never written yields the default given as the second argument.
		LocShowMiles=LSt.getBoolean("LocShowMiles", false);
		LocMeterLine=LSt.getBoolean("LocMeterLine", false);
		LocAutoStreet=LSt.getBoolean("LocAutoStreet", false);
		// Stored under "LocDisableWaiting", not the field name; several other fields
		// (ManualPlotting, LockedDriverMode, LocNavGeo, BasePriceSW, EnableStripe and more) also
		// use differing keys.
		LocMeterDisableWaiting=LSt.getBoolean("LocDisableWaiting", false);
		LocSWkey=LSt.getBoolean("LocSWkey", false);		
		ManualPlotting=LSt.getBoolean("LocManPlot", false);
		LockedDriverMode=LSt.getBoolean("LocLDvrMode", false);
		LocPriceSW=LSt.getBoolean("LocPriceSW", false);
		LocBorderPop=LSt.getBoolean("LocBorderPop", false);
		LocAlphabetic=LSt.getBoolean("LocAlphabetic", false);
		LocSyncTime=LSt.getBoolean("LocSyncTime", false);
		LocEmptyAreas=LSt.getBoolean("LocEmptyAreas", false);
		// Defaults to 1 rather than 0 when the key is absent.
		LocBrownOut=LSt.getInt("LocBrownOut", 1);
		
		// The text-to-speech, wake and sanity-check options default to on; TtsJobHoldDest is the
		// only one here defaulting to off.
		TtsNotifiy=LSt.getBoolean("TtsNotifiy", true);
		TtsJobDet=LSt.getBoolean("TtsJobDet", true);
		TtsJobHoldDest=LSt.getBoolean("TtsJobHoldDest", false);
		TtsMsg=LSt.getBoolean("TtsMsg", true);
		
		WakeJob=LSt.getBoolean("WakeJob", true);
		WakeMsg=LSt.getBoolean("WakeMsg", true);
		
		SanityChkPrice=LSt.getBoolean("SanityChkPrice", true);
		SanityChkPounds=LSt.getBoolean("SanityChkPounds", true);
		
		LocBaseCall=LSt.getBoolean("LocBaseCall", false);
		LocRevBaseNumber=LSt.getBoolean("LocRevBaseCall", false);
		
		
		UseVoiceReq=LSt.getBoolean("UseVoiceReq",false);
		EnabledCustomerCall=LSt.getBoolean("EnabledCustomerCall", false);		
		LocNavGeo=LSt.getBoolean("EnabledGeo",false);	
		BaseNumber=LSt.getString("BaseNumber", "");
		
		CIBLogoff=LSt.getBoolean("CIBLogoff", false);
		CIBWrongCar=LSt.getBoolean("CIBWrongCar", false);
		CIBBreak=LSt.getBoolean("CIBBreak", false);
		CIBNoPick=LSt.getBoolean("CIBNoPick", false);
		BasePriceSW=LSt.getBoolean("BPriceSW", false);
		PriceNonAcc=LSt.getBoolean("PNonAcc", false);
		AutoSoonClear=LSt.getBoolean("AutoSoonClear", false);
		UseSoonClear=LSt.getBoolean("UseSoonClear", false);		
		ReqPin=LSt.getBoolean("ReqPin", false);
		AllowStreekWork=LSt.getBoolean("AllowStreekWork",false);		
		AllowTicketGrab=LSt.getBoolean("AllowTicketGrab",false);
		AllowSchoolWork=LSt.getBoolean("AllowSchoolWork",false);
		
		LockCar=LSt.getBoolean("LockCar",false);
		LockDvr=LSt.getBoolean("LockDvr",false);
		
		NoClearWhileMobile=LSt.getBoolean("NoClearWhileMobile",false);
		NoClearOutsideDestZone=LSt.getBoolean("NoClearOutsideDestZone",false);
		
		EnableStripe=LSt.getBoolean("UsesStripe",false);
		AllowTChange=LSt.getBoolean("UsesDTC",false);
		
		
		// Unlike the other feature flags, interpolated pricing defaults to true when nothing has
		// been saved.
		InterpPricing=LSt.getBoolean("UsesInterP",true);
		
		EnableJobBidding=LSt.getBoolean("UsesJobBidding",false);
		
		UsesKm=LSt.getBoolean("UsesKm",false);
		
		
		WaitOverTime=LSt.getInt("WaitOverTime",0);
		
		
		HideJobOffer=LSt.getBoolean("HideJobOffer",false);
		ShowASAP=LSt.getBoolean("ShowASAP",false);
		EnableFutureScr=LSt.getBoolean("EnableFutureScr",false);
		// Default future-job time is 4 when no value was saved; Set would give 0 for a missing
		// digit at position 26.
		FutureTime=LSt.getInt("FutureTime",4);
		
		
		MinPOB=LSt.getInt("MinPOB",0);
		MaxOOC=LSt.getInt("MaxOOC",0);
		MaxSoonClr=LSt.getInt("MaxSoonClr",0);
		
		VersSettings=LSt.getInt("VersSettings",0);
		
		SettingsChanged();
		// Set last, so LOADED is only true once every field above has been assigned.
		LOADED=true;
	}
	
	
	/**
	 * Writes the fields shared with Set under their preference keys; the key names must stay in
	 * step with LoadSettings or values will not be read back.
	 */
	public void SaveBaseSetttings(SharedPreferences LSt) {
		// When ZDisableSave is true, neither save method writes anything and stored preferences
		// keep their old values.
		if (ZDisableSave) {
			Log.w("Easybook","** NO SAVE **");
			return;
		}
		Log.w("Easybook","Save Prefs");		
		SharedPreferences.Editor editor = LSt.edit();
		

		editor.putBoolean("UseVoiceReq", UseVoiceReq);
		editor.putBoolean("CIBLogoff", CIBLogoff);
		editor.putBoolean("CIBWrongCar", CIBWrongCar);
		editor.putBoolean("CIBBreak", CIBBreak);
		editor.putBoolean("CIBNoPick", CIBNoPick);
		
		editor.putBoolean("BPriceSW", BasePriceSW);		
		editor.putBoolean("PNonAcc", PriceNonAcc);
		
		editor.putBoolean("AutoSoonClear", AutoSoonClear);
		editor.putBoolean("UseSoonClear", UseSoonClear);		
		editor.putBoolean("ReqPin", ReqPin);
		
		editor.putBoolean("AllowStreekWork", AllowStreekWork);
		editor.putBoolean("AllowTicketGrab", AllowTicketGrab);
		editor.putBoolean("AllowSchoolWork", AllowSchoolWork);
		
		editor.putBoolean("LockCar", LockCar);
		editor.putBoolean("LockDvr", LockDvr);
		
		editor.putBoolean("NoClearWhileMobile", NoClearWhileMobile);
		editor.putBoolean("NoClearOutsideDestZone", NoClearOutsideDestZone);
		
		editor.putBoolean("UsesStripe", EnableStripe);
		editor.putBoolean("UsesDTC", AllowTChange);
		
		editor.putBoolean("UsesInterP", InterpPricing);
		//JobBidding
		editor.putBoolean("UsesJobBidding", EnableJobBidding);
		editor.putBoolean("UsesKm", UsesKm);
		
		
		editor.putInt("WaitOverTime", WaitOverTime);
		
		editor.putBoolean("HideJobOffer", HideJobOffer);
		editor.putBoolean("ShowASAP", ShowASAP);
		
		editor.putBoolean("EnableFutureScr", EnableFutureScr);
		editor.putInt("FutureTime", FutureTime);
		
		editor.putInt("MinPOB", MinPOB);
		editor.putInt("MaxOOC", MaxOOC);		
		editor.putInt("MaxSoonClr", MaxSoonClr);
		
		editor.putInt("VersSettings", VersSettings);
		// BaseNumber is written under the same key LoadSettings reads, with "" as its default
		// there.
		editor.putString("BaseNumber", BaseNumber);
		// Commit the edits!
		editor.commit();
		Log.e("Easybook","SavePref4");
		
	}

	/**
	 * Writes only the device-local options (Loc, Tts, Wake, SanityChk, customer call, base call),
	 * so it can run without touching the values saved by SaveBaseSetttings.
	 */
	public void SaveLocSetttings(SharedPreferences LSt) {
		if (ZDisableSave) {
			Log.w("Easybook","** NO SAVE **");
			return;
		}
		Log.w("Easybook","Save Prefs");		
		SharedPreferences.Editor editor = LSt.edit();
		editor.putBoolean("LocShowMiles", LocShowMiles);
		editor.putBoolean("LocMeterLine", LocMeterLine);
		editor.putBoolean("LocAutoStreet", LocAutoStreet);
		editor.putBoolean("LocDisableWaiting", LocMeterDisableWaiting);
		editor.putBoolean("LocSWkey", LocSWkey);		
		editor.putBoolean("LocManPlot", ManualPlotting);
		editor.putBoolean("LocLDvrMode", LockedDriverMode);
		editor.putBoolean("LocPriceSW", LocPriceSW);
		editor.putBoolean("LocBorderPop", LocBorderPop);
		editor.putBoolean("LocAlphabetic", LocAlphabetic);
		editor.putBoolean("EnabledCustomerCall", EnabledCustomerCall);
		editor.putBoolean("LocSyncTime", LocSyncTime);
		editor.putBoolean("LocEmptyAreas", LocEmptyAreas);
		editor.putInt("LocBrownOut", LocBrownOut);	
		editor.putBoolean("EnabledGeo", LocNavGeo);
		editor.putBoolean("TtsNotifiy", TtsNotifiy);
		editor.putBoolean("TtsJobDet", TtsJobDet);
		editor.putBoolean("TtsJobHoldDest", TtsJobHoldDest);
		editor.putBoolean("TtsMsg", TtsMsg);
		editor.putBoolean("WakeJob", WakeJob);		
		editor.putBoolean("WakeMsg", WakeMsg);
		editor.putBoolean("SanityChkPrice", SanityChkPrice);
		editor.putBoolean("SanityChkPounds", SanityChkPounds);
		editor.putBoolean("LocBaseCall", LocBaseCall);
		editor.putBoolean("LocRevBaseCall", LocRevBaseNumber);
		
		// Commit the edits!
		editor.commit();
		Log.e("Easybook","SavePref4");
		
	}
	
	
		
	
	/*Easy setter/getters*/
	private boolean CheckSet(int Index, String Val) {
		// Index is 1-based: substring(Index-1, Index) is the single character at that position,
		// e.g. CheckSet(1,"L") on "LN" compares "L" and is true. A too-short or null SetTmp
		// throws, and the catch turns that into false.
		try {
			return (SetTmp.substring(Index-1,Index).contentEquals(Val));
		} catch (Exception e) {
			return false;			
		}		
	}

	/**
	 * Parses the one character at the 1-based Index as a digit; a letter, a too-short string or a
	 * null SetTmp all return 0.
	 */
	private int GetValSet(int Index) {
		try {
			return Integer.parseInt(SetTmp.substring(Index-1,Index));
		} catch (Exception e) {
			return 0;			
		}		
	}
	
	/**
	 * Reads a number that follows a tag and ends at "!"; e.g. "#WOT=15!" gives 15. A missing tag
	 * returns 0.
	 */
	private int GetValExtSet(String Var) {
		int Idx=SetTmp.indexOf(Var);
		if (Idx==-1) return 0;
		Idx+=Var.length();
		try {
			// If no "!" follows, indexOf gives -1, substring throws and the catch returns 0; a
			// non-numeric value between the tag and "!" also gives 0.
			int IdxX=SetTmp.indexOf("!",Idx);
			return Integer.parseInt(SetTmp.substring(Idx, IdxX));
		} catch (Exception e) {
			return 0;
		}		
	}
	
	
	private void SettingsChanged() {
	}
	
}
