/*
 * Gathers identity and state for one SIM slot by calling TelephonyManager methods through
 * reflection with a slot number. Each lookup first tries the method name with "Gemini" appended,
 * then the plain name, and falls back to a default if neither exists or the call fails. The
 * constructor reads the identity strings once, and UpdateData refreshes the SIM, network and data
 * state. AsData joins the results into a single record separated by character 14.
 */
package datamaster.co.uk.easybook;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

public class ClsSimInfo {

	/**
	 * Zero-based slot used as the int argument to every reflected call; the constructor derives it
	 * from a 1-based number.
	 */
	public int SimChan;		
	public boolean ActiveData,Active;	
	public String Status,NetworkMode;
	public String IMSI,DevIMEI,Operator,PhoneNum,SimNo;	
	public boolean NoSim;

	private boolean DefActiveData,DefActive,DefNoSim;
	private String DefStatus,DefNetworkMode;

	final char ChrDiv=14; // field separator used by AsData

	/**
	 * Static, so every instance shares the context passed to the most recent constructor.
	 */
	private static Context MyContext;
	

	public ClsSimInfo(Context Mcntx,int X) {
		// X is 1-based, so slot 1 maps to SimChan 0.
		SimChan=X-1;
		MyContext = Mcntx;
		// Only slot 0 is seeded with defaults (the application's DeviceIMEI and empty strings);
		// for other slots the fields start null, so a failed lookup leaves them null.
		if(SimChan==0) { DefaultData(); }
		// Each field is passed as its own default, so if neither reflected method works the value
		// from DefaultData (or null) is kept.
		IMSI = GetString("getSubscriberId", IMSI);
		DevIMEI = GetString("getDeviceId", DevIMEI);
		Operator = GetString("getNetworkOperatorName", Operator);
		PhoneNum = GetString("getLine1Number", PhoneNum);
		SimNo = GetString("getSimSerialNumber", SimNo);
		UpdateData();
	}
	
	
	
	public String AsData() {
		// Field order is operator, status, network mode, IMEI, SIM serial; null fields appear as
		// the text "null" through string concatenation.
		return Operator+ChrDiv+GetSimStatus()+ChrDiv+NetworkMode+ChrDiv+DevIMEI+ChrDiv+SimNo;
	}
	/**
	 * Later checks override earlier ones, so the precedence is None, then Data, then On, then Off.
	 */
	public String GetSimStatus() {
		String Data="Off";
		if(Active) Data="On";
		if(ActiveData) Data="Data";
		if(NoSim) Data="None";
		return Data;
	}
	
	
	// get default data from application
	private void DefaultData() {
		DevIMEI=((APPEasybook) MyContext.getApplicationContext()).DeviceIMEI;
		PhoneNum = "";
		IMSI = "";
		Operator = "";
		SimNo = "";		
	}

	private void DefaultUpdateData() {
		DefActive= false;
		DefActiveData= false;
		DefNoSim= false;		
		NetworkMode = "UNK";		 
		DefNetworkMode = "UNK";
		DefStatus = "UNK";
	}
	
	public void UpdateData() {
		
		DefaultUpdateData();
		
		// Flags are cleared before each refresh so values from a previous call cannot persist when
		// a lookup now fails.
		Active = false;
		ActiveData = false;
		NoSim = false;		
		
				int TmpData;
				// Get SimState; -2 means no suitable method was found
				TmpData = GetInt("getSimState");
				// -2 means neither the Gemini nor the plain method could be called; only then are
				// the Def values used.
				if (TmpData==-2) {
					Active=DefActive;
					NoSim=DefNoSim;
				} else {					
					if (TmpData==TelephonyManager.SIM_STATE_READY) Active=true;
					if (TmpData==TelephonyManager.SIM_STATE_ABSENT) NoSim=true;
				}								
				
				// Get NetworkType
				TmpData = GetInt("getNetworkType");
				// A method that exists but returns null gives -99 from getIdSlotInt, which lands
				// here and shows as "TYPE-99".
				if (TmpData==-2) {
					NetworkMode=DefNetworkMode;
				} else {					
					NetworkMode=GetNetworkType(TmpData);
				}
					
								
				// Get DataStatus
				TmpData = GetInt("getDataState");				
				if (TmpData==-2) {
					Status=DefStatus;
					ActiveData=DefActiveData;
				} else {					
					Status=GetDataType(TmpData);
					// Only DATA_CONNECTED sets ActiveData; connecting or suspended states leave it
					// false.
					if (TmpData == TelephonyManager.DATA_CONNECTED) { ActiveData = true; }
				}				
				
				
			
	}
	
	
	
