/*
 * Runs a street-work fare screen, where the journey has no booking, on top of the shared
 * APPEasybook state. onCreate resets the current job, binds to the service through EBcon with
 * mGenReceiver, and marks street work as active. Broadcasts from the service drive the header, the
 * mileage or meter display, price replies and automatic soon-clear. The main button first sends
 * soon clear and then clear. GoClear may first ask for a price, either from the keypad or by
 * mileage, before it sends the clear status, saves a history record and finishes. PriceStatus
 * decides whether mileage is shown and whether clearing must wait for a price.
 */
package datamaster.co.uk.easybook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class srnStreetwork extends Activity implements OnGesturePerformedListener, PopupMenu.OnMenuItemClickListener {
	/**
	 * 1 makes the main button clear and 2 makes it send soon clear; only SetKey sets it, and
	 * cmdClick reads it.
	 */
	private int Key1Mode;
	/**
	 * Bound in onCreate and unbound in onDestroy; every trip distance, time, status and packet
	 * call in this screen goes through it.
	 */
	private ClsEasybookInf EBcon=new ClsEasybookInf();
	
	ClsMeter Meter;
	/**
	 * True once GoSoon has run; it picks the label text and the main key's caption on resume, and
	 * choosing a new destination resets it.
	 */
	private boolean SoonClear;
	/**
	 * 0 means unpriced and mileage is shown, 1 means a price was requested, and 2 means priced or
	 * metered; DisplayMiles does nothing while it is above 0.
	 */
	private int PriceStatus;
	/**
	 * Set by the meter-price menu item so that the SPri reply only shows the price and returns
	 * PriceStatus to 0.
	 */
	private boolean PartPriced;
	/**
	 * Number of DisplayMiles calls skipped so a shown price stays visible; SPri sets it to 10.
	 */
	private int PriceDispHoldoff;
	/**
	 * Set together with jbPrice by a KEYPAD "price" broadcast; GoClear then sends that price
	 * instead of opening the keypad.
	 */
	private boolean GotPrice;
	private String jbPrice;

	
	    // Called when the activity is first created.
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Window features must be requested before setContentView, so these steps precede the
	        // layout.
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        APPEasybook appState = ((APPEasybook)getApplicationContext()); //Get App Global State Info
	        // The theme is applied before setContentView so the inflated views use it.
	        setTheme(appState.ScrStyle);
			setContentView(R.layout.streetwrk);
			// Runs after setContentView because it looks up the gesture overlay view.
			LoadGestLibs();
			
			//Bind onto service
			EBcon.BindMe(srnStreetwork.this, mGenReceiver);
			//Clear current job ready for a new one
			appState.ClearCurJob();
				// Any exception from GetJob or LoadJobTariff is swallowed, so the job reset can be
				// left partly done.
				try{
					ClsJob aJob=appState.GetJob();
					aJob.PricedAt="0";
					aJob.Tariff=1;
					aJob.IsComplete=false;
					aJob.ExInfo2="";
					appState.LoadJobTariff();
				} 
				catch(Exception e)	{ }

			
			//Meter init
			Meter=new ClsMeter(srnStreetwork.this,appState.MeterModeSwk);
			PriceStatus=0;
			// Metered modes start at 2 so the unpriced mileage line is never drawn over the meter.
			if (Meter.Mode>0) PriceStatus=2;
			
			//We are on the street
			appState.TickEnable=true;  //Want poll events to update Tips
			appState.DestArea=0;  //No dest
			appState.StreetWork=true;
			appState.SetStatus("Street Work");
			// Start area and the "HH:mm" start time, for example "14:05", are kept for the history
			// record that GoClear writes.
			appState.SwArea=""+appState.CurrentArea;
			java.text.SimpleDateFormat fmt;
			fmt=new java.text.SimpleDateFormat("HH:mm");
			appState.SwTime=fmt.format(new java.util.Date());
			SoonClear=false;
			updatehead();
	}

		@Override
		protected void onDestroy() {
			Log.i("Easybook","ME:**Destroy**");
			((APPEasybook)getApplicationContext()).StreetWork=false; 
		    EBcon.UnBindMe();
			super.onDestroy();
		}
		
		@Override
		protected void onResume() {
			TextView txtsta=(TextView) findViewById(R.id.txtStatus);
			APPEasybook appState = ((APPEasybook)getApplicationContext());
			txtsta.setText(appState.GetAreaName(appState.DestArea));
			if (appState.Settings.LocShowMiles) {
				// The mileage line is made visible only when mileage display is enabled and there
				// is no meter.
				if (Meter.Mode==0) ((TextView) findViewById(R.id.TxtMilage)).setVisibility(View.VISIBLE);
			}
			super.onResume();
			SetLabel();
			Log.e("Easybook"," **********  AREAS " + appState.DestArea);
			// onCreate sets DestArea to 0, so the first resume always opens destination selection.
			if (appState.DestArea==0) { 
				Intent myIntent = new Intent(srnStreetwork.this,srnSelDest.class);
				 myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 startActivity(myIntent);
			}
			
			// With soon clear enabled and not yet sent, the key offers "Soon Clr" (mode 2);
			// otherwise it offers "Clear" (mode 1).
			if ((appState.Settings.UseSoonClear) && (!SoonClear)) SetKey("Soon Clr",2); else SetKey("Clear",1);
			appState.ClearStack();
			appState.TickEnable=true;  //Want poll events to update Tips
		}
		
		/**
		 * Dispatches on the broadcast action string, and each action is handled by its own branch.
		 */
		private BroadcastReceiver mGenReceiver= new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String TypeStr=intent.getAction();
				if (TypeStr.equals("DMHEAD")) updatehead();
				// A meter-off broadcast clears the job only when the meter-line setting is on.
				if (TypeStr.equals("DMEMETEROF")) if (((APPEasybook)getApplicationContext()).Settings.LocMeterLine) GoClear();
				if (TypeStr.equals("KEYPAD")) {
					String pack;
					try {
						pack= intent.getStringExtra("Datamaster.co.uk.Pack");
						// An empty extra ends handling; a missing extra gives null, whose
						// contentEquals call throws, and the catch also returns.
						if (pack.contentEquals("")) return;
					} catch (Exception e) { return; }
					// Forwards a loyalty card number as a raw packet with the "Ty" header placed
					// first.
					if (pack.contentEquals("Lcard")) {
						ClsPacket aPack=new ClsPacket();
						aPack.AddHeader("CardNo",intent.getStringExtra("Datamaster.co.uk.Pack2"));
						aPack.AddHeaderFront("Ty","LCard");
						EBcon.SendRawPacket(aPack);
					}
					if (pack.contentEquals("price")) { 
						GotPrice=true;
						jbPrice=intent.getStringExtra("Datamaster.co.uk.Pack2");
						// GoClear sees GotPrice set and sends a PriceJob packet before continuing
						// to clear.
						GoClear();
					}
				}
				
				if (TypeStr.equals("DMZONE")) {  //Check if we should show SoonClear
				APPEasybook appState = ((APPEasybook)getApplicationContext());
				// Auto soon clear fires only when the setting is on, the job's doneSoonClr is
				// false and the current zone equals the destination area.
				if ((appState.Settings.AutoSoonClear)&&(!appState.GetJob().doneSoonClr)) {
							//We have a Dest Area Soon clear is set to auto
						if (appState.CurrentArea == appState.DestArea) { //Do auto sf if this zone is same as dest area
								appState.PlaySFX(9);
								GoSoon();
								appState.HoldOff=5; //Supress any other audio status updates 
						}
				}
				}
				
				//Handle  Timer updates
				if (TypeStr.equals("TIMERPOLLUPDATE")) { 
					// Tick and poll updates do the same work: refresh the mileage line if enabled
					// and recompute the meter from charged distance and time.
					if (((APPEasybook)getApplicationContext()).Settings.LocShowMiles) DisplayMiles();
					//Meter
					if (Meter.Mode>0) {
						float Miles;
						long Time;
						Miles=EBcon.GetTripCharDist(); //~1m
						Time=EBcon.GetTripCharTime();
						Meter.CalcMeter(Miles, Time);
						Meter.DisplayMeter(EBcon.IsWaitingTime(),EBcon.IsWaitingPaused());
					}
				}
				if (TypeStr.equals("TIMERTICKUPDATE"))	{
					if (((APPEasybook)getApplicationContext()).Settings.LocShowMiles) DisplayMiles();
					//Meter
					if (Meter.Mode>0) {
						float Miles;
						long Time;
						Miles=EBcon.GetTripCharDist(); //~1m
						Time=EBcon.GetTripCharTime();
						Meter.CalcMeter(Miles, Time);
						Meter.DisplayMeter(EBcon.IsWaitingTime(),EBcon.IsWaitingPaused());
					}
				}
					if (TypeStr.equals("DMCOMD")) {
						String Cmd;
						try{
							Cmd=intent.getStringExtra("Datamaster.co.uk.Pack");
							if (Cmd.contentEquals("")) return;
						} catch(Exception e) { return; }
							// A price reply is shown in large green text and held for 10
							// DisplayMiles calls. After a part price, PriceStatus returns to 0, so
							// mileage comes back once the hold-off runs out. Otherwise PriceStatus
							// 2 hides mileage for good and lets GoClear skip pricing.
							if (Cmd.contentEquals("SPri")) {
								APPEasybook app=((APPEasybook)getApplicationContext());
								ClsJob aJob=app.GetJob();
								TextView tv=(TextView) findViewById(R.id.TxtMilage);
								tv.setTextSize(30);
								if (app.ScrStyle==R.style.Theme_Night)  tv.setTextColor(Color.GREEN); 
								else tv.setTextColor(getResources().getColor(R.color.myDarkGreen));
								tv.setText("Priced At "+'\u00A3'+aJob.PricedAt);
								PriceDispHoldoff=10;
								if (PartPriced) {
									PartPriced=false;
									PriceStatus=0; 
									return;
								}
								app.HoldOff=1;
								PriceStatus=2;  //Job priced
							}
					}
				}
		};
		
	/**
	 * Shows raw trip distance and unformatted seconds, and it returns only when PriceStatus is not
	 * 0.
	 */
	private void XXDisplayMiles() {
			if (PriceStatus!=0) return; //Dont display milage while priced
			TextView tv=(TextView) findViewById(R.id.TxtMilage);
			tv.setText("Mileage "+String.format("%.1f",EBcon.TripGetDist())+" Time "+EBcon.GetTripCharTime() );
	}
	
	/**
	 * Shows charged distance to one decimal and time as minutes and seconds, for example 3.456 and
	 * 125 s become "Mileage 3.5 Time 2:05". It is yellow with "WAIT" appended while waiting time
	 * runs.
	 */
	private void DisplayMiles() {
		if (PriceStatus>0) return; //Dont display milage while priced
		if (PriceDispHoldoff>0) {
			PriceDispHoldoff--;
			return;
		}
		APPEasybook appState = ((APPEasybook)getApplicationContext());
		TextView tv=(TextView) findViewById(R.id.TxtMilage);
		tv.setTextSize(20);
		if (appState.ScrStyle==R.style.Theme_Night) tv.setTextColor(Color.WHITE); else tv.setTextColor(Color.BLACK);
		String dist=String.format("%.1f",EBcon.GetTripCharDist());
		if (EBcon.IsWaitingTime()) {
			tv.setTextColor(Color.YELLOW);
			tv.setText("Mileage "+dist+" Time "+TimeString(EBcon.GetTripCharTime())+" WAIT");
		} else
			tv.setText("Mileage "+dist+" Time "+TimeString(EBcon.GetTripCharTime())  );
	}
	/**
	 * Pads seconds to two digits, for example 125 gives "2:05" and 600 gives "10:00".
	 */
	private String TimeString(long time) {
		//Converts seconds to minutes and seconds
		long mins=time/60;
		long secs=time%60;
		if (secs<10)	return mins+":0"+secs;
		return mins+":"+secs;
	}

	private void updatehead(){

		((APPEasybook)getApplicationContext()).UpdateHead(this);
		
	}
	
	
		private void GoSoon() {
			APPEasybook appState = ((APPEasybook)getApplicationContext());
			// Sends the SC status with the destination area, then switches the key to Clear so the
			// next press clears.
			EBcon.StatusUpdate("SC", appState.DestArea+"");
			SoonClear=true;
			appState.UpdateHead(this);
			SetKey("Clear",1);
			SetLabel();
		}
		/**
		 * A complete job overrides the other labels, and in meter mode 1 waiting overrides the
		 * soon-clear and taking-fare labels.
		 */
		private void SetLabel() {
			APPEasybook appState = ((APPEasybook)getApplicationContext());
			ClsJob ajob= appState.GetJob();
			TextView lblSta= (TextView) findViewById(R.id.lblStatus);
			if (ajob.IsComplete) { lblSta.setText("Job Complete In"); return; }
			if (SoonClear) lblSta.setText("Soon Clear In"); else lblSta.setText("Taking Fare To");
			if ((Meter.Mode==1)&&(EBcon.IsWaitingTime()))lblSta.setText("Waiting");
		}
		
		private void GoClear() {
			 APPEasybook appState = ((APPEasybook)getApplicationContext()); //Get App Global State Info
			String sMiles;
			// Total trip distance to three decimals, used in the Tmls header of every packet built
			// here.
			sMiles=String.format("%.3f",EBcon.TripGetDist()); 
			if (GotPrice) {
				ClsPacket pack=new ClsPacket();
				pack.AddHeader("price", jbPrice);
				pack.AddHeader("Tmls",sMiles);
				EBcon.SendPacket("PriceJob", pack);
			} else { 
				// With no keypad price and either price setting on, opens the keypad (KeyType 4)
				// and returns; a later KEYPAD "price" broadcast sets GotPrice and calls GoClear
				// again.
				if ((appState.Settings.LocPriceSW)||(appState.Settings.BasePriceSW)) {
					appState.KeyType=4;
					Intent myIntent = new Intent(srnStreetwork.this,MKeypad.class);
					startActivity(myIntent);
					return;
				}
			}
			// Only while PriceStatus is 0: it sends a mileage price request, sets PriceStatus to 1
			// and returns without clearing, so a later press does the clear.
			if ((appState.Settings.LocShowMiles)&&(PriceStatus==0)) { 
				//If we show miles then ask for price first
				sMiles=String.format("%.3f",EBcon.TripGetDist());  //~1m
				String sMiles2=String.format("%.3f",EBcon.GetTripCharDist());  //~1m
				String sTime=""+EBcon.GetTripCharTime();
				ClsPacket apak=new ClsPacket();
				apak.AddHeader("Tmls",sMiles);
				apak.AddHeader("ChgDist",sMiles2);
				apak.AddHeader("ChgWait",sTime);
				apak.AddHeader("Psta","Unp");  
				apak.AddHeader("jid","0");
				EBcon.SendPacket("PrbyMls", apak);
				PartPriced=false;
				PriceStatus=1;  //Asked to price
				TextView tv=(TextView) findViewById(R.id.TxtMilage);
				tv.setText("Pricing Job "+sMiles+" Miles");
				SetKey("Clear",1);
				return;
			}
			
			//Not SW showing miles so simple clear
			ClsPacket apak=new ClsPacket();
			// In meter modes the first press on an incomplete job recomputes and freezes the meter
			// and marks the job complete. Mode 1 continues straight to clear, while modes above 1
			// return so that a second press clears.
			if (Meter.Mode>0) { 
				SetKey("Clear",1);

				//If not tariff 2 must clear job now
				ClsJob aJob=appState.GetJob();
				if (!aJob.IsComplete) {
					float Miles=EBcon.GetTripCharDist(); //~1m
					long Time=EBcon.GetTripCharTime();
					Meter.CalcMeter(Miles, Time);
					aJob.IsComplete=true;
					Meter.DisplayMeter(EBcon.IsWaitingTime(),EBcon.IsWaitingPaused());
					SetLabel();
					//Meter modes above 1 clear on a second press
					if (Meter.Mode>1) {
						appState.HoldOff=1;
						return;
					}
				}
				
				apak.AddHeader("Mprice", Meter.MeterPrice);
				// The meter's waiting value is sent divided by 60 with Java division.
				apak.AddHeader("Mwait", ""+Meter.MeterWaiting/60);
				apak.AddHeader("Tmls", sMiles);
				apak.AddHeader("Jtyp", "SW");
				apak.AddHeader("Psta", "Met");
			} else { 
				apak.AddHeader("Tmls", sMiles);
				apak.AddHeader("Psta", "Str");
			}
			// Sends the clear status for the current area with the meter or street pricing
			// headers.
			EBcon.StatusUpdatePacket("Cl", appState.CurrentArea+"",apak);

			String sTick="";  //Saved call in string
			// Builds the history record with fields separated by char 2 and ended by "E" followed
			// by char 4.
			sTick="1" + (char)2	;
			sTick+=appState.SwTime+(char)2;  //Time we started SW
			 sTick+="Street Work"+(char)2; sTick+=appState.SwArea+(char)2; //SW Area
			 sTick+=""+(char)2+appState.CurrentArea+(char)2;  //Empty field then clear area
			 sTick+="X"+(char)2;
			 sTick+=""+(char)2+(char)2;  //Empty fields
			 sTick+="E"+ (char)4 ;   //End of record
			 appState.SaveToJobHistory(sTick);
			 if (appState.StreetWorkViaKey) appState.StreetWorkViaKey=false;
				// Tick polling is turned off before finishing so this screen stops receiving
				// updates.
				appState.TickEnable=false;  //Stop Polling for ticks
				finish();		
		}
		private void SetKey(String s, int i) {
			// Keeps the click mode in step with the button caption.
			Key1Mode=i;
			Button b=(Button) findViewById(R.id.CmdSW1);
			b.setText(s);
		}
		public void cmdClick(View v) {
 
			APPEasybook appState = ((APPEasybook)getApplicationContext());
			ClsJob aJob;
			Intent myIntent;
			aJob=appState.GetJob();
			int idx=v.getId();
			switch(idx) {  
				case R.id.CmdSW1:
					// In clear mode with the meter-line setting on, clearing is refused while the
					// meter is on.
					if (Key1Mode==1)
						if (appState.Settings.LocMeterLine)  if (appState.IsMeterOn) { Toast.makeText(this,"Clear Meter",Toast.LENGTH_SHORT).show(); return; }
					if (Key1Mode==1) GoClear(); else GoSoon();
					break;
				case R.id.CmdSW2:
					// Picking a new destination cancels soon clear and reopens a meter job frozen
					// by a first Clear press.
					SoonClear=false;	//Clear if set
					aJob.IsComplete=false; //Clear Meter in progress
					myIntent = new Intent(this,srnSelDest.class);
					 myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 startActivity(myIntent);
					 break;
				case R.id.CmdSW3:
					// The popup is filtered by the same rules as onCreateOptionsMenu.
					PopupMenu popup=appState.CreatePopUpMenu(this,R.id.CmdSW3);
			  		popup.setOnMenuItemClickListener(this);
			  		popup.inflate(R.menu.streetmnu);
			        Menu menu = popup.getMenu();
			            if (!appState.Settings.EnableLoyalCard) menu.removeItem(R.id.mnuswkLCard);
			            if (!appState.DvrCardAval) menu.removeItem(R.id.mnuswkCCard);
			            // If reading the job tariff throws, all three extras items are removed.
			            try { 
			            	boolean avx=aJob.JobTariff.ExtrasEnabled1;
			            	if (!avx) menu.removeItem(R.id.mnupobExtra1);
			            	if (!aJob.JobTariff.ExtrasEnabled2) menu.removeItem(R.id.mnupobExtra2);
			            	if ((!avx)&&(!aJob.JobTariff.ExtrasEnabled2)) menu.removeItem(R.id.mnupobExtraClr);
			            }
			            catch (Exception e) {
			            	menu.removeItem(R.id.mnupobExtra1);
			            	menu.removeItem(R.id.mnupobExtra2);
			            	menu.removeItem(R.id.mnupobExtraClr);
			            }
			        	if (!appState.Settings.LocShowMiles) { 
			        		menu.removeItem(R.id.mnuswkMeterPrice);
			        		menu.removeItem(R.id.mnuswkwait);
			        	} else if (Meter.Mode>1) menu.removeItem(R.id.mnuswkMeterPrice);
			        	popup.show();  //Show ppu menu post creation
		    }   
		}
		/**
		 * Only logs, so the back key does not leave this screen.
		 */
		@Override
		public void onBackPressed() {
		    Log.d("CDA", "onBackPressed Called");
		}
		 @Override
		  public boolean  onMenuItemClick(MenuItem item) {
		    // Routes popup choices to the options-menu handler so both menus share one switch.
		    return onOptionsItemSelected(item);
		  }
		 
		 @Override
		    public boolean onOptionsItemSelected(MenuItem item) {
		        Intent myIntent;
		        ClsJob aJob;
		        // Handle item selection
		        switch (item.getItemId()) {
				case R.id.mnupobExtra1:
					// Extras 1 and 2 add the tariff extras and 0 clears them, and the meter is
					// redrawn each time.
					Meter.AddExtras(1);
					Meter.DisplayMeter(EBcon.IsWaitingTime(),EBcon.IsWaitingPaused());
					return true;
				case R.id.mnupobExtra2:
					Meter.AddExtras(2);
					Meter.DisplayMeter(EBcon.IsWaitingTime(),EBcon.IsWaitingPaused());
					return true;
				case R.id.mnupobExtraClr:
					Meter.AddExtras(0);
					Meter.DisplayMeter(EBcon.IsWaitingTime(),EBcon.IsWaitingPaused());
					return true;
		        case R.id.mnuswkMessage:
		        	myIntent = new Intent(this,srnSndMessage.class);
		        	myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myIntent);
					return true;
		        case R.id.mnuswkCCard:
		        	// In meter mode the card screen receives the current meter price as the job's
		        	// price.
		        	if (Meter.Mode>0) ((APPEasybook)getApplicationContext()).GetJob().PricedAt=Meter.MeterPrice;
		        	myIntent = new Intent(this,scnCreditCard.class);
					startActivity(myIntent);
					return true;
		        case R.id.mnuswkLCard:
		        	((APPEasybook)getApplicationContext()).KeyType=10;
					myIntent = new Intent(srnStreetwork.this,MKeypad.class);
					startActivity(myIntent);
					return true;
		        case R.id.mnuswkMeterPrice:
					//If meter status show miles put price in screen to calc meter price
					PartPriced=true;
					PriceStatus=1; 
					APPEasybook appState = ((APPEasybook)getApplicationContext());
					String sMiles=String.format("%.3f",EBcon.TripGetDist());  //~1m
					String sMiles2=String.format("%.3f",EBcon.GetTripCharDist());  //~1m
					String sTime=""+EBcon.GetTripCharTime();
					aJob=appState.GetJob();
					ClsPacket apak=new ClsPacket();
					apak.AddHeader("Tmls",sMiles); 
					// Wait-and-return mileage is sent only when the job has done a wait and
					// return.
					if (aJob.doneWaitRet) {
						apak.AddHeader("WRmls",aJob.WaitMilage); 
					}
					apak.AddHeader("ChgDist",sMiles2); 
					apak.AddHeader("ChgWait",sTime); 
					apak.AddHeader("Psta","Unp"); 
					apak.AddHeader("jid",aJob.Jid); 
					apak.AddHeader("CTyp",aJob.CarType); 
					apak.AddHeader("Tarf",aJob.Tariff); 
					EBcon.SendPacket("PrbyMls", apak);
					TextView tv=(TextView) findViewById(R.id.TxtMilage);	
					tv.setText("Pricing Job "+sMiles+" Miles");
		        	return true;
		        case R.id.mnuswkwait:
		        	EBcon.ChargeWaitingTime();
					return true;
		        case R.id.mnuswkReqVoice:
		        	EBcon.CallBase();
		        	return true;
		        }
		     return super.onOptionsItemSelected(item);
		    }
		 
		 /**
		  * Applies the same item removal rules as the popup built in cmdClick.
		  */
		 @Override
		 public boolean onCreateOptionsMenu(Menu menu) {
		     MenuInflater inflater = getMenuInflater();
		     ClsJob aJob;
		     inflater.inflate(R.menu.streetmnu, menu);
		     APPEasybook appState = ((APPEasybook)getApplicationContext());
            if (!appState.Settings.EnableLoyalCard) menu.removeItem(R.id.mnuswkLCard);
             if (!appState.DvrCardAval) menu.removeItem(R.id.mnuswkCCard);
            try { aJob=appState.GetJob();
            	boolean avx=aJob.JobTariff.ExtrasEnabled1;
            	if (!avx) menu.removeItem(R.id.mnupobExtra1);
            	if (!aJob.JobTariff.ExtrasEnabled2) menu.removeItem(R.id.mnupobExtra2);
            	if ((!avx)&&(!aJob.JobTariff.ExtrasEnabled2)) menu.removeItem(R.id.mnupobExtraClr);
            }
            catch (Exception e) {
            	menu.removeItem(R.id.mnupobExtra1);
            	menu.removeItem(R.id.mnupobExtra2);
            	menu.removeItem(R.id.mnupobExtraClr);
            }
        	if (!appState.Settings.LocShowMiles) { 
        		menu.removeItem(R.id.mnuswkMeterPrice);
        		menu.removeItem(R.id.mnuswkwait);
        	} else if (Meter.Mode>1) menu.removeItem(R.id.mnuswkMeterPrice);
		     return true;
		 }
		 
		 	/**
		 	 * Loaded from the raw gestures resource; the listener is added only after a successful
		 	 * load.
		 	 */
		 	GestureLibrary mLibrary;
		 	private void LoadGestLibs() {
				mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		        // If loading fails the listener is never attached, so gestures on this screen are
		        // ignored.
		        if (!mLibrary.load()) {
		            return ;
		        }
		        GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
		        gestures.addOnGesturePerformedListener(this);
			}
		 /**
		  * Acts only on the top prediction with a score above 2.5 and a stroke box at least 60
		  * wide and 60 high; "gestz" opens the message overlay with type 99.
		  */
		 @Override
		 public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		        ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
		        APPEasybook app;
		        
		        // We want at least one prediction
		        if (predictions.size() > 0) {
		            Prediction prediction = predictions.get(0);
		            // We want at least some confidence in the result
		            if (prediction.score > 2.5) {
		                String Spell=prediction.name;
		                if (gesture.getBoundingBox().height()<60) return;
		                if (gesture.getBoundingBox().width()<60) return;
		               
		                if ("gestz".equalsIgnoreCase(Spell)) { 
		                	app=((APPEasybook)getApplicationContext());
		                	app.MsgBody="REJECTED DEVICE PLEASE CONTACT OFFICE";
		                	app.MsgType=99;
		                    Intent myIntent = new Intent(this,MsgOverlay.class);
		                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                    startActivity(myIntent);
		                }
		            }
		        }
			 }
}
