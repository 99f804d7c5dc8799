/*
 * Collects per-slot telephony details for up to two SIM slots into one cached instance, reading
 * them through reflection on the runtime TelephonyManager class. getInstance fills device ids and
 * SIM readiness only on its first call, but re-reads serial numbers, operator names, network type
 * and data state on every call, so callers call it again to see current values. Each reading first
 * tries a method name with a Gemini affix and, when that lookup or call fails, retries with the
 * plain name. The three BySlot helpers turn any reflective failure into
 * GeminiMethodNotFoundException, which drives that fallback. GetNetworkType and GetDataType turn
 * network type and data state codes into text.
 */
package datamaster.co.uk.easybook;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

public final class TelephonyInfo {
    /**
     * Single shared instance, created lazily by getInstance and never reset, so its device ids and
     * ready flags stay as first read.
     */
    private static TelephonyInfo telephonyInfo;
	private String imsiSIM1;
	private String imsiSIM2;
    private String imsiSIM1Net;
    private String imsiSIM2Net;
    private String imsiSIM1No;
    private String imsiSIM2No;
    /**
     * Combined label built by getInstance: network type name, a space, then data state name, e.g.
     * "4G:LTE Online".
     */
    private String imsiSIM1Info;
    private String imsiSIM2Info;
	private boolean isSIM1Ready;
	private boolean isSIM2Ready;
	
    public String getSIM1Info() { return imsiSIM1Info; }
    public String getSIM2Info() { return imsiSIM2Info; }
    public String getSIM1Network(){ return imsiSIM1Net; }
    public String getSIM2Network(){ return imsiSIM2Net; }
    public String getSIM1Number(){ return imsiSIM1No; }
    public String getSIM2Number(){ return imsiSIM2No; }
   
    public String getImsiSIM1() {
        return imsiSIM1;
    }
 
    public String getImsiSIM2() {
        return imsiSIM2;
    }
 
    public boolean isSIM1Ready() {
        return isSIM1Ready;
    }
 
    public boolean isSIM2Ready() {
        return isSIM2Ready;
    }
 
    /**
     * Dual SIM is judged only by whether a second-slot device id was obtained; a reflective call
     * that returned null, or no successful call, yields false.
     */
    public boolean isDualSIM() {
    	if (imsiSIM2 != null) { return true; } 
    		else { return false; }
    }
 
    private TelephonyInfo(){}
 