	// Tries the "Gemini" dual-SIM variant first, then the plain method
	private int GetInt(String TMmethod) {
		// The Gemini variant is attempted first; its failure triggers one retry with the plain
		// name, and failure of both yields -2.
		int Value;
		String MeX;
		MeX=TMmethod+"Gemini";
		try {
			Value = getIdSlotInt(MyContext, MeX, SimChan);				
		} catch (GeminiMethodNotFoundException wtf) {
			MeX=TMmethod;
				try {
					Value = getIdSlotInt(MyContext, MeX, SimChan);
				} catch (GeminiMethodNotFoundException e) {
					Value=-2;
				}
		}
		return Value;
	}
	
	
	private String GetString(String TMmethod,String Def) {
		String Data;
		String MeX;
		MeX=TMmethod+"Gemini";
		try {
			// On success the matching TelephonyManager method signatures are logged; a method that
			// returns null makes Data null rather than the default.
			Data = getIdBySlot(MyContext, MeX, SimChan);
			printTelephonyManagerMethodNamesForThisDevice(MyContext,MeX);
		} catch (GeminiMethodNotFoundException wtf) {
			MeX=TMmethod;
				try {
					Data = getIdBySlot(MyContext, MeX, SimChan);
					printTelephonyManagerMethodNamesForThisDevice(MyContext,MeX);
				} catch (GeminiMethodNotFoundException e) {
					Data=Def;
				}
		}
		return Data;
	}
	
	
	
	
	/**
	 * Thrown by the reflection helpers for any failure, which is what lets GetInt and GetString
	 * fall back to the next name or default.
	 */
	private static class GeminiMethodNotFoundException extends Exception {
		private static final long serialVersionUID = -996812356902545308L;
	
		public GeminiMethodNotFoundException(String msg) {
			super(msg);
		}
	}
	
	private static String getIdBySlot(Context MyContext,String methodName, int slotId) throws GeminiMethodNotFoundException {
		String ret = null;
		TelephonyManager telephony = (TelephonyManager) MyContext.getSystemService(Context.TELEPHONY_SERVICE);
	
		Class<?> telephonyClass;
		try {
			telephonyClass = Class.forName(telephony.getClass().getName());
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method getSimID = telephonyClass.getMethod(methodName, parameter);
	
			Object[] obParameter = new Object[1];
			obParameter[0] = slotId;
			Object ob_phone = getSimID.invoke(telephony, obParameter);
	
			if (ob_phone != null) {
				ret = ob_phone.toString();
	
			}
		} catch (Exception e) {
			// Every exception (missing method, access, invocation or parse error) is reported as
			// this one type, so callers cannot tell them apart.
			throw new GeminiMethodNotFoundException(methodName);
		}
		return ret;
	}
	
	private static int getIdSlotInt(Context MyContext,String methodName, int slotId) throws GeminiMethodNotFoundException {
		int retI = -99;
		TelephonyManager telephony = (TelephonyManager) MyContext.getSystemService(Context.TELEPHONY_SERVICE);
	
		Class<?> telephonyClass;
		try {
			telephonyClass = Class.forName(telephony.getClass().getName());
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method getSimID = telephonyClass.getMethod(methodName, parameter);
	
			Object[] obParameter = new Object[1];
			obParameter[0] = slotId;
			Object ob_phone = getSimID.invoke(telephony, obParameter);
	
			if (ob_phone != null) {
				// The result is parsed from its text form, so a non-numeric return also ends up as
				// GeminiMethodNotFoundException.
				retI=Integer.parseInt(ob_phone.toString());
			}
		} catch (Exception e) {
			throw new GeminiMethodNotFoundException(methodName);
		}
		return retI;
	}
	
	/**
	 * Diagnostic only: logs every public method whose printed signature contains Filter; it
	 * returns nothing and does not affect lookups.
	 */
	public static void printTelephonyManagerMethodNamesForThisDevice(Context MyContext,String Filter) {
		TelephonyManager telephony = (TelephonyManager) MyContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		Class<?> telephonyClass;
		try {
			telephonyClass = Class.forName(telephony.getClass().getName());
			Method[] methods = telephonyClass.getMethods();
			for (int idx = 0; idx < methods.length; idx++) {
				String LL=methods[idx] + " declared by " + methods[idx].getDeclaringClass();
				if(LL.contains(Filter)) {
					Log.e("easybook", "FOUND "+LL);
				}
			}
		} catch (ClassNotFoundException e) {
		}
	}
	
	
	
	
	
	
	private static String GetNetworkType(int NTi) {				
		switch(NTi){
	
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return "None";					 
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return "2G:EDGE";
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return "3G:EVDO";
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return "3G:EVDO.A";
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				return "3G:EVDO.B";				
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return "2G:GPRS";					 
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return "3G:UMTS";
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return "2G:CDMA";	
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return "2G:CDMA.R";	
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return "3G:HSDPA";	
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return "3G:HSPA";	
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return "3G:HSUPA";
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return "iDen";
				
			case TelephonyManager.NETWORK_TYPE_LTE:
				return "4G:LTE";
		}
		// Codes not listed above are reported as "TYPE" followed by the raw number.
		return "TYPE"+NTi;
	}
	
	private static String GetDataType(int eventType) {
		String sName;
		switch (eventType) {
			case TelephonyManager.DATA_DISCONNECTED:
				sName = "Disconnected";
				break;
			case TelephonyManager.DATA_CONNECTING:
				sName = "Connecting";
				break;
			case TelephonyManager.DATA_CONNECTED:
				sName = "Online";
				break;
			case TelephonyManager.DATA_SUSPENDED:
				sName = "Suspended";
				break;
			default:
				sName = "Unknown";
				break;
		}
		return sName;
	}
	
	
	
}
