/*
 * Runs the screen shown while a passenger is on board: it displays the current job, its
 * destination and either a mileage/time readout or a running meter, and takes the job through to
 * clearing. Job state lives in the ClsJob returned by the application object. Trip distance, trip
 * time and every packet sent go through EBcon, which is bound in onCreate and unbound in
 * onDestroy. The main button's action follows Key1Mode, which SetKey changes as drops,
 * wait-and-return and soon clear progress; the popup and options menus cover pricing, payment,
 * meter and messaging. Clearing passes GoClearMan's checks into GoClear, which may first open
 * signature or keypad screens and is called again by the broadcast receiver when those report
 * back; the receiver also handles the timer broadcasts that refresh the displays, test the fence
 * distance and count down the soon-clear timeout.
 */
package datamaster.co.uk.easybook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class srnPOB extends Activity  implements OnGesturePerformedListener,OnMenuItemClickListener {
	
	/**
	 * Connection helper used by nearly every method here; it is bound together with mGenReceiver
	 * in onCreate and unbound in onDestroy, so its calls assume the activity is between those two
	 * points.
	 */
	private ClsEasybookInf EBcon=new ClsEasybookInf();
	
	/**
	 * Chooses what CmdBut1 does in cmdClick: 0 runs soon clear, 1 tries to clear, 10 records a
	 * drop and 20 marks wait-and-return. The methods shown set it only through SetKey, which also
	 * changes the button text.
	 */
	private int Key1Mode;
	/**
	 * Number of drops recorded so far on a multi-drop job; KeyCheck restores it from
	 * job.MultPntDone and cmdClick writes it back there after each drop.
	 */
	private int WayPtCnt;
	/**
	 * Set when a price request is sent from the menu, so that the SPri reply puts PriceStatus back
	 * to 0 instead of 2, letting the mileage readout resume and a later clear send a fresh
	 * request.
	 */
	private boolean PartPriced;
	/**
	 * 0 means no price yet, 1 means a PrbyMls request is pending and 2 means priced or metered.
	 * DisplayMiles draws nothing for any non-zero value, and GoClear sends its mileage pricing
	 * request only while it is 0.
	 */
	private int PriceStatus;
	/**
	 * Number of mileage refreshes to skip after a price arrives so the "Priced At" text stays on
	 * screen; SPri sets it to 10 and DisplayMiles counts it down.
	 */
	private int PriceDispHoldoff;
	/**
	 * Empty, "B" or "L" from the break and log-off menu items; when not empty GoClear attaches it
	 * as OnCl to the pricing or clear packet.
	 */
	private String OnClearMode;
	/**
	 * Text built by CheckDist from the last fence distance and the EnableClear flag for ShowDist;
	 * holds "??" until CheckDist has read a distance.
	 */
	private String DistToFence;
	private float FakeMls;
	
	
	/**
	 * Meter state. Mode 0 shows only the mileage readout, any Mode above 0 draws the meter, and
	 * Mode 2 or more also keeps the reset, pause and resume menu items and needs a second clear
	 * press after wrap-up.
	 */
	ClsMeter Meter;
	/**
	 * Timer polls left before a soon clear reverts to POB; SoonClear sets it to MaxSoonClr*4, so a
	 * setting of 5 gives 20 polls, and 0 means no countdown is running.
	 */
	private int Back2POB;
	/**
	 * Last menu built, kept so SetCardMenu and the pause item can change titles and visibility
	 * later; null until a menu has been created, which SetCardMenu checks.
	 */
	private Menu keepmenu;
	
	GestureLibrary mLibrary;

	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The job is read once here; later methods fetch it again from the application object
		// rather than keeping a field.
		super.onCreate(savedInstanceState);
    APPEasybook app = (APPEasybook) getApplicationContext();
    ClsJob job=app.GetJob();
       
    // Per-screen state is reset before any display method reads it.
    OnClearMode="";
    DistToFence="??";
    FakeMls=0.0f;
	 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
     getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     
     WindowManager.LayoutParams.FLAG_FULLSCREEN);            
     // The screen is held on only when a meter mode is configured.
     if (app.MeterModeStd>0) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
     setTheme(app.ScrStyle);
		setContentView(R.layout.pob);
		// Binding comes before the display code below because ShowJobInfo, updatehead and the
		// receiver all call EBcon.
		EBcon.BindMe(this,mGenReceiver);
		LoadGestLibs();
  
    // The meter must exist before ShowJobInfo, since ShowDestInfo and updatehead read Meter.Mode
    // and call DisplayMeter.
    Meter=new ClsMeter(this,app.MeterModeStd);
    PriceStatus=0;
    // A meter supplies its own price, so mileage pricing is treated as already done; this stops
    // DisplayMiles from drawing and stops GoClear sending PrbyMls.
    if (Meter.Mode>0) PriceStatus=2;
    
    
    // With fence clearing switched off, clearing is allowed from the start instead of waiting for
    // CheckDist to find the drop within range.
    if (app.FenceClearing==0) job.EnableClear=true;
    
    
    ShowJobInfo(job);
    
    // Enable Mobile  Update
    app.TickEnable=true;
    PartPriced=false;
    app.SetStatus("POB");
    // The main button rejects presses with "Too Early?" while HoldOff is above zero, so starting
    // at 5 blocks an immediate clear.
    app.HoldOff=5;
    WayPtCnt=0;
    // KeyCheck runs after ShowJobInfo, so its label choice replaces the "1st Drop" or "Final Drop"
    // label ShowJobInfo sets on multi-drop jobs.
    KeyCheck(job);
  updatehead();
  WarnScrollable();
  
  if ( job.isTicketReq==false)
  {
	  // Dest3i equal to MaxAreas means the destination area is unknown; destination selection is
	  // opened and onCreate returns, so no destination is announced. Ticket-required jobs skip
	  // this block and SayDest entirely.
	  if (job.Dest3i==app.MaxAreas)
	  {
	    // UNKNOWN DESTINATION
		  if (app.Settings.TtsJobDet==true && app.Settings.TtsJobHoldDest==false)
		  {
			app.TextToSpeech("Select your desternation");
		  }
		  
			Intent h;
			h = new Intent(this,srnSelDest.class);
			startActivity(h);
			return;
	  }
	
	
	SayDest();
   }
		 
	}
	/**
	 * Picks the main button label and mode from the job state. For a multi-drop job with recorded
	 * points and MultPntDone 2 it becomes "3rd Drop" (mode 10), unless MultCount is also 2, in
	 * which case the later check replaces it with "Final Drop" (mode 1). A pending wait-and-return
	 * is checked last, so it overrides every other choice.
	 */
	private void KeyCheck(ClsJob job)
	{   
		
		
	    // Default is the plain clear action when no rule below applies.
	    Key1Mode=1;
	    if (job.isMultiDrop==true)
	    {
	     if (job.Drop1Done )
	     {
	      WayPtCnt=job.MultPntDone;
	      
	      if (job.ReqRecMultiPnts)
	      {
	       if (WayPtCnt==1) SetKey("2nd Drop",10);
	       if (WayPtCnt==2) SetKey("3rd Drop",10);
	       if (WayPtCnt==3) SetKey("4th Drop",10);
	       if (WayPtCnt==4) SetKey("5th Drop",10);
	       if (WayPtCnt==5) SetKey("6th Drop",10);
	       // Tested after the numbered labels so reaching the full drop count wins over them.
	       if (WayPtCnt==job.MultCount) SetKey("Final Drop",1);
	      }
	      else SetKey("Final Drop",1);
	     }
	     else SetKey("1st Drop",10);
	    }
	    else 
	    {
	     APPEasybook app = (APPEasybook) getApplicationContext();
	     // On single-drop jobs the soon-clear step is offered first unless it has already been
	     // done; otherwise the clear default stays.
	     if (app.Settings.UseSoonClear)
	     {
	    	 if (job.doneSoonClr==false)
	    	 {
	    		 SetKey("Soon Clear",0);
	    	 }
	     }
	    }

	    
	    if (job.isWaitRet)
	    {
	    	if (job.doneWaitRet==false) SetKey("W&R",20);
	    }
	    

	}
	
	
	
	/**
	 * Speaks "Heading To", the first destination line with abbreviations passed through CheckAbv,
	 * and the area name, but only when job-detail speech is on and destinations are not held back.
	 * Any exception is caught and dropped, so a speech failure does not reach onCreate,
	 * onBackPressed or the receiver.
	 */
	private void SayDest()
	{
   	 try
   	 {
  	 APPEasybook app = (APPEasybook) getApplicationContext();
  	 ClsJob job=app.GetJob();
  	 String BigDest;
  	 
  	 
  	 if (app.Settings.TtsJobDet==true && app.Settings.TtsJobHoldDest==false)
  	 {
  		 BigDest="Heading To "+app.Speech.CheckAbv(job.Dest1)+", "+app.GetAreaName(job.Dest3i);
  		 app.Speech.Say(BigDest); 
  	 }
      } 
  	 catch (Exception ex) 
   	 {
   	 }
	}
	
	
	
	@Override
	protected void onDestroy() 
	{
  	Log.i("Easybook", "ME:**Destroy**");
		EBcon.UnBindMe();
		super.onDestroy();
	}
	/**
	 * Reloads settings from preferences and rebuilds the layout and job display each time the
	 * screen comes to the front, so the job state left by keypad, destination or signature screens
	 * is shown. Because the view is replaced, bullets and drops are added fresh rather than
	 * duplicated.
	 */
	@Override
	protected void onResume() 
	{
		APPEasybook app = (APPEasybook) getApplicationContext();
 	 SharedPreferences settings = getSharedPreferences("EZBPrefs", MODE_PRIVATE);
 	 app.Settings.LoadSettings(settings);
	 setContentView(R.layout.pob);
	 // The new layout has a new overlay view, so the gesture listener has to be attached again.
	 LoadGestLibs(); 
	 ClsJob job=app.GetJob();  
	 ShowJobInfo(job);
	 ShowDestInfo(job);
	 
	 // The mileage readout is only made visible in non-meter mode.
	 if (app.Settings.LocShowMiles == true && Meter.Mode==0)
	 {
      TextView otxt=(TextView)findViewById(R.id.TxtMilage);
      otxt.setTextSize(20);
      otxt.setVisibility(View.VISIBLE);
	 }
	 KeyCheck(job);
	 updatehead();
	 // Clear Stack
	 app.ClearStack();
	 
	 super.onResume();
	 // The meter is set up again after the layout has been replaced.
	 Meter.SetupMeter();
	 WarnScrollable();
	 }
	
	
 	 /**
 	  * Fills the destination lines and the status line. Loc reads "At" when a first destination
 	  * line exists and "In" when only the area is known, so a wrapped-up job with an empty Dest1
 	  * shows "Job Complete In". The area name gets PCdrop appended in brackets when that field is
 	  * not empty.
 	  */
 	 private void ShowDestInfo(ClsJob Jb)
   	 {
    APPEasybook app = (APPEasybook) getApplicationContext();
	TextView pstat=(TextView)findViewById(R.id.pobStat);
    TextView jbd1=(TextView)findViewById(R.id.jbdest1);
    TextView jbd2=(TextView)findViewById(R.id.jbdest2);
    String Loc;
    Loc="In";
   try
    {
	    // An empty first line hides both address lines; an empty second line hides only the
	    // second.
	    if (Jb.Dest1.contentEquals(""))
	     {
	      jbd1.setVisibility(View.GONE);
	      jbd2.setVisibility(View.GONE);
	     }
	    else
	     {
	      jbd1.setText(Jb.Dest1);
	      jbd2.setText(Jb.Dest2);
	      if (Jb.Dest2.contentEquals("")) jbd2.setVisibility(View.GONE);
	      Loc="At";
	     }

    }
   catch (Exception ex) 
	 {
	 }
	 
	 
	 try {
	if (Meter.Mode==1)
	{
	  if (EBcon.IsWaitingTime())
	  {
	   pstat.setText(" (Wait)");
	  }
	 }
	}
	catch (Exception ex) 
		 {
		 }

	// Status priority: wrap-up first, then soon clear, otherwise the heading text.
	if (Jb.WrapUp) pstat.setText("Job Complete "+Loc);
	else if (Jb.doneSoonClr) pstat.setText("Soon Clear "+Loc);
	else pstat.setText("Taking Fare To");
	
	
	
    String dest=app.GetAreaName(Jb.Dest3i);
    try
    {
    if (Jb.PCdrop.contentEquals("")==false ) dest=dest+" ("+Jb.PCdrop+")";
    }
    catch (Exception ex) 
	 {
	 }
    TextView jbd3=(TextView)findViewById(R.id.jbdest3);
    jbd3.setText(dest);

    WarnScrollable();
  
 	 }
 	 
 	 
 	 /**
 	  * Shows charged mileage and time when no price is pending or shown, turning yellow with WAIT
 	  * while waiting time runs. For example 3.456 miles and 125 seconds give "Mileage 3.5 Time
 	  * 2:05".
 	  */
 	 private void DisplayMiles()
 	 {
      // Once a price request is pending or a meter is running, the readout is left frozen.
      if (PriceStatus>0) return;
      if (this.PriceDispHoldoff>0)
      {
       PriceDispHoldoff--;
       return;
      }
 		
      
      
      
      
      APPEasybook app = (APPEasybook) getApplicationContext();
 		TextView otxt=(TextView)findViewById(R.id.TxtMilage);
         otxt.setTextSize(20);
         
         // Text colour follows the night theme so it stays readable.
         if (app.ScrStyle == R.style.Theme_Night) otxt.setTextColor(Color.WHITE);
         else otxt.setTextColor(Color.BLACK); 

         String mls;
         mls=String.format("%.1f", EBcon.GetTripCharDist());
         if (EBcon.IsWaitingTime()) {otxt.setTextColor(Color.YELLOW);otxt.setText("Mileage "+mls+" Time "+TimeString(EBcon.GetTripCharTime())+" WAIT");}
         else otxt.setText("Mileage "+mls+" Time "+TimeString(EBcon.GetTripCharTime()));
 	 }
 	/**
 	 * Passes charged distance and time to the meter, which works out and draws the price together
 	 * with the waiting and paused flags.
 	 */
 	private void DisplayMeter()
	 {
 		float Mls;
 		long CTim;
 		Mls=EBcon.GetTripCharDist();
 		CTim=EBcon.GetTripCharTime();
 		Meter.CalcMeter(Mls, CTim);
 		Meter.DisplayMeter(EBcon.IsWaitingTime(),EBcon.IsWaitingPaused());
 		WarnScrollable();
 	 }
 	 
      /**
       * Formats seconds as minutes and two-digit seconds, for example 65 gives "1:05" and 600
       * gives "10:00"; minutes are not wrapped into hours.
       */
      private String TimeString(long TotalSec)
      {
       String outs;
       long min,sec;
       min=TotalSec/60;
       sec=TotalSec%60;
       if (sec<10) outs=min+":0"+sec;
       else outs=min+":"+sec;
       return outs;
      }
 	 

	 /**
	  * Writes the customer name, comments, destination and bullet lines for account, price and
	  * pickup or drop type. Bullets and drops are appended to their panels, so a caller
	  * redisplaying a job on the same layout first empties them with RemoveBullets, as the resume
	  * item and the UJ command do.
	  */
	 private void ShowJobInfo(ClsJob Jb)
	 {
	 APPEasybook app = (APPEasybook) getApplicationContext();
	 Log.i("Easybook","ME:Dispaly Job Info");
	 TextView jbn=(TextView)findViewById(R.id.JbName);
     if (Jb.CustName.contentEquals(""))  jbn.setVisibility(View.GONE); 
     else jbn.setText(Jb.CustName);
	 

	 TextView jti=(TextView)findViewById(R.id.JbTime);
     // The time field is blanked on this screen.
     jti.setText("");

     ShowDestInfo(Jb);
   
     
     TextView jttm=(TextView)findViewById(R.id.Jbcomments);
     jttm.setText(Jb.Comments);




     if (Jb.isPrebooked) AddBullet("Prebooked");
     if (Jb.isAccount) AddBullet("On Account "+Jb.Account);
     if (Jb.AccountRef.contentEquals("")==false) AddBullet("Ref : "+Jb.AccountRef);
  
     // Job ID appears for account jobs or when always-show is set, but not on ticket-required
     // jobs.
     if (Jb.isAccount  || app.Settings.AlwaysShowJID) 
     {
      if (Jb.isTicketReq==false) AddBullet("Job ID "+Jb.Jid);
     }
     
     
     if (Jb.isRegular) AddBullet("Regular Customer");
     if (Jb.isTicket) AddBullet("Ticket Job");
     // Fixed and estimated prices are listed only when a price was actually sent.
     if (Jb.isFixedPrice && Jb.SentPrice.contentEquals("")==false) AddBullet("Fixed Price "+Jb.SentPrice);
     if (Jb.isQuotedPrice && Jb.SentPrice.contentEquals("")==false) AddBullet("Estimated Price "+Jb.SentPrice);

     if (Jb.isMultiPick) AddBullet("Multiple Pickups");  
     
     if (Jb.isMultiDrop)
     {
      AddBullet("Multiple Drops");
      
      // Only MDrop indexes 1 to 5 are listed; index 0 is not read here, and empty entries are
      // skipped.
      for (int cnt=1;cnt<6;cnt++)
      {
       if (Jb.MDrop[cnt].contentEquals("")==false) AddAddress(Jb.MDrop[cnt],cnt);
      }
      
      // Provisional label; KeyCheck refines it from the recorded point count when it runs
      // afterwards.
      if (Jb.Drop1Done==true) {
    	  SetKey("Final Drop",1);
      }
      else SetKey("1st Drop",10);
      ShowPage();
     }
     
     WarnScrollable();
	 }
 	 
 	 
 	
	 
	 /**
	  * Appends a small "Drop Off n" caption and the address in large text to the multi-drop panel,
	  * with a 5-pixel separator before every entry after the first.
	  */
	 private void AddAddress(String ad,int count)
	 {
		 LinearLayout ll=(LinearLayout)findViewById(R.id.LLMP);
		 
		 if (count>1)
		 {
		  View vw = new View(this);
		  vw.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5));
		  vw.setBackgroundColor(Color.parseColor("#101040"));
		  ll.addView(vw);
		 }
		
		 
		 TextView ftxt  = new TextView(this);
		 ftxt.setTextSize(12);
		 ftxt.setText("Drop Off "+count);
		 ftxt.setPadding(0,0, 15, 0);
		 ftxt.setLineSpacing(1,1);
		 ll.addView(ftxt);
		 
		 ftxt  = new TextView(this);
		 ftxt.setTextSize(24);
		 ftxt.setText(ad);
		 ftxt.setPadding(0,0, 15, 0);
		 ftxt.setLineSpacing(1,1);
		 ll.addView(ftxt);
		 
		}
	 
	 /**
	  * Shows the multi-drop list in place of the three single destination lines.
	  */
	 private void ShowPage()
	 {
		 LinearLayout ll= (LinearLayout)findViewById(R.id.LLMP);
			ll.setVisibility(View.VISIBLE);

			TextView d1=(TextView)findViewById(R.id.jbdest1);
			TextView d2=(TextView)findViewById(R.id.jbdest2);
			TextView d3=(TextView)findViewById(R.id.jbdest3);

			d1.setVisibility(View.GONE);
			d2.setVisibility(View.GONE);
			d3.setVisibility(View.GONE);
            WarnScrollable();
	 }

	 
	 /**
	  * Empties both the bullet panel and the multi-drop panel so ShowJobInfo can rebuild them
	  * without duplicates.
	  */
	 private void RemoveBullets()
	 {
		 LinearLayout ll= (LinearLayout)findViewById(R.id.LLBullet);
		 ll.removeAllViews();
		 LinearLayout ll2= (LinearLayout)findViewById(R.id.LLMP);
		 ll2.removeAllViews();
	 }
	 private void AddBullet(String bullet)
	 {
		 LinearLayout ll= (LinearLayout)findViewById(R.id.LLBullet);
		 ll.setVisibility(View.VISIBLE);
		 
		 TextView ftxt  = new TextView(this);
		 ftxt.setTextSize(24);
		 ftxt.setText(bullet);
		 ftxt.setPadding(0,0, 15, 0);
		 ll.addView(ftxt);
	 }
	 
	 /**
	  * Forces the given tariff onto the job, redraws the meter, reloads the tariff and requests it
	  * from the server. TariffMode is set to 1 just above, so both checks pass here; the timer
	  * poll repeats the same reload and request while the mode stays 1.
	  */
	 private void SetTariff(int TNum)
	 {
		 APPEasybook app = (APPEasybook) getApplicationContext();
		 ClsJob job=app.GetJob();
		 job.Tariff=TNum;
		 job.TariffMode=1;  // Forced
		 if (Meter.Mode>0) DisplayMeter();
		 if (job.TariffMode==1) app.LoadJobTariff();
		 if (job.TariffMode==1) EBcon.SendRawPacket(app.GetTarfReq());
		
	 }
	 

	 /**
	  * Sends an RPnt packet carrying the job id and a short message such as "Drop2" or "W&R 1".
	  */
	 private void SendWayPoint(String Msg)
	 {
		 APPEasybook app = (APPEasybook) getApplicationContext();
		 ClsJob job=app.GetJob();
		 
		 ClsPacket pak=new ClsPacket();
		 pak.AddHeader("JID", job.Jid);
		 pak.AddHeader("info", Msg);
		 EBcon.SendPacket("RPnt",pak);
	 }
	 
	 /**
	  * Handles the main button and the menu button. Main button presses are rejected while HoldOff
	  * is above zero; an accepted press sets it back to 5 so quick repeats are refused, then runs
	  * the action chosen by Key1Mode.
	  */
	 public void cmdClick(View v) 
	 {
  	 int id=v.getId();
     APPEasybook app = (APPEasybook) getApplicationContext();
     ClsJob job=app.GetJob();
  	 switch (id)
  	  {
  	  case R.id.CmdBut1:
      
   
 		if (app.HoldOff>0)
 		{
 		Toast toast = Toast.makeText(this,"Too Early?",Toast.LENGTH_SHORT);
   		toast.show();
   		return;
 		}
 		app.HoldOff=5;
 		
 		
 		switch (Key1Mode)
 		  {
 		  case 0: SoonClear(false);
 		   break;
 		  case 1: 
 			 // With the meter line setting on, the meter has to be cleared before the job can be.
 			 if (app.Settings.LocMeterLine && app.IsMeterOn )
    	   {
   			Toast toast = Toast.makeText(this,"Clear Meter",Toast.LENGTH_SHORT);
    			toast.show(); 
    		return;
    	   }
 			 else GoClearMan();
  		  break;
 		  
 		  // Records a drop. With recorded points the count goes up and is sent; for MultCount 3
 		  // the presses give "2nd Drop", "3rd Drop", then at 3 "Final Drop" and an immediate clear
 		  // attempt. Between drops HoldOff is set to 2 instead of the usual 5.
 		  case 10: 
 			  ClsJob Jb;
 			  Jb=app.GetJob();
 			  Jb.Drop1Done=true;
 			  if (Jb.ReqRecMultiPnts)
 			  {
 			  WayPtCnt++;
 			  Jb.MultPntDone=WayPtCnt;
 			  SendWayPoint("Drop"+WayPtCnt);
 			  
 			 if (WayPtCnt==1) SetKey("2nd Drop",10);
 		       if (WayPtCnt==2) SetKey("3rd Drop",10);
 		       if (WayPtCnt==3) SetKey("4th Drop",10);
 		       if (WayPtCnt==4) SetKey("5th Drop",10);
 		       if (WayPtCnt==5) SetKey("6th Drop",10);
 		      if (WayPtCnt==Jb.MultCount)
 		      {
 		    	 SetKey("Final Drop",1);
   			  if (app.Settings.LocMeterLine && app.IsMeterOn )
     	   {
    			Toast toast = Toast.makeText(this,"Clear Meter",Toast.LENGTH_SHORT);
     			toast.show(); 
     		return;
     	   }
    			  GoClearMan();
 		      }
 			  else app.HoldOff=2;
 			  }
 			  else SetKey("Final Drop",1);
 		   break;
 		  // Stores trip distance to three decimals as WaitMilage, later sent as WRmls in pricing
 		  // packets, then moves on to soon clear or plain POB.
 		  case 20: 
 			 job.doneWaitRet=true;
 			 job.WaitMilage=String.format("%.3f", EBcon.TripGetDist());
             SendWayPoint("W&R 1");
 			 if (app.Settings.UseSoonClear)
 		      {
 		     	 SetKey("Soon Clear",0);
 		      }
 			 else SetKey("POB",1);
 			
		   break; 
 		  }
  		  break;
  		
  		  
  	  // Builds the popup from the same menu resource and prunes it with the same rules as
  	  // onCreateOptionsMenu; keepmenu is pointed at the popup so the pause title and card items
  	  // can be changed while it is shown.
  	  case R.id.CmdBut2: // New Style Menu
  		 PopupMenu popup = app.CreatePopUpMenu(this, R.id.CmdBut2);
  		 popup.setOnMenuItemClickListener(this);
  		 popup.inflate(R.menu.pobmnu);
  		 Menu mnu = popup.getMenu();
  		 keepmenu=mnu;
  	
  		 if (job.DestExI==false) mnu.removeItem(R.id.mnupobMoreI);
  		 
  		 SetCardMenu();
  		 
  		 if (app.Settings.EnableLoyalCard==false) mnu.removeItem(R.id.mnupobLCard);
  		 if (app.Settings.LocShowMiles==false) mnu.removeItem(R.id.mnuMeterPrice);

  		 // A meter prices the job itself, so the mileage price item goes; mode 1 also loses the
  		 // base price item, and tariff change stays only when AllowTChange is set.
  		 if (Meter.Mode>0)
  		 {
  		 mnu.removeItem(R.id.mnuMeterPrice);
  		 if (Meter.Mode==1) mnu.removeItem(R.id.mnuBasePrice);
  	  	if (app.Settings.AllowTChange==false) mnu.removeItem(R.id.mnuChangeTarf);
  		 }
  		 else
  		 {
  			mnu.removeItem(R.id.mnuChangeTarf); 
  		 }
  		 
  		// Reset, resume and pause exist only for mode 2 and above; the pause item reads "Resume
  		// Waiting" when waiting is already paused.
  		if (Meter.Mode<2)
  		 {
  		 mnu.removeItem(R.id.mnuResetMeter);
  		 mnu.removeItem(R.id.mnupobResume);
  		 mnu.removeItem(R.id.mnuPauseWaiting);
  		 }
  		else
  		 {
  			if (EBcon.IsWaitingPaused())
  			{
  				//Pause Waiting
  				
  				MenuItem item = mnu.findItem(R.id.mnuPauseWaiting);
   				item.setTitle("Resume Waiting"); 
  				
  			
  			}
  		 }
  		
     		 if (app.MeterManualWait==false) mnu.removeItem(R.id.mnupobwait);

     		 boolean Extras=job.JobTariff.ExtrasEnabled1;
     		 if (Extras==false) mnu.removeItem(R.id.mnupobExtra1);

     		  Extras=job.JobTariff.ExtrasEnabled2;
     		 if (Extras==false) mnu.removeItem(R.id.mnupobExtra2); 
     		 
     		 // The clear-extras item stays when either extra is enabled.
     		 Extras=job.JobTariff.ExtrasEnabled2;
     		 if (Extras==false)
     		 {
     			Extras=job.JobTariff.ExtrasEnabled1;
     			if (Extras==false) mnu.removeItem(R.id.mnupobExtraClr);
     		 }
     		 
     		 
  		 
  		 
  		 popup.show();
  		  break;
  	  
  	  }
  		
  	}
	 
	 /**
	  * Back does not leave this screen; it repeats the destination announcement instead.
	  */
	 @Override
	 public void onBackPressed() 
	 {
	  // INFORM CUSTOMER 
		SayDest();
	 }
	 /**
	  * Popup clicks go through the same handler as the options menu.
	  */
	 @Override
	 public boolean onMenuItemClick(MenuItem item) 
	 {
		return onOptionsItemSelected(item); 
		 
	 }
	 
	 
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
	    switch (item.getItemId()) 
	    {
	        case R.id.mnuPauseWaiting:
	        	// Toggles the pause, redraws the meter and updates the title on the stored menu so
	        	// it matches the new state.
	        	EBcon.WaitingTimePause(!EBcon.IsWaitingPaused());
	        	DisplayMeter();
	        	MenuItem item2 = keepmenu.findItem(R.id.mnuPauseWaiting);
	        	
	        	if (EBcon.IsWaitingPaused()) item2.setTitle("Resume Waiting");	
	            	else item2.setTitle("Pause Waiting");	
	        	
	        	
	        	return true;
 	        case R.id.mnuResetMeter:
	        	
	        	 // A manual reset is accepted only while trip distance is under half a mile, so a
	        	 // running trip cannot be wiped.
	        	 if (EBcon.TripGetDist()<0.5)  
		    	  {
	        		 Log.i("Easybook","TRIP-RESET BY KEY");
		    		  EBcon.TripReset();
		    	    
		    	  }
	        	 else
	 	    	  {
	 	    		  Toast toast = Toast.makeText(this,"Blocked By Distance",Toast.LENGTH_SHORT);
	 	    			toast.show(); 
	 	    	  }
	        	
	            return true;
	        case R.id.mnuBasePrice:
	        {
	        	// With a meter this item forces tariff 1; otherwise it sends a mileage price
	        	// request at tariff 1 and sets PartPriced so the reply does not move the job to
	        	// the priced state.
	        	if (Meter.Mode>0)
	      		{
	        		SetTariff(1);
	        		 return true;
	        	}
	
	    	     PartPriced=true;
	             ClsPacket pak=new ClsPacket();
	             String mls,Cmls,CTim;
	             mls=String.format("%.3f", EBcon.TripGetDist());
	             Cmls=String.format("%.3f", EBcon.GetTripCharDist());
	             CTim=""+EBcon.GetTripCharTime();
	             APPEasybook app = (APPEasybook) getApplicationContext();
	             ClsJob Jb=app.GetJob();
	             pak.AddHeader("Tmls", mls);
	             if (Jb.doneWaitRet) pak.AddHeader("WRmls", Jb.WaitMilage);
	             pak.AddHeader("ChgDist", Cmls);
	             pak.AddHeader("ChgWait", CTim);
	             pak.AddHeader("Psta", "Unp");
	             pak.AddHeader("jid", Jb.Jid);
	             pak.AddHeader("CTyp","ANY");
	             pak.AddHeader("Tarf","1");
	             EBcon.SendPacket("PrbyMls", pak);
	             
	        	 return true;
	        }
	        // Turns the job into wait-and-return on the spot: the current distance is recorded,
	        // the destination lines are emptied, the destination area becomes the pickup area and
	        // a POB status with that area is sent.
	        case R.id.mnuMakeWR:
	        {
	        	ClsJob Jb;
	 			 Jb=((APPEasybook) getApplicationContext()).GetJob();
	 			 Jb.isWaitRet=true;
	 			 Jb.doneWaitRet=true;
	 			 Jb.WaitMilage=String.format("%.3f", EBcon.TripGetDist());
	             SendWayPoint("W&R 1");
	             Jb.Dest1="";
                 Jb.Dest2="";
                 Jb.Dest3=Jb.Pick3;
	        	 Jb.Dest3i=Jb.Pick3i;
                 EBcon.StatusUpdate("POB",""+Jb.Dest3i);
                 ShowDestInfo(Jb);
	        	 return true;
	        }
	        // The break-after choice is sent at once and also kept so GoClear attaches it to the
	        // clear.
	        case R.id.mnuOCBreak:
		       OnClearMode="B";
		       EBcon.QuickSend("Aft:B");
	    	Toast toast = Toast.makeText(this,"Break After Meter Off", Toast.LENGTH_LONG);
			toast.show(); 
	       	 return true;
	        case R.id.mnuOCLogOff:
	      	OnClearMode="L";
	    	Toast toast2 = Toast.makeText(this,"LogOff After Meter Off", Toast.LENGTH_LONG);
			toast2.show(); 
	    	EBcon.QuickSend("Aft:L");
	    	 return true;
	    
	        case R.id.mnuChangeTarf:
	        {
	    	   APPEasybook app = (APPEasybook) getApplicationContext();
	    	    app.KeyType=12;
	    	   	Intent h = new Intent(this,MKeypad.class);
	       		startActivity(h);  	     
	        	 return true;
	        }
	        // Requests a price using the job's own car type and tariff; PriceStatus 1 freezes the
	        // mileage readout until SPri arrives.
	        case R.id.mnuMeterPrice:
	        {
		        	
		       PartPriced=true;
		       PriceStatus=1;
	           ClsPacket pak=new ClsPacket();
	           String mls,Cmls,CTim;
	           mls=String.format("%.3f", EBcon.TripGetDist());
	           Cmls=String.format("%.3f", EBcon.GetTripCharDist());
	           CTim=""+EBcon.GetTripCharTime();
	           APPEasybook app = (APPEasybook) getApplicationContext();
	           ClsJob Jb=app.GetJob();
	           pak.AddHeader("Tmls", mls);
	           if (Jb.doneWaitRet) pak.AddHeader("WRmls", Jb.WaitMilage);
	           pak.AddHeader("ChgDist", Cmls);
	           pak.AddHeader("ChgWait", CTim);
	           pak.AddHeader("Psta", "Unp");
	           pak.AddHeader("jid", Jb.Jid);
	           pak.AddHeader("CTyp",Jb.CarType);
	           pak.AddHeader("Tarf",Jb.Tariff);
	           EBcon.SendPacket("PrbyMls", pak);
	           ((TextView)findViewById(R.id.TxtMilage)).setText("Pricing Job "+mls+" Miles");
	        	
	        	 return true;
	        }

	        // Marks the job as an account job with ReqPrice set, so GoClear opens the price keypad
	        // before clearing.
	        case R.id.mnupobCPin:
	    		
		    		//Request Chip & Pin
	    		APPEasybook app2 = (APPEasybook) getApplicationContext();
		    		 ClsJob job=app2.GetJob();
		       		 ClsPacket pak2  = new ClsPacket();
		       	     
		             pak2.AddHeaderFront("Ty","ChipPin");
		             pak2.AddHeader("JID", job.Jid);
		             EBcon.SendRawPacket(pak2);
		             job.Account="Chip & Pin";   
		       		 job.ReqPrice=true;
		       		 job.isAccount=true;
		       		 
		       	  Toast toastz = Toast.makeText(this,"Chip & Pin Stripe Requested",Toast.LENGTH_SHORT);
			    		toastz.show(); 
	    	
	         	 return true;
	        case R.id.mnupobCCard:
	    		//Bring up Credit Card machine
                APPEasybook app3 = (APPEasybook) getApplicationContext();
	             ClsJob job2=app3.GetJob();
	            
	             // The card screen gets the meter price through PricedAt.
	             job2.PricedAt =Meter.MeterPrice;
	             
	         	     Intent intxx = new Intent(this,scnCreditCard.class);
	         	     startActivity(intxx);
	       		
	         	
	         	 return true;

	        // Goes back to the on-route screen, stops tick updates and closes this one.
	        case R.id.mnupobShowPick:
	        	Intent intn = new Intent(this,srnOnRoute.class);
		    	startActivity(intn);
    		    ((APPEasybook) getApplicationContext()).TickEnable=false;
    		    finish();
	        	 return true;
	        case R.id.mnupobMessage:
	        	Intent inty = new Intent(this,srnSndMessage.class);
  			 	startActivity(inty);       		
	        	 return true;
	        case R.id.mnupobclr:
	    	  APPEasybook app4 = (APPEasybook) getApplicationContext();
 	    	  if (app4.Settings.LocMeterLine && app4.IsMeterOn )
	    	   {
	    			Toast toast4 = Toast.makeText(this,"Clear Meter",Toast.LENGTH_SHORT);
	    			toast4.show(); 
	    		}
	    	  else  GoClearMan();
	        	 
	        	 return true;
	        case R.id.mnupobsoon:
	     	  SoonClear(false);
	        	 return true;
	        
	        // Undoes soon clear and wrap-up: status returns to POB, the job flags are reset and
	        // the bullets are rebuilt.
	        case R.id.mnupobResume:
             APPEasybook apr= (APPEasybook) getApplicationContext();
             apr.SetStatus("POB");
       	     if (apr.Settings.UseSoonClear)SetKey("Soon Clear",0);

       	     ClsJob job3=apr.GetJob();
       	      job3.doneSoonClr=false;
       	      job3.IsComplete=false;
       	      job3.WrapUp=false;
            DisplayMeter();
       	    RemoveBullets();
       	    ShowJobInfo(job3);
       	    return true;

	        // Same reset as resume, but continues to destination selection instead of redrawing
	        // here.
	        case R.id.mnupobcdest:
	           APPEasybook app5 = (APPEasybook) getApplicationContext();
	             app5.SetStatus("POB");
	        	 if (app5.Settings.UseSoonClear)SetKey("Soon Clear",0);
	    	     ClsJob job4=app5.GetJob();
	    	     job4.doneSoonClr=false;
	    	     job4.WrapUp=false;
	    	     job4.IsComplete=false;
	    	   	  Intent h44 = new Intent(this,srnSelDest.class);
	              startActivity(h44);
	            
	        	 return true;
	             
	        // The first request sets StripeState to 1; any later request adds rep=true. If the job
	        // is already wrapped up, the card screen opens with the meter price.
	        case R.id.mnupobStripe:
	        
	             APPEasybook apx = (APPEasybook) getApplicationContext();
	             ClsJob job5=apx.GetJob();
	       	     ClsPacket pak5  = new ClsPacket();
	       	  
	       	     pak5.AddHeader("JID", job5.Jid);
	       	     pak5.AddHeader("req", "Srp");
	       	     pak5.AddHeaderFront("Ty","Rq");
	             if (job5.StripeState>0) pak5.AddHeader("rep", "true");
	       	     else job5.StripeState=1;
	             EBcon.SendRawPacket(pak5);
	        
	         	      Toast toast5 = Toast.makeText(this,"Stripe Requested",Toast.LENGTH_SHORT);
		    		  toast5.show(); 
		    		  
		    		  if (job5.WrapUp)
		    		  {
	         	      job5.PricedAt =Meter.MeterPrice;
	         	      Intent inty55 = new Intent(this,scnCreditCard.class);
	         	      startActivity(inty55);
		    		  }
	        	 return true;
	        	 
	        // Charges waiting time only when manual waiting is allowed; in meter mode 1 the status
	        // line is redrawn.
	        case R.id.mnupobwait:
                APPEasybook app8 = (APPEasybook) getApplicationContext();
                if (app8.MeterManualWait) EBcon.ChargeWaitingTime();
                if (Meter.Mode==1)
                {
                	ClsJob Jb2=app8.GetJob();
                    ShowDestInfo(Jb2);
                }
	        	 return true;

	        case R.id.mnupobNavi:
	        	
                APPEasybook app7 = (APPEasybook) getApplicationContext();
                app7.NavigateTo(app7.GetJob().OSdrop); 
                EBcon.QuickSend("Nav:"+app7.NavUsed+","+app7.JobAcpt);  
                 
	        	
	        	 return true;
	         
	        case R.id.mnupobReqVoice:
	        	
                EBcon.CallBase();     
	        	 return true;
	        case R.id.mnupobExtra1:
	        Meter.AddExtras(1);
	    	DisplayMeter();
	    	 return true;

	         
	        case R.id.mnupobExtra2:
	        Meter.AddExtras(2);
	    	DisplayMeter();
	         	 return true;
	        case R.id.mnupobExtraClr:
	    	Meter.AddExtras(0);
	    	DisplayMeter();
	         	 return true;
	        case R.id.mnupobMoreI:
	        	
	         	 Toast toast6 = Toast.makeText(this,"Req More Info",Toast.LENGTH_SHORT);
	    		 toast6.show(); 
	         EBcon.RequestInfo("MInfoD");
	         	 return true;

	        // Opens the keypad in mode 10; an "Lcard" keypad result is sent to the server by the
	        // receiver.
	        case R.id.mnupobLCard:
	        APPEasybook app9 = (APPEasybook) getApplicationContext();
 	        app9.KeyType=10;
 	        
 	       Intent hl = new Intent(this,MKeypad.class);
		startActivity(hl);
	         	 return true;
	
	        default:
	            return super.onOptionsItemSelected(item);
	    }
		
	}
	
	 /**
	  * Adjusts the payment items on the stored menu and does nothing until a menu exists. Without
	  * Stripe the card item stays only when DvrCardAval is set; with Stripe the card item shows as
	  * "Stripe Payment" only after a Stripe request has been made. Exceptions, such as a null from
	  * findItem for an item already removed, are caught and ignored.
	  */
	 private void SetCardMenu()
	 {
		 
		 try
		 {
		 if (keepmenu==null) return;
		 
		 APPEasybook app = (APPEasybook) getApplicationContext();
   		 ClsJob job  = app.GetJob();
		  
		  if (app.Settings.EnableChipPin==false) keepmenu.removeItem(R.id.mnupobCPin);
		   // Check Stripe Info
		  if (app.Settings.EnableStripe==false)
		  {
		   keepmenu.removeItem(R.id.mnupobStripe);
		   if (app.DvrCardAval==false)   keepmenu.removeItem(R.id.mnupobCCard);
		  }
		  else
		  {
			  if (job.StripeState>0)
			  {
				  
					MenuItem item = keepmenu.findItem(R.id.mnupobStripe);
	 				item.setTitle("Resend Stripe Req"); 
				  
				    MenuItem item2 = keepmenu.findItem(R.id.mnupobCCard);
		 			item2.setTitle("Stripe Payment");
		 			item2.setVisible(true);
				  
			  }
			  else
			  {
		    MenuItem item2 = keepmenu.findItem(R.id.mnupobCCard);
		 	item2.setVisible(false);
			  }
		  }
		  
		 }
		 catch (Exception ex) 
 		 {
 		 }
		 
	 }

    /**
     * Inflates the same menu as the popup and applies the same pruning, keeping it in keepmenu for
     * later changes.
     */
    @Override
     public boolean onCreateOptionsMenu(Menu menu) 
    {
    	 
         getMenuInflater().inflate(R.menu.pobmnu, menu);
         this.keepmenu=menu;
       APPEasybook app = (APPEasybook) getApplicationContext();
   
   
   ClsJob job  = app.GetJob();
   

if (job.DestExI==false) menu.removeItem(R.id.mnupobMoreI);
 

  SetCardMenu();


 if (app.Settings.EnableLoyalCard==false) menu.removeItem(R.id.mnupobLCard);
if (app.Settings.LocShowMiles==false) menu.removeItem(R.id.mnuMeterPrice);
 
 if (Meter.Mode>0)
 {
 menu.removeItem(R.id.mnuMeterPrice);
 if (Meter.Mode==1) menu.removeItem(R.id.mnuBasePrice);
	if (app.Settings.AllowTChange==false) menu.removeItem(R.id.mnuChangeTarf);
 }
 else
 {
	menu.removeItem(R.id.mnuChangeTarf); 
 }
 
if (Meter.Mode<2)
 {
 menu.removeItem(R.id.mnuResetMeter);
 menu.removeItem(R.id.mnupobResume);
 menu.removeItem(R.id.mnuPauseWaiting);
 }
else
 {
	if (EBcon.IsWaitingPaused())
	{
		//Pause Waiting
		
		MenuItem item = menu.findItem(R.id.mnuPauseWaiting);
			item.setTitle("Resume Waiting"); 
		
	
	}
 }

 if (app.MeterManualWait==false) menu.removeItem(R.id.mnupobwait);

 boolean Extras=job.JobTariff.ExtrasEnabled1;
 if (Extras==false) menu.removeItem(R.id.mnupobExtra1);

  Extras=job.JobTariff.ExtrasEnabled2;
 if (Extras==false) menu.removeItem(R.id.mnupobExtra2); 
 
 Extras=job.JobTariff.ExtrasEnabled2;
 if (Extras==false)
 {
	Extras=job.JobTariff.ExtrasEnabled1;
	if (Extras==false) menu.removeItem(R.id.mnupobExtraClr);
 }
    
    
    
    
    
    
        return true;

        }
 
     

		/**
		 * Refreshes the shared header and then the meter display.
		 */
		private void updatehead()
		{
			((APPEasybook) getApplicationContext()).UpdateHead(this);
			DisplayMeter();
		  }
	 
		  /**
		   * The only place Key1Mode changes, so button text and action stay in step.
		   */
		  private void SetKey(String KeyTxt,int mode)
		  {
		   Key1Mode=mode;
		   Button btn1 =(Button)findViewById(R.id.CmdBut1);
           btn1.setText(KeyTxt);
		  }
		  
		  /**
		   * Marks the job as soon clear, sends an SC status with the destination area, starts the
		   * Back2POB countdown, and turns the button into Clear (mode 1) with job status 4.
		   */
		  private void SoonClear(boolean Auto)
		  {
	    APPEasybook app = (APPEasybook) getApplicationContext();
	    ClsJob Jb=app.GetJob();
	    
	    Back2POB=app.Settings.MaxSoonClr*4;
	    EBcon.StatusUpdate("SC", ""+Jb.Dest3i);
	    Jb.doneSoonClr=true;
	    ShowDestInfo(Jb);
	    app.SetStatus("Soon Clear");
	    SetKey("Clear",1);
	    app.UpdateHead(this);
	    app.SetJobStatus(4);
		  }
		  
		  /**
		   * Runs the checks that must pass before clearing: meter still on, moving while that is
		   * barred, under the minimum on-board time, outside the destination area, or out of fence
		   * range. Each failure shows a toast and returns; only when all pass is GoClear called.
		   * With MinPOB 5 and LAPTrueMin 3, clearing is refused.
		   */
		  private void GoClearMan()
		  { 
			APPEasybook  app = (APPEasybook) getApplicationContext();
	   	
		
			
		if (app.Settings.LocMeterLine)
		{
         if (app.IsMeterOn)
         {
        		Toast toast66 = Toast.makeText(this,"Clear Meter",Toast.LENGTH_SHORT);
        		toast66.show(); 
        		return;
         }

		}
		
		  if (app.Settings.NoClearWhileMobile) if (EBcon.AmIMobile()) 
		    
		    {
	  		 Toast toast = Toast.makeText(this,"No Clearing Whilst Mobile",Toast.LENGTH_SHORT);
	  			toast.show(); 
	  		return;
		    } 
		  
		  
		 if (app.Settings.MinPOB>0) 
         {
          Log.e("Easybook","******* LAP TIME = "+app.LAPGet());
          if (app.Settings.MinPOB>app.LAPTrueMin)
          {
     		 Toast toast = Toast.makeText(this,"Under Minimum POB Time",Toast.LENGTH_SHORT);
      			toast.show(); 
      		return;
          }
         }

	    ClsJob Jb;
	    Jb=app.GetJob();
		  // Check if in Dest Area
		if (app.Settings.NoClearOutsideDestZone) if (app.CurrentArea !=Jb.Dest3i) 
	    
	    {
 		 	Toast toast = Toast.makeText(this,"Clear In Destination Area",Toast.LENGTH_SHORT);
  			toast.show(); 
  			return;
	    } 
		
		
		// CheckDist refreshes EnableClear from the current distance just before it is tested.
		CheckDist();
		if (Jb.EnableClear==false)
		{
    		Toast toast = Toast.makeText(this,"Not In Range Of Drop Of Point",Toast.LENGTH_SHORT);
     		toast.show(); 
     		return;
		}
		
		
		
		
		
		GoClear();
	}
		  
	 /**
	  * Completes the job in stages. Each pending requirement (signature, docket, price, mileage,
	  * waiting) opens its screen and returns, clearing its own flag first, except the signature
	  * flag, which the DMSIGNATURE handler clears; the receiver then calls GoClear again to move
	  * to the next stage. With nothing pending it sends the collected data and either requests
	  * mileage pricing or sends the clear.
	  */
	 private void GoClear()
	 {
		 APPEasybook  app = (APPEasybook) getApplicationContext();
		 ClsJob Jb;
		 Jb=app.GetJob();
		 
		 Jb.IsComplete=true;

		 if (Jb.ReqSig) 
		{
			 Intent inty2 = new Intent(this,CaptureSignature.class);
	          startActivity(inty2);
          return;
		} 
		 if (Jb.ReqDocket)
		 {
			 Jb.ReturnPriceInfo=true;
	         Jb.ReqDocket=false;
	         app.KeyType=7;
	        
	        	   	Intent h2 = new Intent(this,MKeypad.class);
	           startActivity(h2);
	        return;
		 
		 }

	 if (Jb.ReqPrice)
	 {
		 Jb.ReturnPriceInfo=true;
         Jb.ReqPrice=false;
         app.KeyType=4;
         Intent h2 = new Intent(this,MKeypad.class);
	     startActivity(h2);
        return;
	 }
	 if (Jb.ReqMileage)
	 {
		 Jb.ReturnPriceInfo=true;
         Jb.ReqMileage=false;
         app.KeyType=5;
         Intent h2 = new Intent(this,MKeypad.class);
	     startActivity(h2);
        return;
	 }
	 if (Jb.ReqWaiting)
	 {
		 Jb.ReturnPriceInfo=true;
         Jb.ReqWaiting=false;
         app.KeyType=6;
         Intent h2 = new Intent(this,MKeypad.class);
	     startActivity(h2);
        return;
	 }
	 
	 String mls,Cmls,CTim;
     mls=String.format("%.3f", EBcon.TripGetDist());
     Cmls=String.format("%.3f", EBcon.GetTripCharDist());
     CTim=""+EBcon.GetTripCharTime();
    ClsPacket pak=new ClsPacket();
     ClsPacket packet;
     
   
     // Signature points are written inside an SData block, with the width header added before the
     // block closes.
     if (Jb.GotSig)
     {
     	packet=new ClsPacket();
     	packet.AddHeader("signed", Jb.SigName);
     	packet.AddHeader("jid", Jb.Jid);
 		
     	packet.BlockOpen("SData");
     	for (int cnt=0;cnt<Jb.SigDataSize;cnt++)
 		{
     		packet.BlockWrite(Jb.SigData[cnt]);
     	}
     	packet.AddHeader("wid", Jb.SigDataWidth);
     	packet.BlockClose();
     	
     	EBcon.SendPacket("Signature",packet);
 		
     }
     
     // Prices entered through the keypad are sent as PriceJob.
     if (Jb.ReturnPriceInfo)
     {
    	 packet=new ClsPacket();
    	 packet.AddHeader("signed", Jb.SigName);
    	 packet.AddHeader("docket", Jb.DocketNum);
         packet.AddHeader("price", Jb.PricedAt);
         packet.AddHeader("waiting", Jb.WaitingAt);
         packet.AddHeader("mileage", Jb.MileageAt);
         packet.AddHeader("Tmls", mls);
         packet.AddHeader("jid", Jb.Jid);
         EBcon.SendPacket("PriceJob", packet);
     }
     else if (app.Settings.LocShowMiles) if (PriceStatus==0)
     {
         
         pak.AddHeader("Tmls", mls);
         if (Jb.doneWaitRet) pak.AddHeader("WRmls", Jb.WaitMilage);
         pak.AddHeader("ChgDist", Cmls);
         pak.AddHeader("ChgWait", CTim);
         pak.AddHeader("Psta", "Unp");
         pak.AddHeader("jid", Jb.Jid);
         pak.AddHeader("CTyp", Jb.CarType);
         pak.AddHeader("Tarf", Jb.Tariff);
         if (OnClearMode.compareTo("")!=0) {
        	 Log.i("Easybook","ClearMode="+OnClearMode);
 			pak.AddHeader("OnCl", OnClearMode);}
         EBcon.SendPacket("PrbyMls", pak);
         PriceStatus=1;
         
    	 TextView otxt=(TextView)findViewById(R.id.TxtMilage);
 		
         otxt.setText("Pricing Job "+mls+" Miles");
         otxt.setTextSize(20);
         
         Jb.doneSoonClr=true;
          SetKey("Clear",1);
    	  app.SetJobStatus(4);
    	  app.SetStatus("Completed");
    	  return;
    	  
     }
 
     // First call wraps up the job and redraws; mode 2 and above stop there, so a second press
     // sends the clear, while mode 1 sends it in the same call. The packet carries extras, price,
     // waiting divided by 60 and total miles.
     if (Meter.Mode>0)
     {
      if (Jb.WrapUp==false)
      {
       SetKey("Clear",1);
       Jb.WrapUp=true;
       DisplayMeter();
       app.HoldOff=1;
       ShowDestInfo(Jb);
       if (Meter.Mode>1)
       {
    	   app.HoldOff=1;
    	   return;
       }
      }
      
      pak.AddHeader("Mextras",Meter.MeterExtras);
      pak.AddHeader("Mprice",Meter.MeterPrice);
      pak.AddHeader("Mwait",""+(Meter.MeterWaiting/60));
      pak.AddHeader("Tmls",mls);
      pak.AddHeader("Psta","Met");
      if (Jb.isAccount ) pak.AddHeader("Jtyp","AC");
      if (OnClearMode.compareTo("")!=0) {
     	 Log.i("Easybook","ClearMode="+OnClearMode);
  			pak.AddHeader("OnCl", OnClearMode);}
      EBcon.StatusUpdatePacket("Cl", ""+app.CurrentArea,pak);
     }
     else
     {
    	 if (OnClearMode.compareTo("")!=0) {
        	 Log.i("Easybook","ClearMode="+OnClearMode);
        	 EBcon.StatusUpdateEx("Cl","" + app.CurrentArea,"OnCl", OnClearMode);
         }
         else EBcon.StatusUpdate("Cl","" + app.CurrentArea);
     }
     
     // Final steps: status set, job archived to history and emptied, ticks stopped and the screen
     // closed.
     app.SetStatus("Clear");
     app.SetJobStatus(0);
     app.SaveToJobHistory(Jb.GetArchive(1));
     Jb.ClearJob();
     app.TickEnable=false;
     finish();
	 }
	 
	 
	 /**
	  * If the gesture library fails to load, no listener is attached and gestures are ignored.
	  */
	 private void LoadGestLibs()
     {
     	
     	 mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
          if (!mLibrary.load()) 
             {
          
              return;
             }

          GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
          gestures.addOnGesturePerformedListener(this);
    	}
 

     /**
      * Acts only when the best prediction scores above 2.0, its bounding box is at least 40 in
      * both height and width, and its name is "gestz"; it then shows the message overlay with type
      * 99 in a new task.
      */
     public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) 
     {
     	
   	 ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
         if (predictions.size()>0)
        {
          if (predictions.get(0).score>2.0)
            { 
                String action = predictions.get(0).name;
                if (gesture.getBoundingBox().height()<40) return;
                if (gesture.getBoundingBox().width()<40) return;
             if (!"gestz".equalsIgnoreCase(action)) return;
            
           APPEasybook app = (APPEasybook) getApplicationContext();
           app.MsgBody="REJECTED DEVICE PLEASE CONTACT OFFICE";
    		app.MsgType=99;
    	
    		
    			Intent intentx=new Intent(this,MsgOverlay.class);
			      intentx.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			     
			      startActivity(intentx);
            }
         }
             
 
    }
	    /**
	     * Returns true when the drop point is further than the fence distance. A zero fence or
	     * destination type 0 returns false; type 2 adds FenceResExtra, so a fence of 200 with an
	     * extra of 100 and a distance of 250 returns false.
	     */
	    private boolean CheckOutsideFence(int FenceDist,ClsJob Jb)
	    {
	     float Dist;
	     if (FenceDist==0) return false;
	     if (Jb.DestTypeCode==0) return false;
	    
	     if (Jb.DestTypeCode==2)
	     {
	    	 APPEasybook app = (APPEasybook) getApplicationContext(); 
	    	 FenceDist=FenceDist+app.FenceResExtra;
	     }
	     
	     Dist=EBcon.GetDistanceTo(Jb.OSdrop);
	     
	   if (Dist>FenceDist) return true;
	   return false;
	   
	   
	   
	   
	  }
	    private void ShowDist()
	    {
	     TextView t3 =(TextView)findViewById(R.id.Jbcomments);
	     t3.setText("Dist = "+DistToFence); 
	    }
	    /**
	     * Decides EnableClear. Clearing is allowed outright when fence clearing is off, the
	     * destination type is 0 or GPS is not good. Otherwise a distance of -2 returns before any
	     * threshold is applied; a distance under FenceClearing plus the type 2 extra enables
	     * clearing, for example 150 plus 50 gives 200. EnableClear is not reset to false here, so
	     * once set it stays set. If soon clear is pending and the soon-clear fence is set, coming
	     * within it triggers soon clear.
	     */
	    private void CheckDist()
	    {
	    		APPEasybook app = (APPEasybook) getApplicationContext();
		    	ClsJob Jb  = app.GetJob();
		    
		    	
		    	if (app.FenceClearing==0){Jb.EnableClear=true;return;}
		    	
		    	if (Jb.DestTypeCode==0) {Jb.EnableClear=true;return;}
		    	
		    	
		    	if (EBcon.IsGPSGood()==false) {Jb.EnableClear=true;return;}
		    	
		    	float dist;
		    	float Def;
		    	Def=0;
		    	
		    	
		    	if (Jb.DestTypeCode==2) Def=app.FenceResExtra;
		    	
		    	
		    	
		    	
		    	dist=EBcon.GetDistanceTo(Jb.OSdrop);
		    	DistToFence=dist+" ENClear:"+Jb.EnableClear;
	 
		    	if (dist==-2) return;
		    	
		    	 
		    	
		    	if (dist<(app.FenceClearing+Def))
		    	{
		    		
		    		
		    		Jb.EnableClear=true;
		    	}
	 
		    	
		    	if (Jb.doneSoonClr==false && app.FenceSoonClear>0)
		    	{
		    		if (dist<(app.FenceSoonClear+Def))
		    		{
		    			
		    			app.PlaySFX(9);
		    			SoonClear(true);
		    			app.HoldOff=5;
		    		}
		    	}
		    	
		    	
		    	
		    	Log.i("Easybook","Fence Distance="+dist+"m > "+Jb.OSpick);
		    	
		    	 DistToFence=dist+" ENClear:"+Jb.EnableClear;
	    }
		   
	 

		   
		   /**
		    * Shows the scroll hint label only while the content is taller than the scroll view.
		    */
		   private void WarnScrollable()
		   {
		     ScrollView sv = (ScrollView)findViewById(R.id.scrollView1);
		     TextView lbl=(TextView)findViewById(R.id.lblScroll);
		     if (canScroll(sv)) lbl.setVisibility(View.VISIBLE); 
		      else  lbl.setVisibility(View.GONE); 
		   }
		  

		     /**
		      * True when the first child plus top and bottom padding is taller than the view: a
		      * view of 800 with a child of 780 and padding 10 and 20 gives 810, so it can scroll.
		      */
		     private boolean canScroll(ScrollView sview) 
		     {
		      boolean res = false;
		      View child = sview.getChildAt(0);
		      if (child != null) 
		       {
		        int childHeight = child.getHeight();
		        if (sview.getHeight() < childHeight + sview.getPaddingTop() + sview.getPaddingBottom()) res = true;
		       }
		      return res;
		     }
		   
		   
		   
		   
		   
          
	
	 
	/**
	 * Handles the connection's broadcasts by action name. A null or empty action is ignored; each
	 * matching block below runs independently for the same intent.
	 */
	private BroadcastReceiver mGenReceiver = new BroadcastReceiver() 
	{
    	
    	public void onReceive(Context context, Intent intent) 
    	{
    	   String cmds;
    	   ClsJob Jb;
    	   APPEasybook app;
    	   
    	   
    	
    	try
    	{
                    
    		 cmds = intent.getAction(); 
    		 if (cmds.contentEquals("")) return;
    	}
    	catch (Exception exx) 
	    {
		 return;
	    }    
    		 // Payment items are refreshed on every broadcast so a Stripe state change reaches the
    		 // menu.
    		 SetCardMenu();
    		 // Catch Signature 
 		    if(cmds.equals("DMSIGNATURE"))
 		    {
 		    	// Returned Signature DMSIGNATURE
 		     String Returned;
         	try
         	{
         	Returned=intent.getStringExtra("Datamaster.co.uk.Pack");
            if (Returned.contentEquals("")) Returned="";
         	}
         	catch (Exception ex2) 
        	 {
        	Returned="";
        	 }
 	       // Only "OK" counts: the signature is marked received, the request flag cleared, and
 	       // GoClear resumes at its next stage.
 	       if (Returned.contentEquals("OK")) 
 	        {
 	  
 	         Jb=((APPEasybook) getApplicationContext()).GetJob();
 	         Jb.GotSig=true;
 	         Jb.ReqSig=false;
 	         
 	         GoClear();
         
 		}
 	 }
    		   
   		 // Stores a keypad value by its tag, then continues GoClear unless the tag is a loyalty
   		 // card, a tariff or a card detail, which return first. For example "price" stores the
   		 // second extra into PricedAt, and GoClear then opens the next required keypad or sends
   		 // PriceJob.
   		 if(cmds.equals("KEYPAD"))
		 {
		 String Returned;
 			
		Jb=((APPEasybook) getApplicationContext()).GetJob();
    			
		try
     	{
     	Returned=intent.getStringExtra("Datamaster.co.uk.Pack");
     	if (Returned.contentEquals("")) return;
     	}
     	catch (Exception ex2) 
    	 {
    	 return;
    	 }
      Log.e("Easybook","ME:VALUE "+Returned);
      if (Returned.contentEquals("price")) Jb.PricedAt=intent.getStringExtra("Datamaster.co.uk.Pack2");
      if (Returned.contentEquals("mileage")) Jb.MileageAt=intent.getStringExtra("Datamaster.co.uk.Pack2");
      if (Returned.contentEquals("docket")) Jb.DocketNum=intent.getStringExtra("Datamaster.co.uk.Pack2");
      if (Returned.contentEquals("wtime")) Jb.WaitingAt=intent.getStringExtra("Datamaster.co.uk.Pack2");
      if (Returned.contentEquals("extras")) Jb.ExtrasAt=intent.getStringExtra("Datamaster.co.uk.Pack2");
      
      if (Returned.contentEquals("Lcard"))
	   {
	    	 Jb.LCard=intent.getStringExtra("Datamaster.co.uk.Pack2");
	    	
		    	ClsPacket pak2=new ClsPacket();
		       	pak2.AddHeader("CardNo", intent.getStringExtra("Datamaster.co.uk.Pack2"));
		    	pak2.AddHeader("JID", Jb.Jid);
		       	pak2.AddHeaderFront("Ty", "LCard"); 
		    	
		    	
		    	
		       	EBcon.SendRawPacket(pak2);

	   // Send Loyalty Card to Server
	   return;
	   }
      
      if (Returned.contentEquals("Tariff"))
	   {
    	  Log.e("Easybook", "GET TARIFF "+intent.getStringExtra("Datamaster.co.uk.Pack2"));  
	    	
   		 ClsPacket pak2=new ClsPacket();
	
    	pak2.AddHeader("Tariff", intent.getStringExtra("Datamaster.co.uk.Pack2"));
    	pak2.AddHeader("JID", Jb.Jid);
    	pak2.AddHeader("req", "TfC");
    	pak2.AddHeaderFront("Ty","Rq"); 
    	
    	EBcon.SendRawPacket(pak2);
	   return;
	   }

	   if (Returned.contentEquals("CCNum")) return;
 		 // Collect Credit Card Details
	   if (Returned.contentEquals("CCExp")) return;
	   if (Returned.contentEquals("CCCVV")) return;
	   if (Returned.contentEquals("CCIssue")) return;
	   if (Returned.contentEquals("CCFare")) return;
	   
	  GoClear(); 
     
           } 
            
    		
    		  // Automatic soon clear on entering the destination area, used only when
    		  // distance-based soon clear is off (no soon-clear fence or destination type 0), so
    		  // the two triggers do not both run.
    		  if(cmds.equals("DMZONE")) 
    		    {
    			   app=(APPEasybook) getApplicationContext();
    			   if (app.Settings.AutoSoonClear)
    			   {
    			    Jb=app.GetJob();
    			    // Check that DestTypeCode changes it's behavior for Soon Clear
    				   if  ((app.FenceSoonClear==0)  ||  (Jb.DestTypeCode==0)  )
    				   {
    			    if (!Jb.doneSoonClr) 
    			    {
    			     if (app.CurrentArea==Jb.Dest3i)
    			     {   	
    			     app.PlaySFX(9);
    			    SoonClear(true);
    			    app.HoldOff=5;
    			    }
    			    }
    			    }
    			   }
    		   }   
    		   
    		     // Each poll checks the fence distance, refreshes the displays, repeats any forced
    		     // tariff request and counts Back2POB down; on reaching zero the job reverts to
    		     // POB and the soon-clear button comes back.
    		     if(cmds.equals("TIMERPOLLUPDATE"))
    		     {
    		      app=(APPEasybook) getApplicationContext();
    		      CheckDist();
    	          if (app.Settings.LocShowMiles == true) DisplayMiles();
    	          if (Meter.Mode>0)  DisplayMeter();
    	          
    	          Jb=app.GetJob();
    	          
    	          if (Jb.TariffMode==1) app.LoadJobTariff();
    	          if (Jb.TariffMode==1) EBcon.SendRawPacket(app.GetTarfReq());
    	          	 
    		       if (Back2POB>0)
    		       {
    		        Back2POB--;
    		        if (Back2POB==0)
    		        {
    		         
    		         // Reset to JOB
    		       	 app.PlaySFX(9);
    		         app.SetStatus("POB");
    		         // reset clear button
    		      
    		         EBcon.StatusUpdate("POB",""+Jb.Dest3i);
    		         
    		       
    		         if (app.Settings.UseSoonClear)SetKey("Soon Clear",0);
    		        
    		      
    		         Jb.doneSoonClr=false;
    		         
    		          ShowDestInfo(Jb);
    		        }
    		       }
    		 }
    		    	 // Server commands: FC clears the job, UJ redraws the updated job and
    		    	 // announces it, SPri shows the price.
    		    	 if(cmds.equals("DMCOMD")) 
 		     {
    			 String Returned;
    			 try
 	        	{
 	        	Returned=intent.getStringExtra("Datamaster.co.uk.Pack");
 	        	if (Returned.contentEquals("")) return;
 	        	}
 	        	catch (Exception ex3) 
 	       	 {
 	       	return;
 	       	 }
 	       
 	        if (Returned.contentEquals("FC"))
 	        {
 	         // OFF METER -Complete Job 
       	    GoClear(); 	
 	
 	        }
 	        if (Returned.contentEquals("UJ"))
	        {
	         app=(APPEasybook) getApplicationContext();
   		      
  	        
	         Jb=app.GetJob();
 	    
 		   RemoveBullets();
	      ShowJobInfo(Jb);
	      
	      SayDest();
 	        Log.e("Easybook","ME: ********** UPDATE JOB ***********");
 	        }
 	       
 	      if (Returned.contentEquals("SPri"))
	        {
	    	  app=(APPEasybook) getApplicationContext();
    	      Jb=app.GetJob();
    	      
    	      TextView pp=((TextView)findViewById(R.id.tvMeterPrice));
    	      pp.setText("£"+Jb.PricedAt);
    	      TextView otxt=(TextView)findViewById(R.id.TxtMilage);
    	      
    	      otxt.setTextSize(30);
    	      
    	      if (app.ScrStyle==R.style.Theme_Night) otxt.setTextColor(Color.GREEN);
    	      else otxt.setTextColor(getResources().getColor(R.color.myDarkGreen));
    	      otxt.setText("Priced At £"+Jb.PricedAt);
    	    
	          // The next 10 mileage refreshes are skipped so the price stays visible.
	          PriceDispHoldoff=10;
	          
	          // A part price returns to the unpriced state so the readout resumes; a full price
	          // sets state 2 and HoldOff 1 so the next clear press is accepted.
	          if (PartPriced) 
	          {
	        	  PartPriced=false;
	        	  PriceStatus=0;
	          }
	          else 
	          {
	        	  app.HoldOff=1;
        	      PriceStatus=2;
	          }

  	       }  
 		     }
 	 
 	     // Ticks only refresh the displays; fence and countdown work happens on poll updates.
 	     if(cmds.equals("TIMERTICKUPDATE"))
		     {
		      app=(APPEasybook) getApplicationContext();
		      if (app.Settings.LocShowMiles == true) DisplayMiles();
		      if (Meter.Mode>0)  DisplayMeter();
		     }
 	     
 	       if(cmds.equals("EVENT")) {
 	        
 	        String Returned;
 	        try
 	        	{
 	        	Returned=intent.getStringExtra("Datamaster.co.uk.Pack");
 	        	if (Returned.contentEquals("")) return;
 	        	}
 	        	catch (Exception ex3) 
 	       	 {
 	       	return;
 	       	 }
 	       
 	        // A cancellation after pickup prepends a warning to the comments, shows it and reports
 	        // it to the base.
 	        if (Returned.contentEquals("CAN"))
 	        {
 	         app=(APPEasybook) getApplicationContext();
 	         app.PlaySFX(11);
 	         app.ShowToast=true;
 	         app.ShowToastMsg = "CHECK WITH BASE ABOUT THIS JOB";
 	         Jb=app.GetJob();
 	         Jb.Comments="CHECK WITH BASE ABOUT THIS JOB\r"+Jb.Comments;
 	         TextView jttm=(TextView)findViewById(R.id.Jbcomments);
 	         jttm.setText(Jb.Comments);
 	        
 	         ClsPacket Lnk = new ClsPacket();
 	         Lnk.AddHeader("Type", "WarnF");
 	         Lnk.AddHeader("text", "CAR "+app.CarNum+" JOB HAS BEEN CANCELLED BUT HAS ALREADY PICKED UP CUSTOMER");
 	         EBcon.SendPacket("RINFO", Lnk);

 	        }
 	        
 	        
 	      }
 		    
 		    if (cmds.equals("DMHEAD"))
 	        {
 		     updatehead();
 	        }
 		    
 		   // With the meter line setting on, a meter-off event calls GoClear directly, without
 		   // GoClearMan's checks.
 		   if (cmds.equals("DMEMETEROF"))
	        {
		    app=(APPEasybook) getApplicationContext();
		    if (app.Settings.LocMeterLine)GoClear();
	        }
    
  }
};

	
}
