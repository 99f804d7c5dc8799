/*
 * Shows a full-screen overlay for a single pending message type read from the application's
 * MsgType, such as a message, a question, a voice request, a job offer, an out-of-car choice or a
 * panic prompt. onCreate fills the heading, body and two buttons for that type and starts a
 * one-second timer. Timer_Tick then counts down to a timeout action or, for types without their
 * own countdown, to an automatic close. Button taps go to cmdClicked, and broadcasts delivered
 * through the receiver bound in onCreate can close the overlay early. Job offers and out-of-car
 * prompts save their remaining seconds in MsgHoldTime on destroy, so a recreated overlay continues
 * that countdown.
 */
package datamaster.co.uk.easybook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Both MType and the application's MsgType must be set back to 0 before closing, so a later tap,
 * tick or broadcast only closes the screen.
 */
public class MsgOverlay extends Activity {

	/**
	 * Background timer that posts Timer_Tick to the UI thread once a second; it is recreated by
	 * each StartTimer call.
	 */
	private Timer myTimer;
	/**
	 * Seconds left before the type-specific timeout runs; onDestroy copies it to MsgHoldTime.
	 */
	private int Tcount;
	/**
	 * Guards StartTimer so that only one timer runs at a time.
	 */
	private boolean TimerRunning;
	/**
	 * Digits for the Dial button, taken from the message body by SetSimpleMessage.
	 */
	private String NumberHold;

	private Context Mycontext;

	/**
	 * Ticks left before an automatic close; while it is above zero Timer_Tick ignores Tcount.
	 */
	private int AutoClose;
	/**
	 * Set by onResume and cleared by onPause; Timer_Tick uses it to bring the overlay back to the
	 * front.
	 */
	private boolean IsActive;
	private int MType; // 0=nothing 1=Global 2=Message 3=ReplyMessage
						// 4=VoiceRequest
						// 5=Job Offer
						// 9=Force On Street work
						// 19 - OOC
						// 15 ReOffer
						// 99 = Panic
	// ---------------------------------------------------------------------------

	private ClsEasybookInf EBcon;
	/**
	 * Receives the broadcasts bound in onCreate. A null action makes contentEquals throw, and the
	 * catch returns.
	 */
	private BroadcastReceiver mGenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// ---------- Broadcast Receiver Que -----------
			String V = "";
			try {
				V = intent.getAction();
				if (V.contentEquals(""))
					return;
			} catch (Exception e) {
				return;
			}

			if (V.equals("DATAUPDATE")) {
				APPEasybook App = (APPEasybook) getApplicationContext();
				// Moving above speed 15 while out of car with auto street enabled cancels the
				// prompt: a pending offer is refused as busy before the switch to street work.
				if ((App.Settings.LocAutoStreet)
						&& (App.IsOutOfCar == true)
						&& (App.Settings.LocMeterLine)
						&& (App.JBStatus==0)
						&& (EBcon.GPSSpeed() > 15)) {
					if((MType==5)||(MType==15)) RejectBusy();
					MType=0;
					App.PlaySFX(9);
					GotoStreetWork();
					App.MsgType = 0;
					StopTimer();
					finish();
				}
			}


