/*
 * Runs a fare meter for the job held by the application object and shows it on the activity's
 * layout. The constructor calls SetupMeter, which settles the final Mode from the job's account,
 * override and fixed-price flags and hides views that Mode does not use. CalcMeter turns distance
 * and time into formatted strings through the job's tariff. DisplayMeter then writes those strings
 * into the TextViews, so CalcMeter has to run before DisplayMeter has anything to show. The extras
 * counters changed by AddExtras feed both the price and the status text.
 */
package datamaster.co.uk.easybook;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ClsMeter {
	Activity activity;
	// ====== To Display ====== //
	public String MeterMilage,MeterPrice,MeterExtras;
	/**
	 * Holds the trip time from the last live CalcMeter call, which TimeString shows as minutes and
	 * seconds.
	 */
	public long MeterWaiting;
	/**
	 * Below 2 the whole meter is hidden, and 2 gives the fixed-price layout with the status lines
	 * hidden.
	 */
	public int Mode;
	
	// ====== Private ====== //
	private float iTripDist;
	/**
	 * initTripTime keeps the latest trip time at which the price was still at or below the initial
	 * fare, and is reset to zero when waiting is disabled.
	 */
	private long iTripTime,initTripTime;
	/**
	 * Counts of the two kinds of extras; the decrements in AddExtras are not bounded, so the
	 * counts can drop below zero.
	 */
	private int MeterExtras1,MeterExtras2;
	private boolean UseSubDec,DisableWaiting;

	// ====== Init ===================================================================== //
	ClsMeter(Activity activity_,int MeterMode){
		activity = activity_;
		Mode = MeterMode;
		SetupMeter();
	}
	
	// ====== Setup ===================================================================== //
	public void SetupMeter(){
		APPEasybook myApp = (APPEasybook)activity.getApplicationContext();
		ClsJob aJob = myApp.GetJob();
			
		DisableWaiting = myApp.Settings.LocMeterDisableWaiting;
		UseSubDec = myApp.Settings.InterpPricing;
		
		// Set Trip Time Base
		initTripTime = 0;
		
		Log.i("Easybook","MeterMode Init "+Mode);
		
		// The order decides the mode: the account mode is applied first, a job override above zero
		// replaces it, and then the fixed-price rules apply last.
		if(aJob.isAccount){
			Log.i("Easybook","MeterMode Account");
			Mode = myApp.MeterModeAcc; // override
		}
		
		if(aJob.OvMeterMode>0){
			Log.i("Easybook","MeterMode Overide "+aJob.OvMeterMode);
			Mode = aJob.OvMeterMode;
		}
		
		if(Mode>0){
			if(aJob.isFixedPrice){ SetFixed(); }
			// Example: a job override of 3 with a fixed price of 0 becomes 2 in SetFixed and then
			// 1 here, so the next check hides the meter.
			if(aJob.isFixedPrice && aJob.GetFixedPrice()==0){ Mode=1; } // Fixed price of zero
			if(aJob.isAccount){ SetAccount(); }
		}
		
		Log.i("Easybook","MeterMode is "+Mode);
		
		// The early return also skips the km label below, because nothing on the meter is shown.
		if(Mode<2){ Log.i("Easybook","MeterMode GONE"); ((LinearLayout)activity.findViewById(R.id.incMeter)).setVisibility(View.GONE); return; }
		if(Mode==2){
			((TextView)activity.findViewById(R.id.tvMeterStat)).setVisibility(View.GONE);
			((TextView)activity.findViewById(R.id.tvMeterStopped)).setVisibility(View.GONE);
			((TextView)activity.findViewById(R.id.tvMeterWTime)).setVisibility(View.GONE);
			// An empty ExInfo2 hides the second status line, since it would have no text.
			if(aJob.ExInfo2.length()==0){ ((TextView)activity.findViewById(R.id.tvMeterStat2)).setVisibility(View.GONE); }
		}
		
		if(myApp.Settings.UsesKm){ ((TextView)activity.findViewById(R.id.tvMeterMiKm)).setText("Dist(Km)"); }
	}
	public void SetFixed(){
		APPEasybook myApp = (APPEasybook)activity.getApplicationContext();
		((TextView)activity.findViewById(R.id.tvMeterPrice)).setTextColor(myApp.ScrTopBlue);
		((TextView)activity.findViewById(R.id.tvMeterStat2)).setTextColor(myApp.ScrTopBlue);
		Mode = 2;
	}
	public void SetAccount(){
		APPEasybook myApp = (APPEasybook)activity.getApplicationContext();
		((TextView)activity.findViewById(R.id.tvMeterStat2)).setTextColor(myApp.ScrTopGreen);
	}
	// ====== Extras ===================================================================== //
	public void AddExtras(int ExNo){
		// -2 and -1 decrement, 0 clears both counts, 1 and 2 increment, and any other value is
		// ignored.
		switch(ExNo){
		case -2:
			MeterExtras2--;
			break;
		case -1:
			MeterExtras1--;
			break;
		case 0:
			MeterExtras1=0;
			MeterExtras2=0;
			break;
		case 1:
			MeterExtras1++;
			break;
		case 2:
			MeterExtras2++;
			break;
		}
	}

	// ====== Calc Meter ===================================================================== //
	@SuppressWarnings("null")
	public void CalcMeter(float TripDist,long TripTime){
		APPEasybook myApp = (APPEasybook)activity.getApplicationContext();
		ClsJob aJob = myApp.GetJob();
		
		// While the job is live, the price comes from the tariff; once it is complete, the last
		// price is only raised to the minimum fare.
		if(!aJob.IsComplete){ // Live Metering
			iTripDist = TripDist;
			// Zeroing the time means the tariff prices distance only, and the waiting display then
			// shows 0:00.
			if(DisableWaiting){ iTripTime = 0; initTripTime = 0; }
			else{ iTripTime = TripTime; }
			
			float Price = 0;
			// On any exception, the display fields keep their previous values, and tariff mode 1
			// triggers a tariff reload.
			try{
				Price = aJob.JobTariff.PriceJob(iTripDist, iTripTime, 0, MeterExtras1, MeterExtras2,UseSubDec);
			
				if(Price <= aJob.JobTariff.InitFare){ initTripTime = iTripTime; }
			
				// A fixed price replaces the metered price with the fixed amount plus extras, but
				// the metered price has already driven the initial-fare check above.
				if(aJob.isFixedPrice){ float fp = aJob.GetFixedPrice(); Price = aJob.JobTariff.PriceExtras(fp, MeterExtras1, MeterExtras2,UseSubDec); } 
				float JExtras = aJob.JobTariff.GetExtras(MeterExtras1, MeterExtras2);
			
				MeterWaiting = iTripTime;
				MeterMilage = DecFormat(iTripDist,"#0.00");
				MeterPrice = DecFormat(Price,"#0.00");
				MeterExtras = DecFormat(JExtras,"#0.00");
				Log.i("Easybook","MeterPrice "+MeterMilage+" = "+MeterPrice+"\r");
			}
			catch(Exception exx){ if(aJob.TariffMode == 1){ myApp.LoadJobTariff(); } return; }
		}
		else{ // Complete !!!
			// Example: a stored price of "4.50" with a minimum fare of 5.00 becomes "5.00", and a
			// higher price is left as it is.
			if(myApp.VALF(MeterPrice) < aJob.JobTariff.TrueMinFare){ // Fix MIN FARE
				MeterPrice = DecFormat(aJob.JobTariff.TrueMinFare,"#0.00");
			}
		}
	}
	// ====== Display Meter ===================================================================== //
	public void DisplayMeter(boolean isStopped,boolean isPaused){
		APPEasybook myApp = (APPEasybook)activity.getApplicationContext();
		ClsJob aJob = myApp.GetJob();
		TextView atv;
		
		atv = (TextView)activity.findViewById(R.id.tvMeterMilage); atv.setText(MeterMilage);
		
		atv = (TextView)activity.findViewById(R.id.tvMeterWTime); // Waiting 
		// The "Disabled" text set just below overrides both of these texts.
		if(aJob.isFixedPrice){ atv.setText("-.--"); }
		else{ atv.setText(TimeString(MeterWaiting)); }
		
		if(DisableWaiting){ atv.setText("Disabled"); atv.setTextColor(myApp.ScrTopYellow); }
		
		if(isPaused){
			atv = (TextView)activity.findViewById(R.id.tvMeterStopped); // Stopped
			atv.setTextColor(myApp.ScrTopYellow); atv.setText("Paused");
		}
		else{
			atv = (TextView)activity.findViewById(R.id.tvMeterStopped); // Stopped
			atv.setTextColor(myApp.ScrTopRed); 
			if(isStopped){ atv.setText("STOPPED"); }
			else{ atv.setText("Wait Time"); }
			// A completed job replaces the stopped or waiting text, but only when the meter is not
			// paused.
			if(aJob.IsComplete){ atv.setText("For Hire"); }
		}
		
		atv = (TextView)activity.findViewById(R.id.tvMeterStat); TextView atvP = (TextView)activity.findViewById(R.id.tvMeterPrice);
		// With tariff mode below 2, a placeholder is shown and the method returns before the
		// extras and second-status texts are set.
		if(aJob.TariffMode<2){ atvP.setText("\u00A3-.--"); atv.setText("No Tariff Loaded"); return; }
		atvP.setText("\u00A3"+MeterPrice);
		
		String JobExtras = ""; // Build extras text
		// Example: extras1 = 2 and extras2 = 1 give "+Extras(2) +Extra2".
		if(MeterExtras1==1){ JobExtras = "+Extras "; }
		if(MeterExtras1>1){ JobExtras = "+Extras("+MeterExtras1+") "; }
		if(MeterExtras2==1){ JobExtras = JobExtras + "+Extra2"; }
		if(MeterExtras2>1){ JobExtras = JobExtras + "+Extra2("+MeterExtras2+")"; }
		atv.setText("Tariff "+aJob.Tariff+"   "+aJob.ExInfo1+" "+JobExtras);
		
		// This only ever makes the line visible, so in fixed mode it stays shown once any extra
		// has been added.
		if((MeterExtras1+MeterExtras2)>0){ atv.setVisibility(View.VISIBLE); }
		
		// Stat 2
		atv = (TextView)activity.findViewById(R.id.tvMeterStat2); atv.setText(aJob.ExInfo2);
	}
	// ====== Make time string ===================================================================== //
	private String TimeString(long TimeSeconds){
		// Example: 125 gives 2 minutes and 5 seconds, which is padded to "2:05".
		long mins  = TimeSeconds  / 60;
		long secs  = TimeSeconds % 60;
		// Make Time Str
		String time = "";
		if(secs<10){ time = mins+":0"+secs; } 
		else{ time = mins+":"+secs; }
		
		return time;
	}
	// ====== Number Formatting ===================================================================== //
	private String DecFormat(float x, String DecFormat) {
		// "#0.00" keeps at least one integer digit and exactly two decimals, so 3.5 gives "3.50".
		DecimalFormat df = new DecimalFormat(DecFormat);
		return df.format(x);
	}
	private float Roundit(float Out){
		// Casting to int truncates toward zero, so 2.79 gives 27 and then 2.7.
		Out = (int)(Out * 10);
		Out = Out / 10;
		return Out;
	}

}
