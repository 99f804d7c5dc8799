/*
 * Runs the screen a driver sees while heading to a job's pickup. It reads the current job from the
 * application object, fills the layout with job details, bullet facts and multi-pickup or
 * multi-drop address rows, and drives one main button whose action depends on Key1Mode: ring back,
 * recording the next pickup, passenger on board, or ticket entry. Broadcasts received through the
 * EBcon binding redraw the meter and recheck the geofence distance, which can trigger an automatic
 * POB. They also apply base commands such as forced POB, no show, job return and cancel. Most
 * paths end by setting job status on the application object and then starting srnPOB or finishing
 * the activity.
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
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class srnOnRoute extends Activity implements GestureOverlayView.OnGesturePerformedListener 
									,PopupMenu.OnMenuItemClickListener{
	
	/**
	 * Connection helper, bound with mGenReceiver in onCreate and unbound in onDestroy. Status
	 * updates, packets, trip distance and time, and GPS and distance queries all go through it.
	 */
	private ClsEasybookInf EBcon = new ClsEasybookInf();
	
	/*
	 * Key 1 
	 * 0 : POB
	 * 1 : Ringback
	 * 10 : 1st POB
	 * 33 : Ticket
	 */
	private int Key1Mode;
	/**
	 * True when the screen is opened while the application job status is above 2. The main button
	 * then only returns to srnPOB, CmdBut2 is hidden, poll broadcasts skip fence checks and the
	 * options menu stays empty.
	 */
	private boolean PeekingPOB;
	
	//Meter Stuff
	ClsMeter Meter;
	/**
	 * Set by ShowMeter and only reset in onCreate. Tick and poll broadcasts redraw the meter only
	 * while it is true.
	 */
	private boolean MeterVis;
	
	//Gest Stuff
	GestureLibrary mLibrary;
	
	//for checking dist
	private String DistToFence;
	
	//waypoint counter
	private int WayPtCnt;
	
	/**
	 * The window flags and theme are applied before setContentView. Gestures and the receiver are
	 * then wired up, and the job is shown, which can change Key1Mode through SetKey. Only after
	 * that are the meter created and the pickup spoken.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The job state this screen acts on lives on the ClsJob returned here, and its flags
		// (EnablePOB, doneRingback, POBDone and others) are changed directly on that object.
		APPEasybook myApp = ((APPEasybook) this.getApplicationContext());
		ClsJob j = myApp.GetJob();

        requestWindowFeature(Window.FEATURE_NO_TITLE);  //remove title bar

    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    	WindowManager.LayoutParams.FLAG_FULLSCREEN);  //Remove notification bar
    	
    	//add flag for no screen timeout if meter on
    	if (myApp.MeterModeStd > 0 && j.isMultiPick) {
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}
    	
        //Set Screen mode
        this.setTheme(myApp.ScrStyle);
                
		setContentView(R.layout.onroute);

		LoadGestLibs();

		// Reset before ShowJobInfo, which may move it to 10 for multi pick or 1 for ring back
		// through SetKey.
		Key1Mode=0;
		//way point counter
		WayPtCnt=0;
		
		// Registers mGenReceiver. Every broadcast handled below depends on this call, which is
		// paired with UnBindMe in onDestroy.
		EBcon.BindMe(this,mGenReceiver); 

		myApp.ClearStack();
				
		ShowJobInfo(j);
		
		// Shows "??" until CheckDist has computed a distance.
		DistToFence="??";
		
		Meter = new ClsMeter(this,myApp.MeterModeStd);
		MeterVis=false;
		
		SayPick();
		
		// A status above 2 puts the screen into peek mode. The status, fence and hold-off setup
		// below is skipped and the key is forced to "Back".
		if (myApp.JBStatus > 2) {
			//If returning to this screen
			Log.i("Easybook","ME:IsPeeking");
			PeekingPOB=true;
			SetKey("Back",0);
			return;
		} else {
			PeekingPOB=false;
			// After a ring back the key becomes POB. Ticket jobs then override it with Ticket,
			// because the later SetKey call wins.
			if (j.doneRingback) {
				myApp.SetStatus("Soon Clear");
				SetKey("POB",0);
				if (j.isTicketReq){
					SetKey("Ticket",33);
				}
			} else {
				myApp.SetStatus("On Route");
			}
			
			updatehead();
			//deal with pob fence
			if (myApp.FenceMinPOB==0) {
				j.EnablePOB=true;
			}
			if (myApp.FenceRingBack==0) {
				j.EnableRingBack=true;
			}
			if (j.isMultiPick) j.EnablePOB=true;
			//short hold off unless a ticket is required
			if (!j.isTicketReq){
				myApp.HoldOff=2;
			}
		}
			
		WarnScrollable();
	}

	/**
	 * With a customer name the text becomes "Pick Up <name>, At <street>, <area>", otherwise "Pick
	 * Up <street>, <area>". Each step sits in its own try, so a failing abbreviation or area
	 * lookup keeps the earlier text, which may be empty. Speech happens only when TtsJobDet is
	 * set.
	 */
	private void SayPick(){
		APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		ClsJob j = myApp.GetJob();

		String sVal=""; 
		try {
			sVal="Pick Up " + myApp.Speech.CheckAbv(j.Pick1)+", "+myApp.GetAreaName(j.Pick3i);
		} catch (Exception e) {
		}
		if (!j.CustName.contentEquals("")) {
			try {
				sVal="Pick Up " + j.CustName +", At "+ myApp.Speech.CheckAbv(j.Pick1)+", "+myApp.GetAreaName(j.Pick3i);
			} catch (Exception e) {
			}
		}
		try {
			if (myApp.Settings.TtsJobDet) myApp.Speech.Say(sVal);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sets both the main button caption and the mode cmdClick dispatches on. In peek mode the
	 * caption is forced to "Back" and CmdBut2 is hidden, and mode 33 sets HoldOff to 1. Each call
	 * replaces the last, so callers put the Ticket call last.
	 */
	private void SetKey(String Tx,int Mode){
		Key1Mode=Mode;
		if (PeekingPOB) {
			Button b;
			b = (Button) findViewById(R.id.CmdBut2);
			b.setText("Back");
			b.setVisibility(View.GONE);
			Tx="Back";
		}
		
		if (Mode==33){
			APPEasybook myApp = (APPEasybook) this.getApplicationContext();
			myApp.HoldOff=1;
		}
		
		Button b1;
		b1 = (Button) findViewById(R.id.CmdBut1);
		b1.setText(Tx);
	}
		
	/**
	 * Fills the fixed labels, then appends bullets and address rows. AddBullet and AddiAddress
	 * only append, so the "UJ" update calls RemoveBullets first, while onResume rebuilds the
	 * layout before calling this.
	 */
	private void ShowJobInfo(ClsJob j){
		Log.i("Easybook","ME:Dispaly Job Info");
		TextView txBx;
		APPEasybook myApp = (APPEasybook) this.getApplicationContext();
				
		txBx = (TextView) findViewById(R.id.JbName);
		txBx.setText(j.CustName);
		
		txBx = (TextView) findViewById(R.id.JbTime);
		// The booked time is shown for prebooked jobs or when ShowASAP is set; otherwise the label
		// reads "ASAP".
		if (j.isPrebooked || myApp.Settings.ShowASAP) {
			txBx.setText(j.PTime);
		} else {
			txBx.setText("ASAP");
		}
		
		txBx = (TextView) findViewById(R.id.jbPick1);
		txBx.setText(j.Pick1);
		
		txBx = (TextView) findViewById(R.id.jbPick2);
		txBx.setText(j.Pick2);
		
		String sVal;
		sVal=myApp.GetAreaName(j.Pick3i);
		try {
			// Adds the pickup postcode in brackets after the area name, for example "Town" and
			// "AB1" give "Town (AB1)". The try absorbs a null PCpick.
			if (!j.PCpick.contentEquals("")) sVal += " (" + j.PCpick + ")";
		} catch (Exception e){}
		txBx = (TextView) findViewById(R.id.jbPick3);
		txBx.setText(sVal);
		
		if (myApp.Settings.ShowDest) {
			txBx = (TextView) findViewById(R.id.JbDest);
			txBx.setText("Destination");
			try {
				txBx = (TextView) findViewById(R.id.JbDest1);
				txBx.setText(j.Dest1);
				// Empty destination lines are hidden rather than left blank.
				if (j.Dest1.contentEquals("")) txBx.setVisibility(View.GONE);
			} catch (Exception e){}
			
			try {
				txBx = (TextView) findViewById(R.id.JbDest2);
				txBx.setText(j.Dest2);
				if (j.Dest2.contentEquals("")) txBx.setVisibility(View.GONE);
			} catch (Exception e){}
			

			
			try{
				txBx = (TextView) findViewById(R.id.JbDest3);
				txBx.setText(myApp.GetAreaName(j.Dest3i));
			} catch (Exception e){}
			
		} else {
			txBx = (TextView) findViewById(R.id.JbDest);
			txBx.setText("");
			
			txBx = (TextView) findViewById(R.id.JbDest1);txBx.setVisibility(View.GONE);
			txBx = (TextView) findViewById(R.id.JbDest2);txBx.setVisibility(View.GONE);
			txBx = (TextView) findViewById(R.id.JbDest3);txBx.setVisibility(View.GONE);
		}
		
		txBx = (TextView) findViewById(R.id.Jbcomments);
		txBx.setText(j.Comments);
		
		//Bullets
		try {
			if (!j.CarType.contentEquals("")) AddBullet("Vehicle Type "+j.CarType);
		} catch (Exception e){}
		
		if (j.isPrebooked) AddBullet("Prebooked");
		if (j.isAccount)  AddBullet("On Account "+j.Account);
		if (!j.AccountRef.contentEquals(""))  AddBullet("Ref : "+j.AccountRef);
		if (j.isAccount || myApp.Settings.AlwaysShowJID) AddBullet("Job ID "+j.Jid);
		if (j.isRegular)  AddBullet("Regular Customer");
		if (j.isTicket)   AddBullet("Ticket Job");
		if (j.isFixedPrice && ! j.SentPrice.contentEquals("")) AddBullet("Fixed Price "+j.SentPrice);
		if (j.isQuotedPrice && ! j.SentPrice.contentEquals("")) AddBullet("Estimated Price "+j.SentPrice);
		if (j.isMultiDrop) AddBullet("Multiple Drops");
		
		// Pick1 with its area is listed as pickup 1, then each non-empty MPick[1] to MPick[5] as
		// pickups 2 to 6, so MPick needs at least six entries. The key moves to "1st Pickup" in
		// mode 10.
		if (j.isMultiPick) {
			AddBullet("Multiple Pickups");
			AddAddress(j.Pick1+","+myApp.GetAreaName(j.Pick3i),1);
			for (int x=1;x<6;x++) {
				if (!j.MPick[x].contentEquals("")) AddAddress(j.MPick[x], x+1);
			}
			SetKey("1st Pickup",10);
		}
		
		if (j.isMultiDrop) {
			// Drops keep their own index 1 to 5. Drop 1 therefore gets no spacer bar even when
			// pickup rows come before it.
			for(int x=1;x<6;x++) {
				if (!j.MDrop[x].contentEquals("")) AddDropAddress(j.MDrop[x],x);
			}
		}
		
		// A ring back request overrides the multi pick key. Types 0, 1 and 2 all use mode 1 with
		// different captions, and any other type leaves the key as it was.
		if (j.ReqRingback) {  		
			switch(j.RingBackType) {
				case 0: SetKey("RING BACK",1);break;
				case 1: SetKey("TEXT BACK",1);break;
				case 2: SetKey("Arrived",1);break;
			}
		} else if (j.isTicketReq)  SetKey("Ticket",33);
		
		updatehead();
		
		WarnScrollable();
	}
	
	/**
	 * Empties both containers that ShowJobInfo appends to, so a rebuild does not duplicate rows.
	 */
	private void RemoveBullets(){
  		LinearLayout lli;
  		lli=(LinearLayout) findViewById(R.id.LLBullet);
  		lli.removeAllViews();
  		
  		lli=(LinearLayout) findViewById(R.id.LLMP);
  		lli.removeAllViews();
	}
	
	/**
	 * Each call makes LLBullet visible and appends one large text line, with no check for
	 * duplicates.
	 */
	private void AddBullet(String Snip){
		LinearLayout lli;
		lli=(LinearLayout) findViewById(R.id.LLBullet);
		lli.setVisibility(View.VISIBLE);
		
		TextView tv = new TextView(this);
		tv.setTextSize(24);
		tv.setText(Snip);
		tv.setPadding(0, 0, 15, 0);
		tv.setLineSpacing(1, 1);
		lli.addView(tv);
	}
	
	private void AddAddress(String Snip, int Index){
		AddiAddress(Snip,Index,"PickUp");		
	}
	
	private void AddDropAddress(String Snip, int Index){
		AddiAddress(Snip,Index,"Drop Off");		
	}
	
	/**
	 * Appends a small "<type> <index>" caption and a large address line to LLMP. Any index above 1
	 * gets a 5-pixel dark bar above it.
	 */
	private void AddiAddress(String Snip, int Index,String sType){
		LinearLayout lli;
		lli=(LinearLayout) findViewById(R.id.LLMP);
		
		//Spacer if not first
		if (Index>1) {
			View vSpace = new View(this);
			vSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5));
			vSpace.setBackgroundColor(Color.parseColor("#101040"));
			lli.addView(vSpace);
		}
				
		TextView tv = new TextView(this);
		tv.setTextSize(12);
		tv.setText(sType+" "+ Index);
		tv.setPadding(0, 0, 15, 0);
		tv.setLineSpacing(1, 1);
		lli.addView(tv);
		
		tv = new TextView(this);
		tv.setTextSize(24);
		tv.setText(Snip);
		tv.setPadding(0, 0, 15, 0);
		
		lli.addView(tv);
	}

	/**
	 * Reveals the LLMP address list. Multi pick jobs also hide the single pickup lines, because
	 * the list already includes pickup 1.
	 */
	private void ShowPage() {
		LinearLayout lli;
		lli=(LinearLayout) findViewById(R.id.LLMP);
		lli.setVisibility(View.VISIBLE);
		APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		ClsJob j = myApp.GetJob();
		
		if (j.isMultiPick) {
			TextView txBx;
			txBx = (TextView) findViewById(R.id.jbPick1);
			txBx.setVisibility(View.GONE);
			txBx = (TextView) findViewById(R.id.jbPick2);
			txBx.setVisibility(View.GONE);
			txBx = (TextView) findViewById(R.id.jbPick3);
			txBx.setVisibility(View.GONE);
		}
		
		WarnScrollable();
	}
	//------------------------------------------------
	/** Called when the activity is about to be destroyed. */
	@Override
	protected void onDestroy() {
	    Log.i("Easybook","ME:**Destroy**");
		// Pairs with BindMe in onCreate.
		EBcon.UnBindMe();
	    super.onDestroy();
	}

	
	/**
	 * Reloads the settings and rebuilds the whole layout, so the job info, key and meter are
	 * redrawn from the job flags. WayPtCnt is a field and keeps its value, so a resumed multi pick
	 * shows the right next caption.
	 */
	@Override
	protected void onResume(){
		APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		
		SharedPreferences settings = getSharedPreferences("EZBPrefs", MODE_PRIVATE);
		myApp.Settings.LoadSettings(settings);
		
		// setContentView replaces the view tree, so the gesture listener must be attached again to
		// the new overlay. The meter panel starts hidden.
		setContentView(R.layout.onroute);
		LoadGestLibs();
		
		LinearLayout lli;
		lli=(LinearLayout) findViewById(R.id.incMeter);
		lli.setVisibility(View.GONE);
		
		ClsJob j = myApp.GetJob();
		ShowJobInfo(j);
		
		// Uses the same key choice as after a ring back, except that multi pick jobs get "1st
		// Pickup" in mode 10.
		if (j.doneRingback) {
		  	if (j.isMultiPick) SetKey("1st Pickup",10);
		  	else SetKey("POB",0);
			if (j.isTicketReq){
				SetKey("Ticket",33);
			}
	    }
		
		// POBDone is set by GoPOBKey once a pickup has been recorded. The caption follows
		// WayPtCnt: 2 gives "3rd POB", and a value equal to MultCount+1 replaces it with "Final
		// POB" in mode 0. The meter is then shown again.
		if (j.POBDone) {
			Log.i("Easybook","ME:IsPOBDone");
			//if done pick ups
		  	if (!j.ReqRecMultiPnts) {
		  		SetKey("Final POB",0);
		  	} else {
		  		if (WayPtCnt==1) SetKey("2nd POB",10);
		  		if (WayPtCnt==2) SetKey("3rd POB",10);
		  		if (WayPtCnt==3) SetKey("4th POB",10);
		  		if (WayPtCnt==4) SetKey("5th POB",10);
		  		if (WayPtCnt==5) SetKey("6th POB",10);	  		
		  		if (WayPtCnt==(j.MultCount+1))SetKey("Final POB",0);
		  	}
		  	ShowPage();
		  	ShowMeter();
		  	DisplayMeter();
		  	//enable always as changed to a drop
		  	j.EnablePOB=true;

		}
	  		  	
		updatehead();
		
		super.onResume();
		
		WarnScrollable();
	}

	/**
	 * Shows and sets up the meter panel and draws it once. It then sets MeterVis so broadcasts
	 * keep it current, and sets TickEnable on the application.
	 */
	private void ShowMeter(){	
		APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		LinearLayout l;
		l=(LinearLayout) findViewById(R.id.incMeter);
		l.setVisibility(View.VISIBLE);
		
		Meter.SetupMeter();
		
		DisplayMeter();
		MeterVis=true;
		myApp.TickEnable=true;
	}
	
	/**
	 * Reads the charged distance and waiting time from EBcon and has the meter calculate from
	 * them. It then draws the meter with the current waiting and paused flags.
	 */
	private void DisplayMeter(){
		float fDist;
		long lWaitTime;
		
		fDist=EBcon.GetTripCharDist();
		lWaitTime=EBcon.GetTripCharTime();
		
		Meter.CalcMeter(fDist, lWaitTime);
		Meter.DisplayMeter(EBcon.IsWaitingTime(),EBcon.IsWaitingPaused());
		
		WarnScrollable();
	}
	
	/**
	 * Sends an "RPnt" packet carrying the job id and a label, for example "Pick2" for the second
	 * pickup.
	 */
	private void SendWayPoint(String sInfo){
		APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		ClsJob j = myApp.GetJob();
		
		ClsPacket p = new ClsPacket();

		p.AddHeader("JID",j.Jid);
		p.AddHeader("info",sInfo);
		EBcon.SendPacket("RPnt", p);		
	}
	
	/** Called when the user clicks a button */
	public void cmdClick(View view) {
		int id = view.getId();
		Intent intent=null;
		
		// In peek mode any button just reopens srnPOB and closes this screen.
		if (PeekingPOB) {
    		intent = new Intent(this, srnPOB.class);
    		startActivity(intent);
    		this.finish();
    		return;
		}
		
		APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		ClsJob j = myApp.GetJob();
		
		switch(id){
			case R.id.CmdBut1:
				// While HoldOff is above zero the main key only warns and does nothing else.
				if (myApp.HoldOff>0) {Toast.makeText(this, "Too Early?", Toast.LENGTH_SHORT).show();break;}
				// Mode 10 records the next pickup and mode 0 checks meter and fence before POB.
				// Mode 1 sends the ring back. Mode 33 opens the keypad, and its "TickEnt" reply in
				// mGenReceiver completes the POB.
				switch(Key1Mode) {
				case 10: GoPOBKey();
					break;
				case 0:
					//Check meter if used
					if (myApp.Settings.LocMeterLine){
						if (!myApp.IsMeterOn) {Toast.makeText(this, "Use Meter", Toast.LENGTH_SHORT).show();break;}
					}
					// CheckDist only ever sets EnablePOB to true, so once the car has been in
					// range the check keeps passing.
					if (myApp.FenceMinPOB>0) CheckDist(); else j.EnablePOB=true;
					if (!j.EnablePOB){ Toast.makeText(this,"Not In Range Of Pickup Point",Toast.LENGTH_SHORT).show(); break;}
					GoPOB();
		    		break;
				case 1:
					// SendRingback returns false on success, and only then does the key move on,
					// with a 5 hold-off. A refusal for distance returns true and leaves the key
					// unchanged.
					if (SendRingback() == false) {
						myApp.HoldOff=5;
						if (j.isMultiPick) SetKey("1st Pickup",10);
						else SetKey("POB",0);
						if (j.isTicketReq){
							SetKey("Ticket",33);
						}
					}
					break;
				case 33: 
					intent = new Intent(this, MKeypad.class);
					myApp.KeyType=33;
		    		startActivity(intent);
					return;
				}
				break;
		case R.id.CmdBut2:
			// The popup applies the same item removals as onCreateOptionsMenu, and its clicks are
			// routed through onMenuItemClick.
			PopupMenu popup = myApp.CreatePopUpMenu(this,R.id.CmdBut2);
			popup.setOnMenuItemClickListener(this);
			
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.onroutemnu, popup.getMenu());
			
			Menu m = popup.getMenu();
			
			if (!j.PickExI) m.removeItem(R.id.mnuorMoreI);
			if (!myApp.Settings.EnableLoyalCard) m.removeItem(R.id.mnuorLCard);
			if (!myApp.Settings.EnabledCustomerCall &&
					!myApp.Settings.EnabledCustomerRCall &&
						!myApp.EnableDriverDial) m.removeItem(R.id.mnuorCustDial);
			if (!j.ReqRingback) {
				Log.e("Easybook","ME:************** REMOVED MENU ***************");
				m.removeItem(R.id.mnuorringback);
			} else {
				// The "Others" item is dropped only inside the ring back branch. The ring back
				// item is dropped for any RingBackType above 0, where the main key already covers
				// text back and arrived.
				if (!j.isMultiPick && !j.isMultiDrop) m.removeItem(R.id.mnuOthers);
				if (j.RingBackType>0) m.removeItem(R.id.mnuorringback);
			}
			
			popup.show();
			break;
		}
	}

	@Override
	public void onBackPressed() {
	   // Back does not leave the screen; it repeats the spoken pickup.
	   SayPick();
	    return;
	}
	
	private void updatehead(){
		APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		myApp.UpdateHead(this);
	}
	
	//driver pressed ring back button
	private boolean SendRingback(){
		// Returns true when refused for distance. On success it sends "RB" with the current area,
		// marks doneRingback and sets job status 2.
		APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		ClsJob j = myApp.GetJob();
		
		if (myApp.FenceRingBack>0) CheckDist(); else j.EnableRingBack=true;
		if (!j.EnableRingBack) { 
			Toast.makeText(this, "To Far From PickUp Point", Toast.LENGTH_SHORT).show();
			return true;
		}
		EBcon.StatusUpdate("RB",""+myApp.CurrentArea);
		j.doneRingback=true;
		myApp.SetJobStatus(2);
		return false;		
	}
	
	/**
	 * Returns true to block POB when LocMeterLine is set and the meter is off, showing "Use
	 * Meter".
	 */
	private boolean CheckMeterPOB(){
		//Check meter if used
		APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		if (myApp.Settings.LocMeterLine){
			if (!myApp.IsMeterOn) {
				Toast.makeText(this, "Use Meter",
						Toast.LENGTH_SHORT).show();
				return true;
				}
		}
		return false;
	}
	
	/**
	 * With ReqRecMultiPnts, the first press resets the trip and shows the meter. Every press then
	 * increments WayPtCnt, copies it to MultPntDone and sends "PickN". With MultCount 2, presses 1
	 * and 2 show "2nd POB" and "3rd POB" with a 2 hold-off, and press 3 equals MultCount+1 and
	 * goes to full POB. Without multiple points, one press resets the trip and sets "Final POB"
	 * with a 5 hold-off.
	 */
	private void GoPOBKey(){
		//Key press of go pob
		APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		// This check repeats cmdClick's, because the menu and the meter-on broadcast call this
		// method directly.
		if (myApp.HoldOff>0) {Toast.makeText(this, "Too Early?", Toast.LENGTH_SHORT).show(); return;}
		ClsJob j = myApp.GetJob();
		// Setting both flags lets onResume rebuild the key from POBDone and WayPtCnt.
		j.doneRingback=true;
		//done a POB already?
		j.POBDone=true;
		
		myApp.SetJobStatus(2);
		
		if (j.ReqRecMultiPnts) {
			//just the the meter and send way point
			if (WayPtCnt==0) {
				Log.i("Easybook","TRIP-RESET BY WayPtCnt==0 Key");
				EBcon.TripReset();
				ShowMeter();
			}
			j.MultPntDone=WayPtCnt+1;
			WayPtCnt++;
			SendWayPoint("Pick"+WayPtCnt);
			if (WayPtCnt==1) SetKey("2nd POB",10);
	  		if (WayPtCnt==2) SetKey("3rd POB",10);
	  		if (WayPtCnt==3) SetKey("4th POB",10);
	  		if (WayPtCnt==4) SetKey("5th POB",10);
	  		if (WayPtCnt==5) SetKey("6th POB",10);
	  		//last pick up goes straight to pob
	  		if (WayPtCnt==(j.MultCount+1)){
	  			// A blocked meter check returns here, before ShowPage and SetStatusPOB, with
	  			// WayPtCnt already advanced.
	  			if (CheckMeterPOB())return;
	  			GoPOB();
	  			return;
	  		} 
	  		//good to add a pause here so can't dbl
	  		myApp.HoldOff=2;
			} else {
				Log.i("Easybook","TRIP-RESET BY 1stPOB - Key");
				EBcon.TripReset();
				SetKey("Final POB",0);
				//Change to final pob, dest fixed
				myApp.HoldOff=5;
				ShowMeter();
			}
			// Both non-final branches show the address list and send POB status while staying on
			// this screen.
			ShowPage();
			SetStatusPOB();
	}
	
	/**
	 * Sends POB status, then switches to srnPOB and finishes this activity.
	 */
	private void GoPOB(){
		SetStatusPOB();
		Intent intent = new Intent(this, srnPOB.class);
    	startActivity(intent);
    	this.finish();
	}
	
	/**
	 * Sets job status 3. For TariffMode 1 it loads the job tariff and sends its request packet. It
	 * then moves CurrentArea to the destination area and sends "POB" with Dest3 and the job id.
	 * The trip is reset unless the job is multi pick, whose trip GoPOBKey reset at the first
	 * pickup. LAPReset runs last.
	 */
	private void SetStatusPOB(){
    	APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		ClsJob j = myApp.GetJob();
		//might be getting a later tariff
    	myApp.SetJobStatus(3);
    	if(j.TariffMode==1) myApp.LoadJobTariff();
    	if(j.TariffMode==1){
    		ClsPacket p = myApp.GetTarfReq();
    		if (p==null) Log.i("Easybook","PACK IS NULL");
    		EBcon.SendRawPacket(p);
    	}
    	myApp.CurrentArea=j.Dest3i;
    	EBcon.StatusUpdate("POB",j.Dest3, j.Jid);
    	if (!j.isMultiPick){
      		Log.i("Easybook","TRIP-RESET BY ReqRecMultiPnts==false GoPOB");
      		EBcon.TripReset();
      	}
    	myApp.LAPReset();
	}

    /**
     * Popup clicks share the options menu handling.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
    	return onOptionsItemSelected(item);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In peek mode nothing is inflated, so the menu is empty.
		if (PeekingPOB) return true;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.onroutemnu, menu);

		APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		ClsJob j = myApp.GetJob();
		
		if (!j.PickExI) menu.removeItem(R.id.mnuorMoreI);
		if (!myApp.Settings.EnableLoyalCard) menu.removeItem(R.id.mnuorLCard);
		if (!myApp.Settings.EnabledCustomerCall &&
				!myApp.Settings.EnabledCustomerRCall &&
					!myApp.EnableDriverDial) menu.removeItem(R.id.mnuorCustDial);
		if (!j.ReqRingback) {
			Log.e("Easybook","ME:************** REMOVED MENU ***************");
			menu.removeItem(R.id.mnuorringback);
		} else {
			if (!j.isMultiPick && !j.isMultiDrop) menu.removeItem(R.id.mnuOthers);
			if (j.RingBackType>0) menu.removeItem(R.id.mnuorringback);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled item returns true, and unknown ids fall through to super.
		Intent intent;
		APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		ClsJob j = myApp.GetJob();
		
    	switch(item.getItemId()){
    	case R.id.mnuOthers:
    		ShowPage();
    		return true;
    	case R.id.mnuorreturn:
    		//Return the job
    		if (myApp.Settings.CIBWrongCar){
    	        //Return job
        		EBcon.MsgSend(101);
        		Toast.makeText(this, "Req Return Job",Toast.LENGTH_SHORT).show();
        		return true;
        	}
        	// Local return: sends "WC" with the area, archives the job as type 4, clears the
        	// status, replots, sets job status 0 and closes.
        	EBcon.StatusUpdate("WC",""+myApp.CurrentArea); 
        	myApp.SaveToJobHistory(j.GetArchive(4));
    		myApp.SetStatus("Clear");
    		//redo the job
    		myApp.RePlot("JOB RETURNED");
        	myApp.SetJobStatus(0);
    		this.finish();
    		return true;
    	case R.id.mnuornoshow:
    		//Do a no show
    		if (myApp.FenceMinPOB>0) CheckDist(); else j.EnablePOB=true;
    		if (!j.EnablePOB){ Toast.makeText(this,"Not In Range Of Pickup Point",Toast.LENGTH_SHORT).show(); return true;}
    		//wait time
    		if (myApp.Settings.NoShowMustWait){
    	    	//have they waited long enough
    	    	long LeftTme=j.CheckJobTime();
    	    	// A positive LeftTme is minutes until the job is due. WaitOverTime is then added:
    	    	// LeftTme -3 with WaitOverTime 5 gives 2 and "Please Wait 2 Mins".
    	    	if (LeftTme>0) {
    	    		Toast.makeText(this,"Job Not Due For "+LeftTme+" Mins",Toast.LENGTH_SHORT).show();
    	    		return true;
    	    	}
    	    	//not up until time+wait so
    	    	LeftTme+=myApp.Settings.WaitOverTime;
    	    	if (LeftTme>0) {
    	    		Toast.makeText(this,"Please Wait "+LeftTme+" Mins For Customer",Toast.LENGTH_SHORT).show();
    				return true;
    	    	}
        	}
    		//ask base to confirm the no show
        	if (myApp.Settings.CIBNoPick){
        		// With CIBNoPick the base must confirm, and the "FN" command then completes the no
        		// show.
        		EBcon.MsgSend(104);
        		Toast.makeText(this, "Req No Show",Toast.LENGTH_SHORT).show();
        		return true;
        	}
    		//Do NoShow
        	EBcon.StatusUpdate("NS",""+myApp.CurrentArea); 
        	// A no show archives the job as type 3.
        	myApp.SaveToJobHistory(j.GetArchive(3));
        	Toast.makeText(this, "No Show",Toast.LENGTH_SHORT).show();
    		//reset
    		myApp.SetStatus("Clear");
        	myApp.SetJobStatus(0);
    		this.finish();
    		return true;
    	case R.id.mnuorpob:
    		//take as pob
    		if (j.isMultiPick) {
    			// Multi pick jobs record a pickup as the main key in mode 10 does. The fence check
    			// in the else branch is not applied to them.
    			GoPOBKey();
    		} else{
    			//Check meter if used
    			if (CheckMeterPOB())return true;
    			if (myApp.FenceMinPOB>0) CheckDist(); else j.EnablePOB=true;
    			if (!j.EnablePOB){ Toast.makeText(this,"Not In Range Of Pickup Point",Toast.LENGTH_SHORT).show(); return true;}
    			GoPOB();
    		}
    		return true;
		case R.id.mnuorMoreI: 
    		Toast.makeText(this,"Req More Info",Toast.LENGTH_SHORT).show(); 
			EBcon.RequestInfo("MInfoP");
    		return true; 
		case R.id.mnuorReqVoice: EBcon.CallBase();return true;
		case R.id.mnuorringback: 
    		// Same outcome as the main button's ring back.
    		if (SendRingback()==false) {
    			// As the main button's ringback: 1st Pickup for multi pick, with a hold off.
    			myApp.HoldOff=5;
    			if (j.isMultiPick) SetKey("1st Pickup",10);
    			else SetKey("POB",0);
    			if (j.isTicketReq){
    				SetKey("Ticket",33);
    			} 
    		}
    		return true;
    	case R.id.mnuorLCard:
    		// KeyType 10 opens the keypad for a loyalty card, whose value comes back as "Lcard" in
    		// a KEYPAD broadcast.
    		myApp.KeyType=10;
    		intent = new Intent(this, MKeypad.class);
    		startActivity(intent);
    		return true;
    	case R.id.mnuorCustDial: 
			// Asks the server to dial the customer when EnabledCustomerRCall is set; otherwise
			// sends status "Msg3".
			if (myApp.Settings.EnabledCustomerRCall){
				EBcon.QuickSend("Dial:Cust");
				Toast.makeText(this,"Calling Customer",Toast.LENGTH_SHORT).show(); 
			} else{
				EBcon.StatusUpdate("Msg3");
			}
			return true;
    	case R.id.mnuorMessage: 
    		intent = new Intent(this, srnSndMessage.class);
    		startActivity(intent);
    		return true;
    	case R.id.mnuorNavi:
			// Starts navigation to OSpick, then reports it as "Nav:<NavUsed>,<JobAcpt>".
			myApp.NavigateTo(j.OSpick);
			String sNa;
			sNa="Nav:"+myApp.NavUsed+","+myApp.JobAcpt;
			EBcon.QuickSend(sNa);
    		return true;
    	}
		return super.onOptionsItemSelected(item);
	}	
	//-=========================================================================-
    //listen with the receiver   
	 private BroadcastReceiver mGenReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context arg0, Intent intent){
			String action;
			
			// A null action makes contentEquals throw, and the catch returns, so null and empty
			// actions are both ignored.
			try{
				action=intent.getAction();
				if(action.contentEquals("")) return;
			}catch(Exception e){
				return;
			}
			
			// Ticks only redraw the meter once it has been shown.
			if (action.equals("TIMERTICKUPDATE")){
                if(MeterVis) {
                	DisplayMeter();
                }
        	}
			
			if (action.equals("TIMERPOLLUPDATE")){
				// Each poll rechecks the fences, which may trigger auto POB. A peek after POB
				// leaves them alone.
				if (!PeekingPOB) CheckDist();
                if(MeterVis) {
                	DisplayMeter();
                }
        	}
        	
	        // Base commands come in the Pack extra: "UJ" updates the job, "FP" forces POB, "FN" a
	        // no show and "FJ" a return. A null or empty Pack is ignored.
	        if (action.equals("DMCOMD")) {
	        		APPEasybook myApp = (APPEasybook) srnOnRoute.this.getApplicationContext();
	        		String sPak;
	        		try{
	        			sPak=intent.getStringExtra("Datamaster.co.uk.Pack");
	        			if(sPak.contentEquals(""))return;
	        		}catch(Exception e){
	        			return;
	        		}
	        		//Job Updated
	        		if(sPak.contentEquals("UJ")){
	        			// Cleared first because ShowJobInfo only appends rows.
	        			RemoveBullets();
	        			ClsJob j=myApp.GetJob();
	                	ShowJobInfo(j);
	                	Log.e("Easybook","ME: ********** UPDATE JOB ***********");
	        		}
	        		//forced pob
	        		if(sPak.contentEquals("FP")){
	        			// A forced POB skips the hold-off, meter and fence checks.
	        			GoPOB();
	        		}
	        		//forced no show
	        		if(sPak.contentEquals("FN")){
	        			ClsJob j=myApp.GetJob();
	        			// Mirrors the menu no show but sends the job id and skips the range, wait
	        			// and confirm checks.
	        			EBcon.StatusUpdate("NS",""+myApp.CurrentArea,j.Jid);
	        			myApp.SetStatus("Clear");
	        			myApp.SaveToJobHistory(j.GetArchive(3));
	        			myApp.SetJobStatus(0);
	                	srnOnRoute.this.finish();
	        		}
	        		//forced job return
	        		if(sPak.contentEquals("FJ")){
	        			ClsJob j=myApp.GetJob();
	        			// Mirrors the menu return, sending the job id and skipping the CIBWrongCar
	        			// request.
	        			EBcon.StatusUpdate("WC",""+myApp.CurrentArea,j.Jid);
	        			myApp.SetStatus("Clear");
	                	//redo the job
	                	myApp.RePlot("JOB RETURNED");
	                	myApp.SaveToJobHistory(j.GetArchive(4));
	                	myApp.SetJobStatus(0);
	                	srnOnRoute.this.finish();
	        		}
	        }
	        // A "CAN" event acknowledges with "AK", archives the job as type 2, sets status
	        // "CANCELED", replots, sets job status 0 and closes.
	        if (action.equals("EVENT")){
	        		APPEasybook myApp = (APPEasybook) srnOnRoute.this.getApplicationContext();
	        		String sPak;
	        		try{
	        			sPak=intent.getStringExtra("Datamaster.co.uk.Pack");
	        			if(sPak.contentEquals(""))return;
	        		}catch(Exception e){
	        			return;
	        		}
	        		//Job Canceled
	        		if(sPak.contentEquals("CAN")){
	        			EBcon.StatusUpdate("AK");
	        			ClsJob j = myApp.GetJob();
	        			myApp.SaveToJobHistory(j.GetArchive(2));
	        			myApp.SetStatus("CANCELED");
	        			myApp.RePlot("JOB CANCELED");
		                myApp.SetJobStatus(0);
	        			srnOnRoute.this.finish();
	        		}
	        }
	        if (action.equals("DMHEAD")){
	        	// Header refresh requested by the service.
	        	srnOnRoute.this.updatehead();
        	}
			//trigger if POB meter detected
			if (action.equals("DMEMETERON")) {
				// When LocMeterLine is set, switching the meter on counts as POB. For multi pick,
				// mode 0 means the final pickup and goes straight to POB. Other modes record the
				// next pickup through GoPOBKey, which still honours HoldOff.
				APPEasybook myApp = (APPEasybook) srnOnRoute.this.getApplicationContext();
				if (myApp.Settings.LocMeterLine){
		    		if (myApp.GetJob().isMultiPick){
		    			if (Key1Mode==0) GoPOB();
		    			else GoPOBKey();
		    		} else GoPOB();
		    	}
    		}
    		//keypad entry feedback
    		if (action.equals("KEYPAD")) {
    			// Keypad replies name the entry in Pack and carry the value in Pack2.
    			ClsJob j = ((APPEasybook) srnOnRoute.this.getApplicationContext()).GetJob();
    			String sPak;
    			try{
    				sPak=intent.getStringExtra("Datamaster.co.uk.Pack");
        			if(sPak.contentEquals(""))return;
    			} catch(Exception e){
    				return;
    			} 
    			
    			//Waiting time entry
    			if (sPak.contentEquals("wtime")) {
    				// The waiting time entry is only stored on the job.
    				j.WaitingAt=intent.getStringExtra("Datamaster.co.uk.Pack2");
    			}
    			
    			//Loyalty card
    			if (sPak.contentEquals("Lcard")) {
    				// Stores the card on the job and sends it as an "LCard" packet, with the type
    				// header placed first.
    				j.LCard = intent.getStringExtra("Datamaster.co.uk.Pack2");
    				{
	    				ClsPacket p = new ClsPacket();
	    				p.AddHeader("CardNo",intent.getStringExtra("Datamaster.co.uk.Pack2"));
	    				p.AddHeader("JID", j.Jid);
	    				p.AddHeaderFront("Ty", "LCard");
	    				EBcon.SendRawPacket(p);
    				}
    				return;
    			}
    			//Tick Num
    			if (sPak.contentEquals("TickEnt")) {
    				// Sends the ticket number and then completes POB, which is how mode 33
    				// finishes.
    				ClsPacket p = new ClsPacket();
    				p.AddHeader("TickNo",intent.getStringExtra("Datamaster.co.uk.Pack2"));
    				p.AddHeader("JID", j.Jid);
    				p.AddHeaderFront("Ty", "TickEnt");
    				EBcon.SendRawPacket(p);
    				srnOnRoute.this.GoPOB();
    				return;
    			}
    			
    		}
		}
	 
	 };
	 //=====Gest Stuff
	 private void LoadGestLibs(){
		 // If the raw library fails to load, no listener is attached and gestures are never
		 // handled.
		 mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
         if (!mLibrary.load()) {
             return;
         }
         GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
         gestures.addOnGesturePerformedListener(this);
	 }
	 
	 @Override
	 public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
	     // Only the best prediction counts, and only with a score above 2.0 and a bounding box at
	     // least 40 by 40. A "gestz" match opens MsgOverlay in a new task with message type 99.
	     ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

         // We want at least one prediction
         if (predictions.size() > 0) {
             Prediction prediction = predictions.get(0);
             // We want at least some confidence in the result
             if (prediction.score > 2.0) {
                 String action = prediction.name;
                 
             	if ((gesture.getBoundingBox().height()<40) || (gesture.getBoundingBox().width()<40) ) return;
             	
             	if ("gestz".equalsIgnoreCase(action)){
                    APPEasybook myApp = (APPEasybook)getApplicationContext();
                    myApp.MsgBody="REJECTED DEVICE PLEASE CONTACT OFFICE";
                    myApp.MsgType=99;
             		Intent intent = new Intent(this, MsgOverlay.class);
             		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             		startActivity(intent);

             	}
             }
         }
    }
	
	 /**
	  * Returns true only when the distance is greater than fence i, plus FenceResExtra for radius
	  * pickups of type 2. A zero fence or a missing pickup location returns false with a toast.
	  * Fence 100, extra 50 and distance 120 give 120 > 150, which is false, so it shows "Fence
	  * Passed".
	  */
	 private boolean CheckOutsideFence(int i,ClsJob j){
		 Log.i("Easybook","Check Fence="+i);
		 if (i==0) {
			 Toast.makeText(this,"Fence Failed : NOT ENABLED",Toast.LENGTH_SHORT).show();
			 return false;
		 }
		 //no pickup location
		 if (j.PickTypeCode==0) {
			 Toast.makeText(this,"Fence Failed : Invalid Pickup",Toast.LENGTH_SHORT).show();
			 return false;
		 }
		 //radius pickup
		 if (j.PickTypeCode==2) {
			 APPEasybook myApp = (APPEasybook) this.getApplicationContext();
			 i+=myApp.FenceResExtra;
		 }
		 Log.i("Easybook","True Fence="+i);
		 
		 float fDist;
		 fDist=EBcon.GetDistanceTo(j.OSpick);
		 Log.i("Easybook","Fence Distance="+fDist+"m > " + j.OSpick);
		 
		 if (fDist>i) return true;
		 
		 Toast.makeText(this,"Fence Passed " + fDist + "m",Toast.LENGTH_SHORT).show();
		 return false;
	 }
	 
	 //remember values to stop flipping back n forth
	 private void CheckDist(){
		 // Only ever sets EnablePOB and EnableRingBack to true, so once in range they stay
		 // enabled; this is the latching the comment above means. A missing pickup location or
		 // poor GPS enables both and disarms auto POB.
		 float fDist;
		 float iFens;
		 
		 APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		 ClsJob j = myApp.GetJob();
		 
		 //no location so enable all
		 if (j.PickTypeCode==0) {
			 j.EnablePOB=true;
			 j.EnableRingBack=true;
			 j.EnableAutoPOB=false;
			 DistToFence="";
			 return;
		 }
		 
		 //if GPS bad but used in job then enable
		 if (!EBcon.IsGPSGood()){
			 j.EnablePOB=true;
			 j.EnableRingBack=true;
			 j.EnableAutoPOB=false;
			 DistToFence="";
			 return;
		 }
		
		 iFens=0;
		 //radious adjustment
		 if (j.PickTypeCode==2) iFens=myApp.FenceResExtra;
		 fDist=EBcon.GetDistanceTo(j.OSpick);
		 
		 DistToFence=fDist+" EnPOB:"+j.EnablePOB+" EnRB:"+j.EnableRingBack;
		 // Distance results of -1 and -2 leave every flag untouched.
		 if ((fDist==-2) || (fDist==-1 )) {
			 return;
		 }
		 
		 // FenceMinPOB 100 on a radius pickup with FenceResExtra 50 and distance 120 gives 120 <
		 // 150, so POB is enabled.
		 if (fDist<(myApp.FenceMinPOB+iFens)) j.EnablePOB=true;
		 
		 
		 if (fDist<(myApp.FenceRingBack+iFens)) j.EnableRingBack=true;
		 
		 //auto pob once armed and then moved away
		 if (j.EnableAutoPOB){
			// Auto POB arms when the car comes within FenceAutoPOBArm, with no radius extra. After
			// that, every check beyond FenceAutoPOB plus the extra calls AutoPOB.
			if (fDist>(myApp.FenceAutoPOB+iFens))AutoPOB();
		 } else {
			 if (fDist<myApp.FenceAutoPOBArm) j.EnableAutoPOB=true;
		 } 
		 
		 DistToFence=fDist+" EnPOB:"+j.EnablePOB+" EnRB:"+j.EnableRingBack;
		 Log.i("Easybook","CKFence Distance="+DistToFence+"m > " + j.OSpick);
	 }
	 
	 private void ShowDist(){
		 TextView txBx;
		 // Writes the last fence summary over the comments label.
		 txBx = (TextView) findViewById(R.id.Jbcomments);
		 txBx.setText("Dist = "+DistToFence);
	 }
	 
	 private void AutoPOB(){
		 APPEasybook myApp = (APPEasybook) this.getApplicationContext();
		 ClsJob j = myApp.GetJob();
		 // The post-increment compares the old count. Counts 0 to 3 only play sound 6, so the
		 // fifth call outside the fence, at count 4, goes POB and plays sound 9.
		 if (j.AutoPOBCount++>3){
			 GoPOB();
			 myApp.PlaySFX(9);
		 } else {
			 myApp.PlaySFX(6);
		 }
	 }
	 
	 /**
	  * Shows the lblScroll hint when the content is taller than the scroll view. It is called
	  * after each content change.
	  */
	 private void WarnScrollable(){
			ScrollView sv = (ScrollView)findViewById(R.id.scrollView1);
			TextView tv = (TextView) findViewById(R.id.lblScroll); 
			if (canScroll(sv)) tv.setVisibility(View.VISIBLE);
			else tv.setVisibility(View.GONE);
	}
	  
		/**
		 * Compares the view height with the first child's height plus vertical padding: height 800
		 * against child 900 with no padding gives true. A missing child gives false.
		 */
		private boolean canScroll(ScrollView sv){
			  
		    int off = 0;
		    View c = sv.getChildAt(0); 
		    if (c!=null) {
		    	off=c.getHeight();
		    } 
		    else {
		    	return false;
		    }
		    if (sv.getHeight() < (((off + sv.getPaddingTop() + sv.getPaddingBottom()))))
		    	return true; 
		    else return false;
		}

}