			// A meter-off broadcast only closes the street-work or out-of-car prompt; other types
			// stay open.
			if (V.equals("DMEMETEROF")) {
				// DMEMETER OFF Broadcast
				if ((MType == 9)||(MType == 19)) {
					MType = 0;
					myTimer.cancel();
					TimerRunning = false;

					((APPEasybook) getApplicationContext()).MsgType = 0;
					finish();
				}
			} else if (V.equals("DMEMETERON")) {
				// DMEMETER ON Broadcast
				APPEasybook App = (APPEasybook) getApplicationContext();
				// Meter events are ignored unless meter line is enabled in settings.
				if (!App.Settings.LocMeterLine)
					return;

				// The meter turning on while an offer is open refuses it as busy and closes
				// without any history entry.
				if ((MType == 5)||(MType==15)) {
					MType = 0;
					// A screen that opens the out of car prompt on this broadcast has already
					// set its own type, which is kept.
					if (App.MsgType == 15) App.MsgType = 0;
					RejectBusy();

					myTimer.cancel();
					TimerRunning = false;
					finish();
				}

			} else if (V.equals("EVENT")) {
				// EVENT

				String PackType = "";
				// A missing pack extra throws in contentEquals and ends handling here.
				try {
					PackType = intent.getStringExtra("Datamaster.co.uk.Pack");
					if (PackType.contentEquals(""))
						return;
				} catch (Exception e) {
					return;
				}

				if (PackType.contentEquals("NJOB")) {
					MType = 0;
					StopTimer();
					finish();
				}
				// A cancel event sends "AK", records the job as canceled in history and closes,
				// whatever type is shown.
				if (PackType.contentEquals("CAN")) {
					MType = 0;
					EBcon.StatusUpdate("AK");
					APPEasybook App=(APPEasybook)getApplicationContext();
					App.SetStatus("CANCELED");
					App.RePlot("JOB CANCELED");
					StopTimer();
					App.MsgType=0;
					App.SaveToJobHistory(App.GetJob().GetArchive(2));
					finish();
				}
			}
		}// onreceiver
	};

	/**
	 * Runs on the UI thread once a second, because the views may only be touched from that thread.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			// ---------- Timers -----------
			if (AutoClose > 0) {
				AutoClose--;
				if (AutoClose == 0) {
					APPEasybook App = (APPEasybook) getApplicationContext();
					App.MsgType=0;
					StopTimer();
					finish();
				}
				// Warning sound when 240 and 60 ticks remain of the 300-tick auto close.
				if ((AutoClose == 60) || (AutoClose == 60 * 4)) {
					APPEasybook App = ((APPEasybook) getApplicationContext());
					App.PlaySFX(4);
				}
				// While the auto close runs, the countdown and timeout below are skipped.
				return;
			}

			// --- Time Out

			if (Tcount <= 0) {
				APPEasybook App = (APPEasybook) getApplicationContext();
				
				TextView tt = (TextView) findViewById(R.id.tvTimeR);
				tt.setText("Timed Out");
				
				// Handle differnent timeouts
				if ((MType == 5)||(MType== 15)) {
					EBcon.StatusUpdate("TO");
					App.SetStatus("TIME OUT");
					App.RePlot("TIMED OUT");
					App.SaveToJobHistory(App.GetJob().GetArchiveUnAcpt(6));
				}
				
				// Me Streetwork
				if ((MType == 9)||(MType == 19)) {
					GotoStreetWork();
				}
				
				App.MsgType=0;
				StopTimer();
				finish();
				return;
			}

			// --- Timer Counting

			// Bring the overlay back to the front if it is not active
			if (!IsActive) {
				// CLEAR_TOP with SINGLE_TOP reuses the existing instance when it is at the top,
				// rather than stacking a new overlay.
				Intent i = new Intent(Mycontext, MsgOverlay.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				Log.e("Easybook", "ME:********** RESTART IT *************");
			}

			Tcount--;
			TextView tt = (TextView) findViewById(R.id.tvTimeR);
			tt.setText("Time " + String.valueOf(Tcount));
			tt.setVisibility(View.VISIBLE);

			// 9 - on street work
			if ((MType == 9)||(MType == 19))
				((TextView) findViewById(R.id.LblTimeR)).setText("Auto Street In "
						+ String.valueOf(Tcount) + "s");
			else{
				// Once Tcount falls below 11, types other than street work sound a tone on every
				// tick: for counts 10 down to 0 that is eleven tones.
				if(Tcount<11){
					APPEasybook App = (APPEasybook) getApplicationContext();
					App.PlaySFX(6);										
				}
			}
			
		}
	};

	// ---------------------------------------------------------------------------
	public void onCreate(Bundle b) {
		super.onCreate(b);

		// Window features must be requested before setContentView. The flags wake the screen and
		// keep it on while the overlay shows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.msgoverlay);

		EBcon = new ClsEasybookInf();
		AutoClose = 0;
		// Registers mGenReceiver; onDestroy unbinds it.
		EBcon.BindMe(this, mGenReceiver);
		Log.i("Easybook", "ME:******* NEW Msg Overlay *****");
		// -------------------------------------------

		APPEasybook App = (APPEasybook) getApplicationContext();

		// ----- blank out by default -------------------------------------
		TextView body = (TextView) findViewById(R.id.msgbody);
		body.setText("");

		// -----  Load Msg Info
		MType = App.MsgType;
		Mycontext = this;

		// -- Preset buttons
		View but = findViewById(R.id.LLtimeout);

		switch (MType) { // 2=message 3=reMessage 4=VoiceReq
		case 1:
			SetSimpleMessage(App, "Global");
			but.setVisibility(View.GONE);
			break;
		case 2:
			SetSimpleMessage(App, "Message");
			but.setVisibility(View.GONE);
			break;
		case 3:
			SetReplyMessage(App);
			but.setVisibility(View.GONE);
			break;
		case 4:
			SetVoiceReq(App);
			break;
		// The shared type becomes 15 with a 20-second hold, so a recreated overlay takes case 15
		// and resumes from the saved count instead of restarting.
		case 5:
			App.MsgType = 15;
			App.MsgHoldTime = 20;
			StartTimer(App.MsgHoldTime);
			SetJobOffer(App);
			break;
		// Same pattern as offers: type 19 with a 10-second hold.
		case 9:
			App.MsgType = 19;
			App.MsgHoldTime = 10;
			StartTimer(App.MsgHoldTime);
			CheckOOC();
			break;
		case 99:
			SetPanic(App);
			but.setVisibility(View.GONE);
			break;
		case 15:
			// Resumes from the MsgHoldTime saved by onDestroy; a saved 0 times out on the first
			// tick.
			StartTimer(App.MsgHoldTime);
			SetJobOffer(App);
			break;
		case 19:
			StartTimer(App.MsgHoldTime);
			CheckOOC();
			break;
		default:
			body.setText("Uknown Type");
			break;
		}

		// Types that started no countdown run a one-second timer with a 300-tick auto close.
		// AutoClose is set before the first tick, because the posted runnable only runs after
		// onCreate returns.
		if (TimerRunning == false){
			StartTimer(1);
			AutoClose=60*5; // auto close after 300 ticks
		}
		
	}

	public void onResume() {
		IsActive = true;
		super.onResume();
    }
	
    public void onPause() {
    	IsActive=false;	
    	super.onPause();
    }

	// ---------------------------------------------------------------------------

	private void SetPanic(APPEasybook App) {
		TextView body = (TextView) findViewById(R.id.msgbody);
		body.setTextSize(20);
		body.setText("");
		((TextView) findViewById(R.id.msgheading))
				.setText("   Press For PANIC   ");

		((TextView) findViewById(R.id.msgbody)).setText("");
		
		Button B1 = (Button) findViewById(R.id.CmdOL1); //ok
		Button B2 = (Button) findViewById(R.id.CmdOL2); //Can
		B1.setText("Panic");
		B2.setText("Close");
	}

	// ---------------------------------------------------------------------------

	private void SetJobOffer(APPEasybook App) {

		Log.i("Easybook", "ME:Set Job Offer");
		
		// The body briefly shows the area, then is replaced by the car type below; the heading
		// names the area unless HideJobOffer is set.
		String Area=App.GetAreaName(App.GetJob().Pick3i);
		
		TextView body = (TextView) findViewById(R.id.msgbody);
		body.setTextSize(20);
		body.setText(Area);
		
		TextView header = (TextView) findViewById(R.id.msgheading);
		if(App.Settings.HideJobOffer){
			header.setText("         Job Offer         ");
		}else{
			header.setText("   Job Offer " + Area + "   ");
		}

		((TextView) findViewById(R.id.msgbody)).setText(App.GetJob()
				.CarType);

		// The second body line appears only when the job has a non-empty offer override.
		if (!"".equals(App.GetJob().OfferOveride)) {
			TextView tt = (TextView) findViewById(R.id.msgbody2);
			tt.setVisibility(View.VISIBLE);
			tt.setText(App.GetJob().OfferOveride);
		}

		Button B1 = (Button) findViewById(R.id.CmdOL1);
		Button B2 = (Button) findViewById(R.id.CmdOL2);
		B1.setText("Accept");
		B2.setText("Reject");
	}


	// ---------------------------------------------------------------------------

	private void SetReplyMessage(APPEasybook App) {
		((TextView) findViewById(R.id.msgbody)).setText(App.MsgBody);
		((TextView) findViewById(R.id.msgheading)).setText("Question");
	}

	// ---------------------------------------------------------------------------
	private void SetVoiceReq(APPEasybook App) {
		((TextView) findViewById(R.id.msgbody))
				.setText("Base Requesting Voice");
		((TextView) findViewById(R.id.msgheading)).setText("Take Call");
		Button B1 = (Button) findViewById(R.id.CmdOL1);
		Button B2 = (Button) findViewById(R.id.CmdOL2);
		B1.setText("Yes");
		B2.setText("No");

	}

	// ---------------------------------------------------------------------------
	private void SetSimpleMessage(APPEasybook App, String Type) {
		((TextView) findViewById(R.id.msgheading)).setText(Type);

		TextView tt = (TextView) findViewById(R.id.msgbody);
		tt.setText(App.MsgBody);

		Button B1 = (Button) findViewById(R.id.CmdOL1);
		Button B2 = (Button) findViewById(R.id.CmdOL2);

		if (App.MsgBody.contains("PHONE NUMBER")) {
			// Customer Call
			if (App.Settings.EnabledCustomerCall) {
				// Keeps the text after the first 14 characters, spaces removed, for the Dial
				// button. At most the first 25 characters are shown, followed by a mask.
				NumberHold = App.MsgBody.substring(Math.min(14, App.MsgBody.length()));
				NumberHold = NumberHold.replace(" ", "");																
				// Withheld numbers fall through to the single Close button.
				if (!App.MsgBody.contains("WITHHELD")) {
					tt.setText(App.MsgBody.substring(0, Math.min(25, App.MsgBody.length())) + "XXXXXX");
					B1.setText("Close");
					B2.setText("Dial");
					return;
				}
			}
		}

		B1.setText("Close");
		B2.setVisibility(View.GONE);
	}

	// ---------------------------------------------------------------------------
	private void CheckOOC() {
		TextView tt = (TextView) findViewById(R.id.msgbody);
		tt.setText("");
		tt.setVisibility(View.GONE);

		((TextView) findViewById(R.id.msgheading))
				.setText("Select Option");

		Button B1 = (Button) findViewById(R.id.CmdOL1);
		Button B2 = (Button) findViewById(R.id.CmdOL2);
		B1.setText("Street Work");
		B2.setText("Out Of Car");

		tt = (TextView) findViewById(R.id.tvTimeR);
		tt.setVisibility(View.VISIBLE);
	}

	// =================================================================================

	@Override
	protected void onDestroy() {
		if (TimerRunning == true) {
			((APPEasybook) getApplicationContext()).MsgHoldTime = Tcount;
			myTimer.cancel();
		}
		EBcon.UnBindMe();
		super.onDestroy();
	}

	public void cmdClicked(View target) {
		int from=target.getId();		
		// Types 0 and 1 only close; every handler below sets MType to 0 first, so a repeated tap
		// lands here.
		if(MType<2){
			finish();
			return;
		}
		
		//*************************** Message
		if(MType==2){
			MType=0;
			if(from==R.id.CmdOL1){
				finish();
				return;
			}
			//Dial
			APPEasybook App=(APPEasybook)getApplicationContext();
			// The call uses NumberHold from SetSimpleMessage, which is filled only when the body
			// contains "PHONE NUMBER".
			if((App.MsgBody.contains(" ")) && (App.Settings.EnabledCustomerCall)){
				if(!App.MsgBody.contains("WITHHELD")){
					String Phone = App.MsgBody.substring(14);
					Phone = Phone.replace(" ", "");
					Toast.makeText(this, "DIALING", Toast.LENGTH_LONG).show();
					EBcon.CallCustomer(NumberHold);										
				}
			}
			finish();
			return;
		}
		
		//*************************** Reply
		if(MType==3){
			MType=0;
			if(from==R.id.CmdOL1){
				Toast.makeText(this, "YES", Toast.LENGTH_SHORT).show();
				EBcon.ResponceSend("Yes");
				finish();
				return;
			}
			
			Toast.makeText(this, "NO", Toast.LENGTH_SHORT).show();
			EBcon.ResponceSend("No");						
			finish();
			return;
		}

		//*************************** Voice
		if(MType==4){
			MType=0;
			if(from==R.id.CmdOL1){
				EBcon.doVoice();
			}else{
				EBcon.ResponceSend("No");
			}
			finish();
			return;
		}
		
		//*************************** Job Offers
		if((MType==5)||(MType==15)){
			MType=0;
			
			// Accept: records the pickup area, stops the countdown so no timeout fires, reports
			// the job with its pickup and id, and opens the on-route screen in a new task.
			if(from==R.id.CmdOL1){
				APPEasybook App=(APPEasybook)getApplicationContext();
				ClsJob Job=App.GetJob();
				
				App.CurrentArea=Job.Pick3i;
				
				App.MsgType=0;
				myTimer.cancel();
				TimerRunning=false;
				
				EBcon.StatusUpdate("AJ", Job.Pick3, Job.Jid);
				App.SetJobStatus(1);
				
				App.JobAcpt++;    
				// The meter runs this job in its own wait mode.
				EBcon.SetWaitMode(App.CurWaitMode);
				// Jobs with tariff mode 1 load their own tariff and send the tariff request packet
				// to the meter.
				if(Job.TariffMode==1) App.LoadJobTariff();

				if(Job.TariffMode==1) EBcon.SendRawPacket(App.GetTarfReq());

				Intent intent = new Intent(getBaseContext(), srnOnRoute.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent); 
				finish();
				
				// Set after finish, which only queues the close, so this still runs.
				App.HoldOff=5;

			}else{
				myTimer.cancel();
				TimerRunning=false;
								
				EBcon.StatusUpdate("RJ");			
				APPEasybook App=(APPEasybook)getApplicationContext();
				App.SetStatus("JOB REJECT");
				App.RePlot("Job Rejected");
				App.MsgType=0;
				App.SaveToJobHistory(App.GetJob().GetArchiveUnAcpt(5));
				finish();
				
			}			
			return;
		}
		
		
		//**************************OOC 
		if((MType==9)||(MType==19)){
			MType=0;
			APPEasybook App=(APPEasybook)getApplicationContext();
			App.MsgType=0;
			
			if(from==R.id.CmdOL1){
				GotoStreetWork();						
				finish();
			}else{						
				// Out of car starts the out-of-car period at the configured maximum.
				App.IsOutOfCar=true;
				App.OOCTime=App.Settings.MaxOOC;
				Toast.makeText(this, "Out Car", Toast.LENGTH_SHORT).show();
				finish();
			}						
			myTimer.cancel();
			TimerRunning=false;
			return;
		}
		
		//********************************** PANIC 
		if(MType==99){
			MType=0;
			APPEasybook App=(APPEasybook)getApplicationContext();
			if(from==R.id.CmdOL1){
				Toast.makeText(this, "PANIC SENT", Toast.LENGTH_SHORT).show();
				EBcon.StatusUpdate("PAN");
			}
			App.MsgType=0;
			finish();
			return;
		}		

		// Reached only for types not handled above, such as an unknown type; the pressed button is
		// sent as a quick reply.
		switch(from){
		case R.id.CmdOL1:
			MType=0;
			Toast.makeText(this, "BUT1", Toast.LENGTH_SHORT).show();
			EBcon.QuickSend("OK");
			finish();
			return;
		case R.id.CmdOL2:
			MType=0;
			Toast.makeText(this, "BUT2", Toast.LENGTH_SHORT).show();
			EBcon.QuickSend("BUT2");
			finish();
			return;
		}
		
	}

	/**
	 * Does not call super, so the back key never closes the overlay; only a button, a broadcast or
	 * the timer does.
	 */
	public void onBackPressed() {
  		Log.d("CDA", "onBackPressed Called");
     }
	
	
	// =================================================================================
	private void StopTimer() {
		// Any exception from cancel is ignored so that closing paths carry on.
		try{
	   		TimerRunning = false;
	   		myTimer.cancel();
		}catch(Exception ex){}
	}

	private void StartTimer(int time) {
		// Returning early keeps the first countdown, which is why the fallback StartTimer(1) in
		// onCreate has no effect after a typed timer.
		if (TimerRunning == true)
			return;
		
		Tcount=time;
		myTimer = new Timer();
		// Delay 0 makes the first tick run at once, and later ticks follow every 1000 ms.
		myTimer.schedule(new TimerTask() {
			public void run() {
				TimerMethod();
			}
		}, 0, 1000);
		
		TimerRunning = true;		
	}

	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}


	// ---------------------------------------------------------------------------
	private void GotoStreetWork(){
		//used for reselecting street work
		EBcon.StatusUpdate("SW");
		// Sends the street-work status and requests "CTaf" before opening the street-work screen.
		EBcon.RequestInfo("CTaf");
		Intent intent = new Intent(Mycontext, srnStreetwork.class);
		startActivity(intent); 		
	}
	// ---------------------------------------------------------------------------
	private void RejectBusy(){
		APPEasybook App=(APPEasybook)getApplicationContext();
		ClsJob Job = App.GetJob();
		ClsPacket Res = new ClsPacket();
		// The "Ty" header is placed first with AddHeaderFront, ahead of the status, area and job
		// id headers added before it.
		Res.AddHeader("St", "RZ");
		Res.AddHeader("type", "OnStreet");
		Res.AddHeader("Ar", App.CurrentArea);
		Res.AddHeader("JID", Job.Jid);
		Res.AddHeaderFront("Ty", "Ev");
		EBcon.SendRawPacket(Res);
	}
	
}// class