    /**
     * The context is used only to fetch the telephony service; it is not kept in the instance.
     */
    public static TelephonyInfo getInstance(Context context){
 
        if(telephonyInfo == null) {
 
            telephonyInfo = new TelephonyInfo();
            TelephonyManager telephonyManager = ((TelephonyManager)context
                    .getSystemService(Context.TELEPHONY_SERVICE));
 
            // The default getDeviceId() value stays for slot 1 only if neither reflective pair
            // succeeds for slot 0.
            telephonyInfo.imsiSIM1 = telephonyManager.getDeviceId();
            telephonyInfo.imsiSIM2 = null;
            
            // If the Gemini call for slot 0 succeeds but slot 1 fails, the plain-name pair runs;
            // should that fail on slot 0 too, the Gemini slot 0 value is kept and slot 2 stays
            // null.
            try{
                telephonyInfo.imsiSIM1 = getDeviceIdBySlot(context, "GeminigetDeviceId", 0);
                telephonyInfo.imsiSIM2 = getDeviceIdBySlot(context, "GeminigetDeviceId", 1);
            } catch (GeminiMethodNotFoundException e) {
                try {
                  telephonyInfo.imsiSIM1 = getDeviceIdBySlot(context, "getDeviceId", 0);
                  telephonyInfo.imsiSIM2 = getDeviceIdBySlot(context, "getDeviceId", 1);
                } catch (GeminiMethodNotFoundException e1) { e1.printStackTrace();  }
            }
           
            // Same pattern as the ids: the default SIM state seeds slot 1 readiness and slot 2
            // starts false, then whichever reflective pair succeeds overwrites them.
            telephonyInfo.isSIM1Ready = telephonyManager.getSimState() ==
                       TelephonyManager.SIM_STATE_READY;
 
            telephonyInfo.isSIM2Ready =  false;
            try{ 
           		telephonyInfo.isSIM1Ready = getSIMStateBySlot(context, 
           				"getSimStateGemini", 0);
            	telephonyInfo.isSIM2Ready = getSIMStateBySlot(context, 
            			"getSimStateGemini", 1); 
            } catch (GeminiMethodNotFoundException e) {
            	try {
            		telephonyInfo.isSIM1Ready = getSIMStateBySlot(context, 
            				"getSimState", 0);
            		telephonyInfo.isSIM2Ready =	getSIMStateBySlot(context, 
            				"getSimState", 1); 
            	} catch (GeminiMethodNotFoundException e2) { e2.printStackTrace(); } 
            } 

        }
  
        // From here the code runs on every call, refreshing the cached instance even when it
        // already existed. getDeviceIdBySlot works for any int-slot method returning an object, so
        // it is reused for serial numbers and operator names.
        try {
        	telephonyInfo.imsiSIM1No = getDeviceIdBySlot(context, "getSimSerialNumberGemini", 0);
            telephonyInfo.imsiSIM2No = getDeviceIdBySlot(context, "getSimSerialNumberGemini", 1);
        } catch (GeminiMethodNotFoundException e) {
        	try{
        		telephonyInfo.imsiSIM1No = getDeviceIdBySlot(context, "getSimSerialNumber", 0);
        		telephonyInfo.imsiSIM2No = getDeviceIdBySlot(context, "getSimSerialNumber", 1);
        	} catch (GeminiMethodNotFoundException e2) { e2.printStackTrace(); }
        }
        
        try {
        	telephonyInfo.imsiSIM1Net = getDeviceIdBySlot(context, "getNetworkOperatorNameGemini", 0);
            telephonyInfo.imsiSIM2Net = getDeviceIdBySlot(context, "getNetworkOperatorNameGemini", 1);
        } catch (GeminiMethodNotFoundException e) {
        	try{
        		telephonyInfo.imsiSIM1Net = getDeviceIdBySlot(context, "getNetworkOperatorName", 0);
        		telephonyInfo.imsiSIM2Net = getDeviceIdBySlot(context, "getNetworkOperatorName", 1);
        	} catch (GeminiMethodNotFoundException e2) { e2.printStackTrace(); }
        }
        
        // -99 marks "no reading"; if both attempts fail it reaches GetNetworkType as "TYPE-99" and
        // GetDataType as "Unknown".
        int networkType1 = -99;
        int networkType2 = -99;
        
        try {
        	networkType1 = getSIMStateBySlotInt(context, "getNetworkTypeGemini", 0);
            networkType2 = getSIMStateBySlotInt(context, "getNetworkTypeGemini", 1);
        } catch (GeminiMethodNotFoundException e) {
        	try{
        		networkType1 = getSIMStateBySlotInt(context, "getNetworkType", 0);
        		networkType2 = getSIMStateBySlotInt(context, "getNetworkType", 1);
        	} catch (GeminiMethodNotFoundException e2) { e2.printStackTrace(); }
        }
        
        // The info text is rebuilt from scratch here, so the data state appended below does not
        // pile up across calls.
        telephonyInfo.imsiSIM1Info = GetNetworkType(networkType1);
    	telephonyInfo.imsiSIM2Info = GetNetworkType(networkType2); 
    	
    	int dataState1 = -99;
    	int dataState2 = -99;
    	
    	try {
        	dataState1 = getSIMStateBySlotInt(context, "getDataStateGemini", 0);
            dataState2 = getSIMStateBySlotInt(context, "getDataStateGemini", 1);
        } catch (GeminiMethodNotFoundException e) {
        	try{
            	dataState1 = getSIMStateBySlotInt(context, "getDataState", 0);
                dataState2 = getSIMStateBySlotInt(context, "getDataState", 1);
        	} catch (GeminiMethodNotFoundException e2) { e2.printStackTrace(); }
        }
        
        telephonyInfo.imsiSIM1Info = telephonyInfo.imsiSIM1Info + " " + GetDataType(dataState1);
    	telephonyInfo.imsiSIM2Info = telephonyInfo.imsiSIM2Info + " " + GetDataType(dataState2); 
    	
        return telephonyInfo;
    }
    
    /**
     * Maps data state codes 0 to 3 to text; any other value, including -99, gives "Unknown".
     */
    private static String GetDataType(int dataState){
    	switch (dataState)
    	{
    		case 0: return "Disconnected";
    		case 1: return "Connecting";
    		case 2: return "Online";
    		case 3: return "Suspended";
    	}
    	return "Unknown";
    }
    
    
    /**
     * Codes 0 to 13 get fixed labels; any other code is shown as "TYPE" plus the number, e.g. 15
     * gives "TYPE15".
     */
    private static String GetNetworkType(int networkType)
    {
    	String typeName;
    	switch (networkType)
    	{
    		case 1: { typeName = "2G:GPRS"; break; }
    		case 2: { typeName = "2G:EDGE"; break; }
    		case 4: { typeName = "2G:CDMA"; break; }
    		case 7: { typeName = "2G:CDMA.R"; break; }
    		case 11: { typeName = "iDen"; break; }
    		case 13: { typeName = "4G:LTE"; break; }
    		case 3: { typeName = "3G:UMTS"; break; }
    		case 5: { typeName = "3G:EVDO"; break; }
    		case 6: { typeName = "3G:EVDO.A"; break; }
    		case 8: { typeName = "3G:HSDPA"; break; }
    		case 9: { typeName = "3G:HSUPA"; break; }
    		case 10: { typeName = "3G:HSPA"; break; }
    		case 12: { typeName = "3G:EVDO.B"; break; }
    		case 0: { typeName = "Unknown"; break; }
    		default: typeName = "TYPE" + networkType;
    	}
    	
    	return typeName;
    }
    
