/*
 * Keeps the app-wide state that the screens share: the area table with its car and job counts, a
 * queue of header prompts, the current job and its tariff, device and company details, and the
 * colours and icons of the screen header. Server packets arrive through the setup and decode
 * methods, which fill the area table, messages, car and driver details and forecasts.
 * Comma-separated fields are pulled one at a time from the shared cursor tmpcdl by GetCDL. Screens
 * call UpdateHead on each refresh; it draws status icons from the public fields and pops the next
 * queued prompt. SetupAreaList must run before any method that walks Areas, and SetupAudio must
 * run before PlaySFX.
 */
package datamaster.co.uk.easybook;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class APPEasybook extends Application {
    /**
     * AreaSort maps a display position to a raw area index in name order, and AreaCustSort holds
     * the order sent by the server; both are sized MaxAreas+1 and used from index 1.
     */
    private int AreaSort[],AreaCustSort[];
    /**
     * Sound ids returned by the audio loader; slot 0 is unused and SetupAudio fills slots 1 to 11.
     */
    private int sfx[];
    /**
     * The single job object reused for every job; GetJob, SetJob and ReLoadLastJob all hand out or
     * refill this same instance.
     */
    private ClsJob CurJob=new ClsJob();
    private ClsArea Areas[];
    private ClsAudio audio;
    /**
     * Start time of the lap timer; LAPReset restarts it and LAPGet measures from it.
     */
    private Calendar LAPCal=Calendar.getInstance();
    private String MsgList[];
    /**
     * Slot 0 holds the prompt on show, slots 1 to 8 form the waiting queue, and slot 9 is emptied
     * as the queue shifts down.
     */
    private String[] PromptList;
    /**
     * Added to the base hold of 3 each time a prompt is taken; PopUpMessage raises it to 6 and
     * nothing in this class lowers it again.
     */
    private int PromptLockExt;
    private boolean UseCustomSort,NewPrompt;
    /**
     * Held in memory only; it grows by concatenation until DeleteJobHistory empties it.
     */
    private String JobHist="";

    /**
     * Shared parse cursor: a caller loads a comma-separated string, then each GetCDL call removes
     * and returns the first field, so only one such parse can be in progress at a time.
     */
    String tmpcdl;
    public int CurrentArea,MaxAreas,DestArea,MaxMessage,PromptLock;
    public int CurSPos,ConnectStatus,SignalStrength,BatStatus,ChgType,GPSStatusIcon,JBStatus;
    public String CurStatus,CurWaitMode,DefWaitMode;
    public String CompName,CompSub,CompTown,CompID,CompKEY,CompIP;
    public int CompPort;
    public String RePlotReason,BuildInfo;
    public String DvrCard,DvrPin; public float DvrCardRate;
    public boolean EnableDriverDial,DvrCardAval,
               OKCar,OKMessage,OKArea,OKDvr,OKSignal,MultiDvr,GPSEnabled,SignalLostWarn;

    public  boolean CCFail,ShowToast,S4DataRx,S5DataRx,upcoming15,ResetTime;
    public  boolean upcoming30,upcoming45,upcoming60,EnUpcoming30,EnUpcoming45,EnUpcoming60;
    public  boolean IsClear,StreetWork,IsMeterOn,StreetWorkViaKey;
    public  String ShowToastMsg;

    public String CurJobBidList;
    public String SysStatus;
    public int ScrStyle,ScrTopYellow, ScrTopBlue, ScrTopRed, ScrTopGreen, ScrHLSelect,ScrHLCurArea;

    public String DeviceIMEI,DeviceInfo,VersionMessage,VersionArea,VersionTariff;
    public String DvrDetail,CarDetail;
    public int DvrNum,CarNum;
    public String DeviceIdent;
    /**
     * Forecast values from FutureS5 in slots 1 to 8, each stored one less than the value sent.
     */
    public int[] Forcast;
    public  String CCStatus;
    public  int CCStatCode,LAPMin,LAPSec,LAPHour,LAPTrueMin;
    public String Imsg,SwArea,SwTime;
    public boolean RecommendRetest;
    public int JobAcpt,JobsChanged,JBTicketReq,HoldOff;
    public ClsSettings Settings=new ClsSettings();
    public ClsSimInfo Sim1,Sim2;
    public ClsTTS Speech;
    public String MsgBody; public int MsgType,MsgHoldTime;

    public static final String PREFS_NAME = "EZBPrefs";
    public static final String MyWakeLock="Easybook:MyWakeLock";

    public boolean AutoPlotting;
    public int ImsgType,NavUsed,OOCTime;
    public boolean TickEnable;
    public boolean IsOutOfCar;
    public boolean ManualWaitTime;

    public boolean MeterUseWait,MeterManualWait; public float MeterCHSpeed; public int MeterWaitTime;
    public int MeterModeStd,MeterModeAcc,MeterModeSwk; public int KeyType; public int FenceSoonClear,FenceClearing,FenceAutoPOB,FenceAutoPOBArm,FenceRingBack,FenceResExtra,FenceMinPOB;
    public String MapLat,MapLon;
    public int PowerWarning;
    public  String PowerWarningMsg;

    /**
     * Only the two highlight colours are set here, so the ScrTop colours stay 0 until SetUpStyle
     * runs. The prompt loop starts at 1, so PromptList[0] stays null until the first shift in
     * GetPrompt.
     */
    public APPEasybook(){
        Log.e("Easybook", "******* APP CONSTUCTOR ********");
        SysStatus="Starting";
        PromptLockExt=0;
        ScrStyle=R.style.Theme_Night;
        ScrHLSelect=0xFF8080FF;
        ScrHLCurArea=0xFF408040;
        ShowToast=false;
        SignalLostWarn=false;
        ConnectStatus=0; SignalStrength=0; BatStatus=4; GPSStatusIcon=1; JBStatus=0;
        VersionMessage="0"; VersionArea="0";
        CompName="DATAMASTER LTD."; CompTown="Device Not Registered"; CompID=""; CompKEY="";
        DeviceIdent="";
        MeterModeStd=0; MeterModeAcc=0; MeterModeSwk=0;
        DvrDetail="Not Set"; CarDetail="Not Set";
        CarNum=0; DvrNum=0;
        CurJobBidList="";
        NewPrompt=false;
        PromptList=new String[10];
        for(int i=1;i<10;i++){PromptList[i]=""; }
        Forcast=new int[10];
    }

    /**
     * Colours are ARGB ints with full alpha. The night branch returns early so the day values
     * below cannot overwrite it; night uses lighter yellow and blue tops and a darker current-area
     * highlight than day.
     */
    public void SetUpStyle(){
        if(ScrStyle==R.style.Theme_Night){
            ScrHLSelect=0xFF8080FF;
            ScrHLCurArea=0xFF204020;
            ScrTopYellow=0xFFF0F080;
            ScrTopBlue=0xFFC0C0FF;
            ScrTopRed=0xFFFF0000;
            ScrTopGreen=0xFF009000;
            return;
        }
        ScrHLSelect=0xFF8080FF;
        ScrHLCurArea=0xFFC0C0C0;
        ScrTopYellow=0xFF7F7F00;
        ScrTopBlue=0xFF000090;
        ScrTopRed=0xFF900000;
        ScrTopGreen=0xFF009000;
    }

    /**
     * The new style is saved under "Scr_Style" in the private prefs file; commit writes
     * synchronously. If the save throws, only a log line results and the in-memory style has still
     * changed.
     */
    public void ToggleScreenStyle(){
        if(ScrStyle==R.style.Theme_Night){
            ScrStyle=R.style.Theme_Day;
        }else{
            ScrStyle=R.style.Theme_Night;
        }
        SetUpStyle();
        try{
            SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor StyleEd = prefs.edit();
            StyleEd.putInt("Scr_Style", ScrStyle);
            StyleEd.commit();
            Log.e("Easybook", "ScrSty Save OK");
        }catch(Exception e){
            Log.e("Easybook", "Failed ScrSty Save");
        }
    }

    /**
     * Wraps the activity in the popup theme that matches the current screen style, so the menu
     * follows night or day. The anchor is looked up in the given activity, and an id not found
     * there gives a null anchor.
     */
    public PopupMenu CreatePopUpMenu(Activity TheActivity, int ViewId){
        View Anchor = TheActivity.findViewById(ViewId);
        ContextThemeWrapper wrapper;
        if(ScrStyle==R.style.Theme_Night){
            wrapper = new ContextThemeWrapper(TheActivity, R.style.PopupMenuNight);
        }else{
            wrapper = new ContextThemeWrapper(TheActivity, R.style.PopupMenuDay);
        }
        return new PopupMenu(wrapper, Anchor);
    }

    /**
     * The status goes into JBStatus and into prefs under "CurStat", so it outlives the process.
     */
    public void SetJobStatus(int JStat) {
        JBStatus=JStat;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor JobStatusEd = prefs.edit();
        JobStatusEd.putInt("CurStat", JStat);
        JobStatusEd.commit();
    }



    /**
     * Resets the four upcoming flags and the forecasts of the real areas 1 to MaxAreas-1; Areas
     * must already be built by SetupAreaList.
     */
    public void ClearFutures(){
        upcoming15=false; upcoming30=false; upcoming45=false; upcoming60=false;
        for(int a=1;a<MaxAreas;a++){ Areas[a].ClearForcast(); }
    }

    public void FullBidList(String BidList) {
        Log.e("Easybook", "BIDDATA **** " + BidList);
        CurJobBidList=BidList;
    }

    /**
     * Reads groups of five fields, area then four forecast counts, each sent one higher. Example
     * "2,1,3,1,1,0": area 2 gets forecasts 0,2,0,0, which sets only upcoming30, then area 0 ends
     * the loop. Running out of fields also ends it, because GetCDL then returns "" and VAL gives
     * 0.
     */
    public void FutureS4(String InCDL){
        int AreaNo;
        tmpcdl=InCDL;
        ClearFutures();
        do {
                AreaNo = VAL(GetCDL());
            // The index must fit the array; the UNKNOWN slot at MaxAreas passes this test.
            if (AreaNo > 0 && AreaNo < Areas.length) {
                Areas[AreaNo].Forcast[1] = VAL(GetCDL()) - 1;
                Areas[AreaNo].Forcast[2] = VAL(GetCDL()) - 1;
                Areas[AreaNo].Forcast[3] = VAL(GetCDL()) - 1;
                Areas[AreaNo].Forcast[4] = VAL(GetCDL()) - 1;

                // Any area with a positive count sets the flag, and the flags are only cleared in
                // ClearFutures, so each one means at least one area has work in that band.
                if (Areas[AreaNo].Forcast[1] > 0) {
                    upcoming15 = true;
                }
                if (Areas[AreaNo].Forcast[2] > 0) {
                    upcoming30 = true;
                }
                if (Areas[AreaNo].Forcast[3] > 0) {
                    upcoming45 = true;
                }
                if (Areas[AreaNo].Forcast[4] > 0) {
                    upcoming60 = true;
                }
            } else if (AreaNo != 0) {
                // An area this unit does not hold: its four values are passed over.
                GetCDL(); GetCDL(); GetCDL(); GetCDL();
            }
        } while(AreaNo!=0);


        // Set once the whole list is parsed, for code that polls whether forecast data has
        // arrived.
        S4DataRx=true;
    }

    /**
     * Reads eight fields into Forcast[1] to Forcast[8], each reduced by one; a missing field
     * parses as 0 and so becomes -1.
     */
    public void FutureS5(String InCDL){
        tmpcdl=InCDL;
        for(int i=1;i<9;i++){
            String TmpStr=GetCDL(); Forcast[i]=VAL(TmpStr)-1;
        }
        S5DataRx=true;
    }

    /**
     * Loads the cursor so a caller can walk its own string with GetCDL.
     */
    public void SetCDL(String SetManual){ tmpcdl=SetManual; }

    /**
     * Example: with "12,4,7" it returns "12" and leaves "4,7". The last field is returned whole
     * and the cursor emptied; an empty cursor keeps returning "". A null cursor throws inside, and
     * the catch resets it to "" and returns "".
     */
    public String GetCDL(){
        try {
        int i1=tmpcdl.indexOf(",");
        if(i1==-1){ String tmps=tmpcdl; tmpcdl=""; return tmps; }
        String ret=tmpcdl.substring(0, i1);
        tmpcdl=tmpcdl.substring(i1+1);
        return ret;
        }catch (Exception e){
            tmpcdl="";
            return "";
        }
    }

    /**
     * Clears the spec of every real area, then passes each '#'-terminated pack to AddS9Pack. Text
     * after the last '#' is dropped. Example "3,X#5,Y#" gives area 3 spec "X" and area 5 spec "Y".
     */
    public void StackSpec(String DataPack){
        String NewPack,queue=DataPack;

        //reset spec list
        for(int a=1;a<MaxAreas;a++){
            Areas[a].SpecTyp="";
        }

        while(true) {
            int q=queue.indexOf("#");
            if(q>-1){
                NewPack= queue.substring(0, q); queue= queue.substring(q+1);
                AddS9Pack(NewPack);
            }else{
                break;
            }
        }
    }

    /**
     * Splits at the first comma; everything after it, commas included, becomes the spec. A pack
     * with no comma, or an index outside Areas, is ignored. A non-numeric area becomes 0 through
     * VAL and writes the UNKNOWN slot at index 0.
     */
    private void AddS9Pack(String DataPack){
        String NewPack=DataPack;
        int q1=NewPack.indexOf(",");
        if(q1<0){return;}
        int RawArea=VAL(NewPack.substring(0, q1));
        if(RawArea<0 || Areas==null || RawArea>=Areas.length){return;}
        String TheSpec=NewPack.substring(q1+1);

        Areas[RawArea].SpecTyp=TheSpec;


}

    /**
     * Takes any nonzero area up to MaxAreas when manual plotting is off and returns true only when
     * CurrentArea actually changes. A rejected area, or manual plotting, clears AutoPlotting and
     * returns false.
     */
    public boolean Autoplot(int NewArea){
        if(NewArea!=0 && NewArea<=MaxAreas && !Settings.ManualPlotting){
            AutoPlotting=true;
            if(CurrentArea==NewArea){return false;}
            CurrentArea=NewArea;
            return true;
        }
        AutoPlotting=false;
        return false;
    }

    /**
     * Unlike ClearStackData, this also empties queued prompts 1 to 9 and zeroes PrevJobs, so the
     * next counts all compare against zero.
     */
    public void ClearStack(){
      for(int qq=1;qq<10;qq++){ PromptList[qq]=""; }
      for(int i=1;i<MaxAreas;i++){ Areas[i].Cars=0; Areas[i].PrevJobs=0; Areas[i].Jobs=0; }
    }

    /**
     * Jobs moves into PrevJobs so DecodeStackpart can detect rises. JobsChanged restarts at 1, and
     * each area whose job count differs then adds one.
     */
    public void ClearStackData(){
        JobsChanged=1;
        for(int i=1;i<MaxAreas;i++){
            Areas[i].Cars=0;
            Areas[i].PrevJobs=Areas[i].Jobs;
            Areas[i].Jobs=0;
        }
    }

    /**
     * Body must hold the part count, since parseInt throws otherwise. A count of 0 still clears
     * all counts and returns false. One field is read and dropped before the parts, and a part "N"
     * ends early. It returns true if any area's job count rose, and it sets NewPrompt so the next
     * prompt plays sound 3.
     */
    public boolean StackData(ClsPacket InPack){
        ClearStackData();
        int Count=Integer.parseInt(InPack.Body);
        if(Count==0){return false;}
        InPack.NextData();
        boolean NewJobs=false;
        for(int i=0;i<Count;i++){
            String Part=InPack.NextData();
            if(Part.compareTo("N")==0){break;}
            if(DecodeStackpart(Part)){NewJobs=true;}
        }
        if(NewJobs){NewPrompt=true;}
        return NewJobs;
    }

    // Part format: area,cars,jobs (counts are sent one higher)
    private boolean DecodeStackpart(String Part){
        // Example "4,3,6": area 4 gets 2 cars and 5 jobs; if PrevJobs was 2, it queues "5 Cars
        // Needed <name>" and returns true. On a parse failure JobCount is forced to 0, while
        // RawArea and CarCount keep what was parsed before the failure (RawArea stays 0 if the
        // first field failed).
        String SpecStr="";
        int RawArea=0,CarCount=0,JobCount=0;
        boolean ReadOK=false;
        try {
            int q=Part.indexOf(",");
            String Field=Part.substring(0, q);
            Part=Part.substring(q+1);
            RawArea=Integer.parseInt(Field);
            q=Part.indexOf(",");
            Field=Part.substring(0, q);
            Part=Part.substring(q+1);
            CarCount=Integer.parseInt(Field)-1;
            JobCount=Integer.parseInt(Part)-1;
            ReadOK=true;
        }catch(Exception e){}
        if(!ReadOK){
            Log.e("Easybook", "ME:ERR ReadingING " + Part);
            JobCount=0;
        }
        // An area index outside the array throws here; it is caught and logged, and the method
        // returns false.
        try {
            Areas[RawArea].Cars=CarCount;
            Areas[RawArea].Jobs=JobCount;
            if(Areas[RawArea].Jobs!=Areas[RawArea].PrevJobs){JobsChanged++;}
            if(Areas[RawArea].PrevJobs<JobCount){
                // The " *" suffix is what makes GetPrompt pick sound 2 and UpdateHead colour the
                // text yellow.
                if(!Areas[RawArea].SpecTyp.contentEquals("")){SpecStr=" *" + Areas[RawArea].SpecTyp;}
                if(JobCount==1){
                    AddPrompt("1 Car Needed " + Areas[RawArea].AreaName + SpecStr);
                }else{
                    AddPrompt(JobCount + " Cars Needed " + Areas[RawArea].AreaName + SpecStr);
                }
                return true;
            }
        }catch(Exception e){
            Log.e("Easybook", "ME:ERR SETTING " + Part);
        }
        return false;
    }

    /**
     * Uses the first empty slot from 1 to 8; when all eight are taken, the message is silently
     * dropped. Slot 9 is never filled here.
     */
    private void AddPrompt(String NewMsg){
        for(int q=1;q<9;q++){
          if(PromptList[q].contentEquals("")){
              PromptList[q]=NewMsg;
              return;
          }
        }
        return;
    }

    /**
     * Runs on every UpdateHead refresh. While PromptLock is above zero, slot 0 is returned
     * unchanged; this can be null before any prompt has shown. This method sets the lock but never
     * lowers it. Otherwise an empty queue gives null, and a waiting prompt shifts slots 1 to 9
     * down into 0 to 8, sets the hold and plays a cue.
     */
    private String GetPrompt(){
        int Pointer=0;
        if(PromptLock>0){return PromptList[Pointer];}
        if(PromptList[1].contentEquals("")){return null;}
        PromptList[9]="";//clear last
        for(int q=0;q<9;q++){
            PromptList[q]=PromptList[q+1];
        }
        PromptLock=3+(PromptLockExt);
        //play sound
        Pointer=1;
        // Sound 3 when StackData has just raised jobs (NewPrompt is cleared here), sound 2 for a
        // prompt carrying "*", otherwise sound 1. With TTS on, the text is spoken, and the sound
        // plays only if speaking throws.
        if(NewPrompt){NewPrompt=false; Pointer=3; }
        else if(PromptList[0].contains("*")){Pointer=2;}

        if(Settings.TtsNotifiy){
            try{
                Speech.Say(PromptList[0]);
            }catch(Exception e){
                PlaySFX(Pointer);
            }

        }else{
            PlaySFX(Pointer); //new prompt sound
        }
        Log.e("Easybook","Get Promopt " + PromptList[0]);
       return PromptList[0];
    }


    /**
     * Dismisses the keyguard through the older KeyguardLock API, then acquires and at once
     * releases a wake lock with ACQUIRE_CAUSES_WAKEUP to switch the screen on. ON_AFTER_RELEASE
     * keeps the screen lit a little after release. Each step ignores its own failure.
     */
    public void WakeUp(){
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyKeyguardLock");
            kl.disableKeyguard();
        }catch(Exception e){}
        try {
            PowerManager pwm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pwm.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, MyWakeLock);
            wl.acquire();
            wl.release();
        }catch(Exception e2){}

    }

    /**
     * Each call clears IsJobDecoded on the shared job before returning it.
     */
    public ClsJob GetJob(){
        CurJob.IsJobDecoded =false;
        return(CurJob);
    }

    /**
     * Any failure while speaking is ignored, including Speech not being set.
     */
    public void TextToSpeech(String WhatToSay){
        try{
            Speech.Say(WhatToSay); }catch(Exception e){}
    }

    public void ClearCurJob(){
        CurJob.ClearJob();
    }

    public void LAPReset(){ LAPCal=Calendar.getInstance(); }

    /**
     * Splits the elapsed time into hours, minutes and seconds without zero padding. Example: 3725
     * s gives 62 minutes, so 1 hour, 2 minutes, 5 seconds, "1:2:5", with LAPTrueMin 62; 65 s gives
     * "0:1:5". If reading the clock fails, elapsed time counts as 0.
     */
    public String LAPGet(){
        long ElapsedSecs=0;
        int ElapsedMins,ElapsedHrs,ElapsedSs;
        try {
            Calendar LAPNow = Calendar.getInstance();
            long secondsLAP=LAPCal.getTimeInMillis();
            long secondsNow=LAPNow.getTimeInMillis();
            ElapsedSecs = (secondsNow - secondsLAP) / 1000;
        }catch (Exception e){}

        if(ElapsedSecs>59){ElapsedMins=(int)(ElapsedSecs/60);}else{ElapsedMins=0;}
        if(ElapsedMins>=60){
            ElapsedHrs=ElapsedMins/60;
            ElapsedSs=(int)(ElapsedSecs-(ElapsedMins*60));
            ElapsedMins=ElapsedMins-(ElapsedHrs*60);
        }else{
            ElapsedSs=(int)(ElapsedSecs-(ElapsedMins*60));
            ElapsedHrs=0;
        }
        LAPSec=ElapsedSs;
        LAPHour=ElapsedHrs;
        LAPMin=ElapsedMins;
        LAPTrueMin=(ElapsedHrs*60) + ElapsedMins;
        return  ElapsedHrs + ":" + ElapsedMins +  ":" + ElapsedSs;
    }


    /**
     * Only "Clear" keeps CurSPos. Any other status resets it to 0, which makes UpdateHead show
     * CurStatus instead of "CLEAR n".
     */
    public void SetStatus(String What){
        CurStatus=What;
        if(What=="Clear"){
            IsClear=true;
        }else{
            IsClear=false;
            CurSPos=0; //reset car position unles clear
        }
    }

    /**
     * The reason is kept for the replot screen. FLAG_ACTIVITY_NEW_TASK is needed because the
     * activity is started from the application context rather than an activity.
     */
    public void RePlot(String Reason){
        RePlotReason=Reason;
        CurSPos=0; //reset car position from sent to reprint
        Intent myIntent = new Intent(getBaseContext(), srnRePlot.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }

    /**
     * Only shows the card number in a short toast.
     */
    public void XSendLCardNo(String CardNo){
        Toast.makeText(this, "CARD " + CardNo, Toast.LENGTH_SHORT).show();
    }

    /**
     * Example: Count 3 fills MsgList[0] to MsgList[2], and MaxMessage ends at 2, the last valid
     * index. A negative count is treated as 0, which leaves MaxMessage at -1. "Vers" is read after
     * the messages.
     */
    public void SetupMessages(ClsPacket InPack){
        int LoopMax;

        LoopMax=VAL(InPack.SeekData("Count"));
        if(LoopMax<0){LoopMax=0;}
        MsgList = new String[LoopMax];
        MaxMessage=LoopMax;
        InPack.SeekData("Messages");

        for(int d = 0; d < MaxMessage; d++) {
            MsgList[d] = InPack.NextData();
        }
        VersionMessage= InPack.SeekData("Vers");
        if(VersionMessage == ""){VersionMessage="0"; }

        MaxMessage--;
        OKMessage=true;
    }


    /**
     * Returns the text before the first ';', so "Running late;5" gives "Running late". An entry
     * with no ';', a null entry or an index out of range throws inside and gives "BAD MESSAGE".
     */
    public String GetMessage(int Pointer){
        String OutP;
        int WhereSc=-1;
        try {
            OutP = MsgList[Pointer];
            WhereSc = OutP.indexOf(";");
            return OutP.substring(0, WhereSc);
        }catch(Exception e){
            return "BAD MESSAGE";
        }
    }

    /**
     * A packet read through XLoadData goes to SetupAreaList; if nothing is returned, the failure
     * is only logged.
     */
    private void XSetupAreaList(){
        ClsPacket AreaPack=XLoadData("area.dmp");
        if(AreaPack!=null){
            Log.i("Easybook", "ME: ### LOADED AREA FILE ###");
            SetupAreaList(AreaPack);
            return;
        }
        Log.e("Easybook", "ME: ### NO AREA FILE ###");
    }


    /**
     * Example Count 5: Areas[0..5] is built, with real areas in 1 to 4, and slots 0 and 5 both
     * named "UNKNOWN". "Areas" seeks the first name and NextData the rest. Count must be numeric,
     * since parseInt throws otherwise. CurrentArea starts on the UNKNOWN slot, and the name sort
     * runs last.
     */
    public void SetupAreaList(ClsPacket InputPack){
        MaxAreas=Integer.parseInt(InputPack.SeekData("Count"));
        Areas = new ClsArea[MaxAreas+1];
        AreaSort=new int[MaxAreas+1];
        AreaCustSort=new int[MaxAreas+1];
        Areas[1]=new ClsArea(InputPack.SeekData("Areas")); AreaSort[1]=1;  AreaCustSort[1]=1;
        for(int i=2;i<MaxAreas;i++){ Areas[i]= new ClsArea(InputPack.NextData()); AreaSort[i]=i;  AreaCustSort[i]=i;}
        CurrentArea=MaxAreas;

        Areas[MaxAreas]= new ClsArea("UNKNOWN");// Add Fake Unknown
        Areas[0]= new ClsArea("UNKNOWN");
        UseCustomSort=false;
        String Isort=InputPack.SeekData("Sort");
        if(!Isort.contentEquals("")){ CustomSortArea(Isort); }

        VersionArea= InputPack.SeekData("Vers");
        if(VersionArea == ""){VersionArea="0"; }

        OKArea=true;
        SortAreas();
    }

    /**
     * Example "4,1,3" sets positions 1, 2 and 3 to areas 4, 1 and 3. With more parts than slots,
     * the index throws and is caught; UseCustomSort stays false, while the entries already written
     * remain.
     */
    private void CustomSortArea(String InputSortStr){
        try {
            String[] parts = InputSortStr.split(",");
            for (int i = 0; i < parts.length; i++) { AreaCustSort[i + 1] = VAL(parts[i]); }
            UseCustomSort = true;
        }catch (Exception e){}
    }

    /**
     * Exchange sort of positions 1 to MaxAreas-1 by AreaName, ascending; the UNKNOWN slot is left
     * out. compareTo is case-sensitive, so capitals sort before lower case. Example names C, A, B
     * at 1 to 3 give AreaSort 2, 3, 1.
     */
    private void SortAreas(){
        int tmp;
        for(int a = 1; a < MaxAreas-1; a++) {
            for (int i = a+1; i < MaxAreas; i++) {
                String Small=Areas[AreaSort[i]].AreaName;
                String Big=Areas[AreaSort[a]].AreaName;
                if((Small.compareTo(Big)) < 0) {
                    tmp=AreaSort[a]; //swap
                    AreaSort[a]=AreaSort[i];
                    AreaSort[i]=tmp;
                }
            }
        }
        return;
    }

    /**
     * Maps a display position to a raw area index. The alphabetic setting wins over a custom
     * order, and with neither the position is the index itself.
     */
    public int SortedArea(int RawArea){
        if(Settings.LocAlphabetic){return (AreaSort[RawArea]);}
        if(UseCustomSort){return  AreaCustSort[RawArea];}
        return RawArea;
    }

    /**
     * An empty name becomes "Area 4" for position 4; an index out of range gives "UnkArea"
     * followed by the number.
     */
    public String GetAreaName(int PosNumber){
        try {
            String NameRet=Areas[PosNumber].AreaName;
            if(NameRet.contentEquals("")){NameRet="Area " + PosNumber;}
            return NameRet;
        }catch(Exception e){
            return "UnkArea" + PosNumber;
        }
    }

    /**
     * For a bad index, a fresh placeholder is returned and not stored, so repeated calls give
     * different objects.
     */
    public ClsArea GetArea(int PosNumber){
        ClsArea OutArea;
        try {
            OutArea = Areas[PosNumber];
            return OutArea;
        }catch(Exception e){
            OutArea= new ClsArea("Area Unk" + PosNumber);
            return OutArea;
        }
    }

    /**
     * The port comes from the "Set" field; a missing or non-numeric value falls back to 10555. The
     * log lines read each field a second time.
     */
    public void SetupCompInfo(ClsPacket LiveData){
        Log.i("Easybook", "ME: ************************************** ##### CHECKING FILE #####");
        CompIP= LiveData.SeekData("IP");
        try{CompPort= Integer.valueOf(LiveData.SeekData("Set"));}catch(Exception e){Log.e("Easybook","ME: Defaulting Port Due to Error");  CompPort=10555;}

        CompName= LiveData.SeekData("comp");
        CompTown= LiveData.SeekData("town");
        CompID= LiveData.SeekData("Cid");
        CompKEY= LiveData.SeekData("key");
        DeviceIdent=LiveData.SeekData("DevIdent");
        Log.d("Easybook", "ME:Relocate " + LiveData.SeekData("DevIdent"));
        Log.d("Easybook", "ME:Relocate " + LiveData.SeekData("IP"));
        Log.d("Easybook", "ME:Relocate " + LiveData.SeekData("Set"));
        Log.d("Easybook", "ME:Relocate " + LiveData.SeekData("comp"));
        Log.d("Easybook", "ME:Relocate " + LiveData.SeekData("Cid"));
        Log.d("Easybook", "ME:Relocate " + LiveData.SeekData("town"));
    }

    /**
     * Touches views, so it must run on the UI thread. In day style, 10 is added to each icon code
     * so that the switches pick the day variants: ConnectStatus 2 becomes case 12. A code with no
     * case leaves the icon unchanged.
     */
    public void UpdateHead(Activity scrHead) {
        int ScrStyleRec = 0;
        if (ScrStyle == R.style.Theme_Day) {
            ScrStyleRec = 10;
        }

        // Both toasts are one-shot: the flag is cleared as the toast is shown.
        if (SignalLostWarn) { SignalLostWarn = false; Toast.makeText(this, "GPRS Signal Lost", Toast.LENGTH_SHORT).show(); }
        if (ShowToast) { Toast.makeText(this, ShowToastMsg, Toast.LENGTH_LONG).show(); ShowToast = false; }

        TextView TStat = (TextView) scrHead.findViewById(R.id.ttopStat);
        // CurSPos 0 shows the status text; otherwise it shows e.g. "CLEAR 3", with "*out" added
        // when out of the car.
        if (CurSPos == 0) {
            TStat.setText(CurStatus);
        } else {
            if (IsOutOfCar) {
                TStat.setText("CLEAR " + CurSPos + "*out");
            } else {
                TStat.setText("CLEAR " + CurSPos);
            }
        }


        TextView TTtime = (TextView) scrHead.findViewById(R.id.ttop3);
        // 24-hour clock in the default locale, rebuilt on every refresh.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date resultDate = new Date();
        TTtime.setText(sdf.format(resultDate));

        ImageView TTcon = (ImageView) scrHead.findViewById(R.id.ttopSigI) ;

        switch (ConnectStatus + ScrStyleRec) {
            case 0:
                TTcon.setImageResource(R.drawable.cons0);
                break;
            case 1:
                TTcon.setImageResource(R.drawable.cons1);
                break;
            case 2:
                TTcon.setImageResource(R.drawable.cons2);
                break;
            case 3:
                TTcon.setImageResource(R.drawable.cons3);
                break;

            case 10:
                TTcon.setImageResource(R.drawable.wcons0);
                break;
            case 11:
                TTcon.setImageResource(R.drawable.wcons1);
                break;
            case 12:
                TTcon.setImageResource(R.drawable.wcons2);
                break;
            case 13:
                TTcon.setImageResource(R.drawable.wcons3);
                break;

        }

        TextView TTstr = (TextView) scrHead.findViewById(R.id.tvStr);
        TTstr.setText(" ");

        ImageView TTSigStr1 = (ImageView) scrHead.findViewById(R.id.ttopSig1);
        ImageView TTSigStr2 = (ImageView) scrHead.findViewById(R.id.ttopSig2);
        ImageView TTSigStr3 = (ImageView) scrHead.findViewById(R.id.ttopSig3);
        // Three bars with rising thresholds. Example SignalStrength 12: bar 1 full (above 5), bar
        // 2 half (above 10), bar 3 empty (not above 20).
        if (SignalStrength > 5) {
            TTSigStr1.setImageResource(R.drawable.sig2);
        } else if (SignalStrength > 0) {
            TTSigStr1.setImageResource(R.drawable.sig1);
        } else {
            TTSigStr1.setImageResource(R.drawable.sig0);
        }

        if (SignalStrength > 15) {
            TTSigStr2.setImageResource(R.drawable.sig2);
        } else if (SignalStrength > 10) {
            TTSigStr2.setImageResource(R.drawable.sig1);
        } else {
            TTSigStr2.setImageResource(R.drawable.sig0);
        }

        if (SignalStrength > 30) {
            TTSigStr3.setImageResource(R.drawable.sig2);
        } else if (SignalStrength > 20) {
            TTSigStr3.setImageResource(R.drawable.sig1);
        } else {
            TTSigStr3.setImageResource(R.drawable.sig0);
        }

        ImageView TTbat = (ImageView)scrHead.findViewById(R.id.ttopSBatt);


        switch (BatStatus + ScrStyleRec) {
            case 0:
                TTbat.setImageResource(R.drawable.ibat20);
                break;
            case 1:
                TTbat.setImageResource(R.drawable.ibat40);
                break;
            case 2:
                TTbat.setImageResource(R.drawable.ibat60);
                break;
            case 3:
                TTbat.setImageResource(R.drawable.ibat80);
                break;
            case 4:
                TTbat.setImageResource(R.drawable.ibat100);
                break;
            case 10:
                TTbat.setImageResource(R.drawable.wibat20);
                break;
            case 11:
                TTbat.setImageResource(R.drawable.wibat40);
                break;
            case 12:
                TTbat.setImageResource(R.drawable.wibat60);
                break;
            case 13:
                TTbat.setImageResource(R.drawable.wibat80);
                break;
            case 14:
                TTbat.setImageResource(R.drawable.wibat100);
                break;
        }

        ImageView TTbatC = (ImageView) scrHead.findViewById(R.id.ttopSBattC) ;

        switch (ChgType + ScrStyleRec) {
            case 0: TTbatC.setImageResource(R.drawable.charge0); break;
            case 1: TTbatC.setImageResource(R.drawable.charge1); break;
            case 2: TTbatC.setImageResource(R.drawable.charge2); break;
            case 3: TTbatC.setImageResource(R.drawable.charge3); break;
            case 4: TTbatC.setImageResource(R.drawable.charge4); break;

            case 10: TTbatC.setImageResource(R.drawable.wcharge0); break;
            case 11: TTbatC.setImageResource(R.drawable.wcharge1); break;
            case 12: TTbatC.setImageResource(R.drawable.wcharge2); break;
            case 13: TTbatC.setImageResource(R.drawable.wcharge3); break;
            case 14: TTbatC.setImageResource(R.drawable.wcharge4); break;

        }

        ImageView TTGpsS = (ImageView) scrHead.findViewById(R.id.ttopSigGps) ;

        switch (GPSStatusIcon + ScrStyleRec) {
            case 0: TTGpsS.setImageResource(R.drawable.igps0); break;
            case 1: TTGpsS.setImageResource(R.drawable.igps1); break;
            case 2: TTGpsS.setImageResource(R.drawable.igps2); break;
            case 3: TTGpsS.setImageResource(R.drawable.igps3); break;
            case 4: TTGpsS.setImageResource(R.drawable.igps3n); break;
            case 5: TTGpsS.setImageResource(R.drawable.igps3g); break;

            case 10: TTGpsS.setImageResource(R.drawable.wigps0); break;
            case 11: TTGpsS.setImageResource(R.drawable.wigps1); break;
            case 12: TTGpsS.setImageResource(R.drawable.wigps2); break;
            case 13: TTGpsS.setImageResource(R.drawable.wigps3); break;
            case 14: TTGpsS.setImageResource(R.drawable.wigps3n); break;
            case 15: TTGpsS.setImageResource(R.drawable.wigps3g); break;

        }

        // use alerts here
        TextView TpromptTxt = (TextView) scrHead.findViewById(R.id.TxtHeader);
        // Calling this has side effects each refresh: it can shift the queue, set the hold and
        // play a sound.
        String PromptMsg = GetPrompt();
        if (PromptMsg == null) {
            TpromptTxt.setVisibility(View.GONE);
            TpromptTxt.setText("");
        } else {
            TpromptTxt.setVisibility(View.VISIBLE);
            TpromptTxt.setText(PromptMsg);
            if (PromptMsg.contains("*")) {
                TpromptTxt.setTextColor(ScrTopYellow);
            } else {
                TpromptTxt.setTextColor(ScrTopBlue);
            }
        }

        // Only one warning line is shown, in priority order: GPS off, flight mode, Wi-Fi on, no
        // data, power warning, then the info message.
        TextView TextNOGPS = (TextView) scrHead.findViewById(R.id.TxtNOGPS);
        if (!GPSEnabled) {
            TextNOGPS.setVisibility(View.VISIBLE);
            TextNOGPS.setTextColor(ScrTopRed);
            if (Settings.LogOffIfNoGPS) {
                TextNOGPS.setText("Enable GPS To Log On");
            } else {
                TextNOGPS.setText("GPS IS DISABLED");
            }
        } else {
            TextNOGPS.setVisibility(View.GONE);
            if(isAirplaneModeOn(scrHead)){
                TextNOGPS.setVisibility(View.VISIBLE);
                TextNOGPS.setTextColor(ScrTopRed);
                TextNOGPS.setText("Device In Flight Mode");
            }else if(IsWifiOn(scrHead)){
                TextNOGPS.setVisibility(View.VISIBLE);
                TextNOGPS.setTextColor(ScrTopYellow);
                TextNOGPS.setText("Warning WIFI Turned On");
            }else if (!isNetworkAvailable()){
                TextNOGPS.setVisibility(View.VISIBLE);
                TextNOGPS.setTextColor(ScrTopRed);
                TextNOGPS.setText("No Data Available On " + NetworkType());

            }else if (PowerWarning>0) {
                TextNOGPS.setText(PowerWarningMsg);
                TextNOGPS.setVisibility(View.VISIBLE); // turn text number 1
                if(PowerWarning==1){ TextNOGPS.setTextColor(Color.CYAN); }
                if(PowerWarning==2){ TextNOGPS.setTextColor(Color.GREEN); }
                if(PowerWarning==3){ TextNOGPS.setTextColor(Color.YELLOW); }
                if(PowerWarning==4){ TextNOGPS.setTextColor(Color.RED); }
            }else {
                ShowIMessage(TextNOGPS);
            }
        }

    }

    /**
     * Types 11 to 18 show the text, but only 11 to 14 set a colour. Other types leave the view as
     * the caller left it, which is hidden.
     */
    private void ShowIMessage(TextView TheTextView){
        if(ImsgType>10 && ImsgType<19){
            TheTextView.setText(Imsg);
            TheTextView.setVisibility(View.VISIBLE); // turn text number 1
            if(ImsgType==11){ TheTextView.setTextColor(Color.CYAN); }
            if(ImsgType==12){ TheTextView.setTextColor(Color.GREEN); }
            if(ImsgType==13){ TheTextView.setTextColor(Color.YELLOW); }
            if(ImsgType==14){ TheTextView.setTextColor(Color.RED); }
        }
    }

    /**
     * Returns "Device" when there is no active network, so the header reads "No Data Available On
     * Device".
     */
    private String NetworkType(){
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        if(activeNetwork == null){ return "Device"; }
        return  activeNetwork.getTypeName();
    }

    /**
     * True only when an active network exists and reports itself available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    /**
     * Reads the global airplane-mode setting, treating a missing value as off.
     */
    private boolean isAirplaneModeOn(Context context) {
        return android.provider.Settings.Global.getInt(context.getContentResolver(),
                android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Static so it needs only a context; it reports whether the Wi-Fi radio is enabled, not
     * whether it is connected.
     */
    public static boolean IsWifiOn(Context context){
        WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return manager.isWifiEnabled();
    }



    /**
     * A driver number of 0, or a missing or non-numeric one (VAL gives 0), marks the car as
     * multi-driver. Screens are told through a "Settings" broadcast, and the car number is
     * returned as text.
     */
    public String SetupCar(ClsPacket NewCar) {
        CarNum = VAL(NewCar.SeekData("CarNo"));
        CarDetail = NewCar.SeekData("Make");
        OKCar = true;
        if (VAL(NewCar.SeekData("DvrNo")) == 0) {
            MultiDvr = true;
        } else {
            MultiDvr = false;
        }
        Dataupdate("Settings");

        return "" + CarNum;
    }

    /**
     * The card counts as available only when "CCAcc" is non-empty, and driver dial is enabled only
     * for exactly "Y". The rate falls back to 0 through VALF.
     */
    public String SetupDvr(ClsPacket NewDvr) {

        DvrNum = VAL(NewDvr.SeekData("DvrNo"));
        DvrDetail = NewDvr.SeekData("Name");
        DvrPin=NewDvr.SeekData("Pin");
        DvrCard=NewDvr.SeekData("CCAcc");
        DvrCardRate=VALF(NewDvr.SeekData("CCAccR"));
        DvrCardAval=false; if(!DvrCard.contentEquals("")){DvrCardAval=true;}
        EnableDriverDial=false; if(NewDvr.SeekData("DDial").contentEquals("Y")){EnableDriverDial=true;}
        Dataupdate("Settings");

        OKDvr = true;
        return "" + DvrNum;
    }

    public void XSetupSettings(ClsPacket Pack){
        int VFile=VAL(Pack.SeekData("Vers"));
        if(VFile > Settings.VersSettings){

        }

    }

    /**
     * Queues the text like any prompt, but clears NewPrompt so it does not use the new-job sound.
     * It raises the hold of every later prompt from 3 to 9.
     */
    public void PopUpMessage(String MessageText){
        AddPrompt(MessageText);
        NewPrompt=false;
        PromptLockExt=6;
    }

    /**
     * Writes the packet's output string as platform-default bytes to a private file, replacing old
     * content. Errors are printed and swallowed, so the caller gets no failure signal.
     */
    public void XSaveData(String FileName,ClsPacket OutData) {
        FileOutputStream TempStream;
        byte[] SaveData;
        try {
            TempStream = openFileOutput(FileName, Context.MODE_PRIVATE);
            SaveData = OutData.OutputString().getBytes();
            try {
                TempStream.write(SaveData);
                TempStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public ClsPacket XLoadData(String FileName) {
        FileInputStream TempStream;
        try {
            Log.d("Easybook", "ME:Try");
            TempStream = openFileInput(FileName);
            try {
                Log.i("Easybook", "ME:OK");

                TempStream.close();
                return(new ClsPacket(""));
            } catch (IOException e) {
                return null;
            }
        } catch (FileNotFoundException e) {
            return null;
        }
    }


    /**
     * Releases all loaded sounds; after this, PlaySFX needs SetupAudio again.
     */
    public void CloseAudio(){
        audio.unloadAll();
    }

    /**
     * Loads eleven sounds into slots 1 to 11 of a 12-slot array; GetPrompt uses slots 1 to 3 for
     * prompt cues.
     */
    public void SetupAudio(Context TheContext){
        sfx= new int[12];
        audio = new ClsAudio(TheContext);
        sfx[ 1] = audio.load(R.raw.beep);
        sfx[ 2] = audio.load(R.raw.beep2);
        sfx[ 3] = audio.load(R.raw.blip);
        sfx[ 4] = audio.load(R.raw.chime);
        sfx[ 5] = audio.load(R.raw.click);
        sfx[ 6] = audio.load(R.raw.clickfast);
        sfx[ 7] = audio.load(R.raw.ditdit);
        sfx[ 8] = audio.load(R.raw.klaxon);
        sfx[ 9] = audio.load(R.raw.pop);
        sfx[10] = audio.load(R.raw.tel);
        sfx[11] = audio.load(R.raw.triangle);
    }

    /**
     * SFXID must be 1 to 11, and SetupAudio must have run first.
     */
    public void PlaySFX(int SFXID){
        audio.play(sfx[SFXID]);
    }


    /**
     * Java evaluates arguments left to right, so the first field becomes the latitude and the
     * second the longitude.
     */
    public void NavigateTo(String InCDL) {
        tmpcdl = InCDL;
        NavigateTo(GetCDL(), GetCDL());
    }

    /**
     * The coordinates are stored in MapLat and MapLon for the launchers, and LocNavGeo picks the
     * generic geo URI over the navigation URI.
     */
    public void NavigateTo(String Lat,String Lon){
        MapLat=Lat;
        MapLon=Lon;
        if(Settings.LocNavGeo){
            StartNavigator3();
        }else {
            StartNavigator();
        }
    }

    /**
     * Uses a geo URI with navigate=yes, which any map app may handle; without a handler, a toast
     * is shown. NavUsed counts launch attempts.
     */
    public void StartNavigator3(){
        Log.e("Easybook:", "StartNavigator");

        NavUsed++;
        Uri gmmIntentUri = Uri.parse("geo:" + MapLat + "," + MapLon + "?navigate=yes");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            startActivity(mapIntent);
        }catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Navigator Not Found", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds a navigation URI with q= and pins the intent to the maps app package.
     */
    public void StartNavigator2(){
        NavUsed++;
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + MapLat + "," + MapLon);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }
    /**
     * Uses the navigation URI with ll=. A missing handler gets one toast, any other failure a
     * different one.
     */
    public void StartNavigator (){
        try{
            NavUsed++;
            String myuri="google.navigation:ll=" + MapLat + "," + MapLon;
            Log.i("Easybook","NAV:" + myuri);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myuri));
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
        }catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Google Navigator Not Found", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        catch(Exception e){Toast.makeText(this, "Google Nav Really Not Found", Toast.LENGTH_SHORT).show();e.printStackTrace();}
    }



    /**
     * Does a single read of up to 6000 bytes, so any bytes past that are not loaded. An empty file
     * reads -1, the substring throws, and null is returned. A missing file is logged and also
     * gives null.
     */
    public ClsPacket PacketLoad(String InFile){
        FileInputStream inputStream;
        int bytesRead=0;
        byte[] LoadData = new byte[6000];
        ClsPacket PackRet=null;
        try {
            inputStream = openFileInput(InFile);
            try {
                bytesRead = inputStream.read(LoadData);
                String TempStr = new String(LoadData);
                TempStr = TempStr.substring(0, bytesRead);
                PackRet = new ClsPacket(TempStr);
            } catch (Exception e) {
            }
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }catch(Exception e){Log.w("Easybook", "ME:PacketLoad File ERR " + e.getMessage());}
        return PackRet;
    }


    /**
     * DecodeJob's result becomes the wait mode. A job in tariff mode 1 tries a local tariff file,
     * and the return value is the job's ticket flag.
     */
    public boolean SetJob(ClsPacket NewJob) {
            CurWaitMode = CurJob.DecodeJob(NewJob);
            if(CurJob.TariffMode==1){LoadJobTariff(); }
            return CurJob.isTicket;
    }

    /**
     * Rebuilds the job from "CurJob.dmp". Unlike SetJob, it returns whether the file loaded, not
     * the ticket flag.
     */
    public boolean ReLoadLastJob(){
        Log.e("Easybook", "RESUMEING LAST JOB");
        ClsPacket JobResume = PacketLoad("CurJob.dmp");
        if(JobResume== null){
            return false;

        }else{
            CurWaitMode = CurJob.DecodeJob(JobResume);

            if(CurJob.TariffMode==1){
                LoadJobTariff();
            }

            return true;
        }
    }

    /**
     * Reads "TAF<n>.dmp", e.g. Tariff 3 gives "TAF3.dmp". The tariff is accepted only when its
     * version equals VersionTariff; then the job's surcharge, multiplier, discounts and
     * alternative minimum fare are applied and the mode becomes 2. Otherwise the mode stays 1 and
     * a request is logged; exceptions while parsing or comparing are swallowed.
     */
    public void LoadJobTariff(){
        int WhatTarf = CurJob.Tariff;
        ClsPacket TempJob=PacketLoad("TAF" + WhatTarf + ".dmp");
        if(TempJob!= null){
            try {
                CurJob.JobTariff = new ClsTariff(TempJob);
                if (CurJob.JobTariff.Vers.contentEquals(VersionTariff)) {
                    Log.e("Easybook", "Loaded Tarf " + WhatTarf);
                    CurJob.TariffMode = 2;
                    CurJob.JobTariff.AddSerCharge(CurJob.Sercharge);
                    CurJob.JobTariff.SetMultiplier(CurJob.PriceMul);
                    CurJob.JobTariff.AddDiscount(CurJob.DiscountPercent,CurJob.DiscountFixed);
                    CurJob.JobTariff.SetAltMinFare(CurJob.AltMinFare);
                    return;
                } else {
                    Log.e("Easybook", "Loaded Tarf " + WhatTarf + " Wrong Version");
                }
            }catch(Exception e){}
        }
        Log.e("Easybook", "Req Tarf " + WhatTarf);

    }


    /**
     * Builds the request packet: Ty=Rq at the front, then req=Taf and the tariff number, e.g. "3".
     */
    public ClsPacket GetTarfReq(){
        Log.e("Easybook", "GET TARIFF " + CurJob.Tariff + " ******* ");
        ClsPacket TempJob= new ClsPacket();
        TempJob.AddHeaderFront("Ty","Rq");
        TempJob.AddHeader("req","Taf");
        TempJob.AddHeader("Tariff", CurJob.Tariff + "");
        return TempJob;
    }

    /**
     * JBStatus is set and the job reloaded before the status is checked, so an unknown status
     * still leaves the job loaded and returns false. Status 1 is on route, 2 is on route with the
     * ringback done, 3 is POB, and 4 is POB with soon-clear done.
     */
    public boolean ResumeJob(int WhatStatus){
        JBStatus=WhatStatus;
        Log.e("Easybook", "RESUMEING LAST JOB");
        Intent myIntent;
        ClsPacket JobResume = PacketLoad("CurJob.dmp");
        if(JobResume== null){
            return false;
        }else{
            SetJob(JobResume);

            switch(WhatStatus){
                case 1: //resume TO fence
                    SetStatus("On Route");
                    myIntent = new Intent(getBaseContext(), srnOnRoute.class);
                    break;
                case 2: //resume RINGBACK fence
                    SetStatus("On Route");
                    GetJob().doneRingback=true;
                    myIntent = new Intent(getBaseContext(), srnOnRoute.class);
                    break;
                case 3://res POB fence
                    SetStatus("POB");
                    myIntent = new Intent(getBaseContext(), srnPOB.class);
                    break;
                case 4://res Clear soon
                    SetStatus("Soon Clear");
                    ClsJob TempJob=GetJob();
                    TempJob.doneSoonClr=true;
                    myIntent = new Intent(getBaseContext(), srnPOB.class);
                    break;
                default:
                    return false;

            }
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
        }

        return true;
    }


    /**
     * All wait fields are cleared first. "" or "X" leaves them cleared, and "M" means manual
     * waiting. A positive number such as "12" sets MeterCHSpeed 12; "-5" sets MeterWaitTime 5; "0"
     * gives wait time 0 with waiting on. Non-numeric text leaves everything cleared.
     */
    public void SetWaitMode(String ModeStr){
        MeterUseWait=false;
        MeterManualWait=false;
        MeterCHSpeed=0;
        MeterWaitTime=0;
        if(ModeStr.contentEquals("") || ModeStr.contentEquals("X")){
            //no mode keep default
            return;
        }
        if(ModeStr.contentEquals("M")){
            MeterManualWait=true;
            MeterUseWait=true;
            return;
        }
        try{
            int ForW=Integer.parseInt(ModeStr);
            if(ForW > 0){
                MeterCHSpeed=ForW;
            }else{
                MeterWaitTime=0-ForW;
            }
            MeterUseWait=true;
        }catch(Exception e){}
    }





    /**
     * Broadcasts action "DATAUPDATE" with the text as an extra, for receivers to refresh; SetupCar
     * and SetupDvr send "Settings".
     */
    private void Dataupdate(String DataPack){
            Intent DataIntent = new Intent("DATAUPDATE");
            DataIntent.putExtra("Datamaster.co.uk.Pack", DataPack);
            sendBroadcast(DataIntent);
            }

    /**
     * Same shape as Dataupdate, but with action "EVENT".
     */
    private void EventInfo(String DataPack) {
            Intent DataIntent = new Intent("EVENT");
            DataIntent.putExtra("Datamaster.co.uk.Pack", DataPack);
            sendBroadcast(DataIntent);
    }

    /**
     * Trims, then parses: " 42 " gives 42, while "4.2", "", null or any bad text gives 0, so
     * callers cannot tell 0 from a failure.
     */
    public int VAL(String InStr) {
            try {
                String SRet = InStr.trim();
                return Integer.parseInt(SRet);
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Float version of VAL, also returning 0 for null or bad text.
         */
        public float VALF(String InStr) {
            try {
                String SRet = InStr.trim();
                return Float.parseFloat(SRet);
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Clears the company identity and sets ResetTime, then deletes each saved file in its own
         * try, so one failure does not stop the rest. The job file is deleted without checking the
         * result.
         */
        public void RESETALLFILES() {
            ResetTime=true;
            CompKEY = "";
            CompID = "";
            CompTown = "";
            CompName = "Unknown";
            try {
                Log.e("Easybook", "ME:RESET ALL Easybook");
                if (this.deleteFile("SysSetup.dmp")) {
                    Log.e("Easybook", "ME:RESET Settup");
                }
            } catch (Exception e) {
                Log.i("Easybook", "ME:Nofile");
            }
            try {
                Log.e("Easybook", "ME:RESET Area");
                if (this.deleteFile("Area.dmp")) {
                    Log.e("Easybook", "ME:RESET Areas");
                }
            } catch (Exception e) {
                Log.i("Easybook", "ME:Nofile");
            }
            try {
                if (this.deleteFile("Mess.dmp")) {
                    Log.e("Easybook", "ME:RESET Message");
                }
            } catch (Exception e) {
                Log.i("Easybook", "ME:Nofile");
            }
            try {
                if (this.deleteFile("NFOCar.dmp")) {
                    Log.e("Easybook", "ME:RESET Car");
                }
            } catch (Exception e) {
                Log.i("Easybook", "ME:Nofile");
            }
            try {
                if (this.deleteFile("NFODvr.dmp")) {
                    Log.e("Easybook", "ME:RESET Driver");
                }
            } catch (Exception e) {
                Log.i("Easybook", "ME:Nofile");
            }
            try {
                this.deleteFile("CurJob.dmp");
                Log.e("Easybook", "ME:RESET Jlog");
            } catch (Exception e) {
                Log.i("Easybook", "ME:Nofile");
            }
        }

    /**
     * Marks area and message data as not loaded and deletes only the setup, area and message
     * files, leaving car, driver and job files in place.
     */
    public void RESETDataFiles() {
        OKArea = false;
        OKMessage = false;
        try {
            Log.e("Easybook", "ME:RESET ALL Easybook");
            if (this.deleteFile("SysSetup.dmp")) {
                Log.e("Easybook", "ME:RESET Settup");
            }
        } catch (Exception e) {
            Log.i("Easybook", "ME:Nofile");
        }
        try {
            Log.e("Easybook", "ME:RESET Area");
            if (this.deleteFile("Area.dmp")) {
                Log.e("Easybook", "ME:RESET Areas");
            }
        } catch (Exception e) {
            Log.i("Easybook", "ME:Nofile");
        }
        try {
            if (this.deleteFile("Mess.dmp")) {
                Log.e("Easybook", "ME:RESET Message");
            }
        } catch (Exception e) {
            Log.i("Easybook", "ME:Nofile");
        }
    }

    public void StopLAP(){}

    public void NotifyEasybook(){}

    /**
     * The history lives only in this field and is lost with the process.
     */
    public void DeleteJobHistory(){
        Log.i("EASYBOOK","SH:DELETE JH");
        JobHist="";
    }

    /**
     * Appends with no separator, so callers must include their own delimiters.
     */
    public void SaveToJobHistory(String TheData){
        Log.i("EASYBOOK","SH:SAVE JOB:" + TheData);
        JobHist = JobHist + TheData;
    }

    public String GetJobHistory(){
        Log.i("EASYBOOK","SH:GET JH " + JobHist.length());
        return JobHist;
    }


    /**
     * Must run before UpdateSimInfo, which needs Sim1 and Sim2 built here.
     */
    public void GetFixedInfo(){
        GrabIMEI();
        Sim1=new ClsSimInfo(this,1);
        Sim2=new ClsSimInfo(this,2);
    }

    /**
     * BuildInfo comes from the package version name, or "Unknown!!" if lookup fails. DeviceIMEI is
     * the generated id from GetTmpIMEI, not a value read from the phone.
     */
    private void GrabIMEI() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            BuildInfo = info.versionName;
        } catch (Exception e) {
            BuildInfo = "Unknown!!";
        }
        DeviceIMEI = GetTmpIMEI();
    }

    /**
     * Each SIM is updated in its own try, so a failure on one does not skip the other, and a SIM
     * not yet built is ignored.
     */
    public void UpdateSimInfo(){
        try {
            Sim1.UpdateData();
        } catch (Exception e) {
        }
        try {
            Sim2.UpdateData();
        } catch (Exception e) {
        }
    }

    /**
     * Only logs SIM details for diagnosis; nothing is stored.
     */
    public void DualSim(){
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);

        String imeiSIM1 = telephonyInfo.getImsiSIM1();
        String imeiSIM2 = telephonyInfo.getImsiSIM2();

        String simNo1 = telephonyInfo.getSIM1Number();
        String simNo2 = telephonyInfo.getSIM2Number();
        String NetworkSIM1 = telephonyInfo.getSIM1Network();
        String NetworkSIM2 = telephonyInfo.getSIM2Network();

        boolean isDualSIM = telephonyInfo.isDualSIM();

        String imeiSIM = "1:IMEI" + imeiSIM1 + " Sim:" + simNo1 + " " + NetworkSIM1 + " " + telephonyInfo.getSIM1Info();
        String imeiSIM3 = "2:IMEI" + imeiSIM2 + " Sim:" + simNo2 + " " + NetworkSIM2 + " " + telephonyInfo.getSIM2Info();

        TelephonyInfo.printTelephonyManagerMethodNamesForThisDevice(this);

        Log.i("Easybook", imeiSIM);
        Log.i("Easybook", imeiSIM3);
        Log.i("Easybook"," IS DUAL SIM : " + isDualSIM);
    }

    /**
     * On the first call this generates "850" followed by a random number and saves it under "IMEI"
     * in the "RndIMEI" prefs; every later call returns the saved value, so the id stays fixed for
     * the install.
     */
    private String GetTmpIMEI(){
        Log.w("Easybook","LOADING LOCAL SETTINGS");
        String TmpIMEI="";
        try{
            SharedPreferences prfs=getApplicationContext().getSharedPreferences("RndIMEI",Context.MODE_PRIVATE);
            TmpIMEI=prfs.getString("IMEI","");
        }catch(Exception e){}
        if(TmpIMEI.contentEquals("")){}
        else{ return TmpIMEI;}

        Random rand = new Random();
        int min=10000000; int max=20000000;
        int NewNum=min + rand.nextInt(max);
        TmpIMEI="850" + NewNum;
        try{
            SharedPreferences prfs=getApplicationContext().getSharedPreferences("RndIMEI",Context.MODE_PRIVATE);
            SharedPreferences.Editor pEd=prfs.edit();
            pEd.putString("IMEI", TmpIMEI);
            pEd.commit();
        }catch(Exception e){}
        return TmpIMEI;
    }
}