    /**
     * Looks up a public method taking one int on the telephony manager's runtime class and invokes
     * it with slotID. A null result returns null; otherwise the result's toString() is returned.
     * Any exception (missing method, a throwing call, denied access) becomes
     * GeminiMethodNotFoundException so the caller can try another name.
     */
    private static String getDeviceIdBySlot(Context context,
    String predictedMethodName, int slotID) throws GeminiMethodNotFoundException {
       String imsi = null;
       TelephonyManager telephony = (TelephonyManager) context
       .getSystemService(Context.TELEPHONY_SERVICE);
       try{
           Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
           Class<?>[] parameter = new Class[1];
           parameter[0] = int.class;
           Method getSimID = telephonyClass.getMethod(predictedMethodName, parameter);
           Object[] obParameter = new Object[1];
           obParameter[0] = slotID;
           Object ob_phone = getSimID.invoke(telephony, obParameter);
           if(ob_phone != null){              
               imsi = ob_phone.toString();
           }
       }catch (Exception e) {
    	   throw new GeminiMethodNotFoundException(predictedMethodName);
       }
       return imsi;
    }
    
    
    /**
     * Same reflective call, but the result is parsed as an int and compared with SIM_STATE_READY.
     * A null result gives false, and a non-numeric result throws inside the try and is reported as
     * a missing method.
     */
    private static boolean getSIMStateBySlot(Context context, 
    		String predictedMethodName, int slotID) throws GeminiMethodNotFoundException {
    	boolean isReady = false;
        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
       
        try{	            
        	Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimStateGemini = telephonyClass.getMethod(predictedMethodName, parameter);
            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object ob_phone = getSimStateGemini.invoke(telephony, obParameter);
            if(ob_phone != null){
                int simState = Integer.parseInt(ob_phone.toString());
                if(simState == TelephonyManager.SIM_STATE_READY){
                    isReady = true;
                }
            }
        }catch (Exception e) {
        	throw new GeminiMethodNotFoundException(predictedMethodName);
        }
        return isReady;
    }
    
	/**
	 * Returns the parsed int result, or -99 when the call returns null; parse errors also surface
	 * as GeminiMethodNotFoundException.
	 */
	private static int getSIMStateBySlotInt(Context context, 
	  		String predictedMethodName, int slotID) throws GeminiMethodNotFoundException {
		int bs = -99;
        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
       
        try{	            
        	Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimStateGemini = telephonyClass.getMethod(predictedMethodName, parameter);
            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object ob_phone = getSimStateGemini.invoke(telephony, obParameter);
            if(ob_phone != null){
                int simState = Integer.parseInt(ob_phone.toString());
                bs = simState;
            }
        }catch (Exception e) {
        	throw new GeminiMethodNotFoundException(predictedMethodName);
        }
        return bs;
    }
 
    /**
     * Checked exception carrying the method name that could not be found or called; used only to
     * signal the fallback between name variants.
     */
    private static class GeminiMethodNotFoundException extends Exception {
 
        private static final long serialVersionUID = -996812356902545308L;
 
        public GeminiMethodNotFoundException(String info) {
            super(info);
        }    
    }
    
    /**
     * Diagnostic helper that logs at error level each public TelephonyManager method whose text
     * contains "SimSerialNumber", with its declaring class. A ClassNotFoundException is ignored
     * and leaves no output.
     */
    public static void printTelephonyManagerMethodNamesForThisDevice(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        Class<?> telephonyClass;
        try {
            telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method[] methods = telephonyClass.getMethods();
            for (int idx = 0; idx < methods.length; idx++) {
            	String txt = methods[idx] + " declared by " + 
            			methods[idx].getDeclaringClass();
            	
            	if (txt.contains("SimSerialNumber"))
            	{
            		Log.e("easybook", "FOUND " + txt);
            		
            	}
            }
        } catch (ClassNotFoundException e) { }
    }

}
