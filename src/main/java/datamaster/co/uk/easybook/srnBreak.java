/*
 * Full-screen break screen that leaves the break either through the user or through broadcasts
 * from the meter service. onCreate applies the app theme, loads the gesture library and binds
 * EBcon with mGenReceiver, and onDestroy unbinds it. The clear button and Back both report status
 * "Pl" with the current area and open plotting. A meter-on broadcast or a fast-moving data update
 * leads toward street work, and an XL command logs off. State shared with other screens lives in
 * the APPEasybook application object.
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
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

public class srnBreak extends Activity implements OnGesturePerformedListener {
	
	/**
	 * Bound in onCreate and unbound in onDestroy, so every EBcon call here relies on that binding
	 * being live.
	 */
	private ClsEasybookInf EBcon = new ClsEasybookInf();

	GestureLibrary mLibrary;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{    
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);    
        APPEasybook MainAPP=(APPEasybook) getApplicationContext();
        // The theme is set before setContentView so that the inflated layout picks it up.
        setTheme(MainAPP.ScrStyle);
	    setContentView(R.layout.gobreak);
	    
	   	// Must follow setContentView, because LoadGestLibs looks up R.id.gestures in the inflated
	   	// layout.
	   	LoadGestLibs();
	   	//Boot EB API via API
		EBcon.BindMe(this,mGenReceiver);

	}

	@Override
	protected void onDestroy() {
	   Log.i("Easybook","ME:**Destroy**");
	   EBcon.UnBindMe();
	   super.onDestroy();
	}



	/** Go to plotting screen **/
	private void GoClear()
	{
		APPEasybook MainAPP=(APPEasybook) getApplicationContext();

		//Set Status do plotting
		EBcon.StatusUpdate("Pl",""+MainAPP.CurrentArea);

		Log.i("Easybook","ME:**STARTING PLOT SCREEN");

		Intent intObj = new Intent(this, srnPlotting.class);
        startActivity(intObj);
        // Finishing removes the break screen, so Back from plotting does not land here again.
        finish();
	}


   /** Used to launch street work **/
	private void GotoStreetWork()
	{

		APPEasybook MainAPP=(APPEasybook) getApplicationContext();

		// Clearing IsOutOfCar makes the DATAUPDATE auto-jump condition false, so later updates do
		// not launch street work again.
		MainAPP.IsOutOfCar=false;

		EBcon.StatusUpdate("SW");
		EBcon.TripReset();
		EBcon.SetWaitMode(MainAPP.DefWaitMode);
		EBcon.RequestInfo("CTaf"); //Force Stream of meter details

		Intent intObj = new Intent(this, srnStreetwork.class);
        startActivity(intObj);


	}
	
	private BroadcastReceiver mGenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		String Action=intent.getAction();

 		    if(Action.equals("DMEMETEROF"))
		    {
		    }

		   if(Action.equals("DMEMETERON"))
		    {
			   //Easy Meter Switch
			   
			   APPEasybook MainAPP=(APPEasybook) getApplicationContext();
			   
			   // Acts only when LocMeterLine is set; otherwise the broadcast falls through the
			   // remaining checks, none of which match DMEMETERON.
			   if(MainAPP.Settings.LocMeterLine == true)
			     {
				    EBcon.TripReset();
				    EBcon.SetWaitMode(MainAPP.DefWaitMode);
				    // Records that street work was entered by the meter switch, not by a key.
				    MainAPP.StreetWorkViaKey=false;    //Not keyed into Street Work
					MainAPP.PlaySFX(9);
		    		MainAPP.MsgType=9;
					Intent intObj = new Intent(getBaseContext(), MsgOverlay.class);
					intObj.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	startActivity(intObj);
				    
					finish();
			   
					// Returns straight away because the screen is finishing and no other action
					// check applies.
					return;
			     }
				
		    }

		        if(Action.equals("DATAUPDATE"))
		        {
		        	//Get Data As its arrived.
		        	APPEasybook MainAPP=(APPEasybook) getApplicationContext();
		         	
		        	if( MainAPP.Settings.LocAutoStreet )
		        	{
		        	    		    	
		        		//If we are out of car and we should be
   		        	   if(MainAPP.IsOutOfCar && MainAPP.Settings.LocMeterLine && MainAPP.JBStatus==0 && EBcon.GPSSpeed()> 15.0F) 
		        	   {
		        		   //AutoJump into streetwork mode from break
		        		   	MainAPP.PlaySFX(9);
		        		   	GotoStreetWork();
		        	   }
		        	   
		        	   	        		          		     
		        	}
		        	
		        	
		        }
		        

		        
		        if(Action.equals("DMCOMD"))
		        {
		         //Command Server	 
		        String CMD=intent.getStringExtra("Datamaster.co.uk.Pack");
		
		          if(CMD.contentEquals("XL"))
		          {
		        	 //We Have logged off
		        	  Log.i("Easybook","ME:**COMMANDING XL");
		             // Logs off by sending status "LO", wiping the last-job history and closing
		             // this screen.
		             EBcon.StatusUpdate("LO");
					 
					 APPEasybook MainAPP=(APPEasybook) getApplicationContext(); 
			    	 MainAPP.DeleteJobHistory(); //Junk lastjob history
			    	 finish();
		        }

		        
		        }
		    
		}
	  
		   
	};

	//A button has been clicked
	public void cmdClick(View V)
	{
		TextView StatusTX = (TextView)findViewById(R.id.txtStatus);
		
		int btnId=V.getId();
		
		switch( btnId) 
		{
	        case R.id.CmdBreakFin:
	        	StatusTX.setText("Clear");
	            GoClear();
	        	break;
        default: 
        	// Unknown buttons show their raw view id in the status text.
        	StatusTX.setText("Click "+btnId);	
        break;
        
		}
	}
	
	
	@Override
    public void onBackPressed() 
	{
	      Log.d("CDA", "onBackPressed Called");
	      // Back behaves like the clear button, so leaving the break always reports plotting
	      // status first.
	      GoClear();
	      super.onBackPressed();
    }
	
	
    
  /** Gestures **/  
    private void LoadGestLibs()
	{
      // Load Gesture Library
	  mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
	  // If loading fails, the listener is never registered, so onGesturePerformed is never called
	  // with an unloaded library.
	  if (!mLibrary.load()) {
	      return;
	  }
	  GestureOverlayView gestures = (GestureOverlayView)findViewById(R.id.gestures);
      gestures.addOnGesturePerformedListener(this);

	}

    //Gesture Draw on iconic interface
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) 
	{
		  ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
		 
		  // We want at least one prediction
	      if (predictions.size() > 0) {
		  // recognize returns predictions ordered best-first, so only the top match is considered.
		  Prediction prediction = predictions.get(0);
	 
		  // We want at least some confidence in the result
	      if (prediction.score > 2.5) 
	      {  
	         String name=prediction.name;
	         
	         //Don't care how big the drawing is as long as it bigger than X pixels (60)
	         if(gesture.getBoundingBox().height() < 60 || gesture.getBoundingBox().width() < 60) return;

	         // "gestz" opens the rejection overlay with MsgType 99 while the break screen stays
	         // open underneath.
	         if("gestz".equalsIgnoreCase(name))
	         {
	         	//Device Rejected
	        	final APPEasybook MainAPP=(APPEasybook)getApplicationContext();
	        	 MainAPP.MsgBody="REJECTED DEVICE PLEASE CONTACT OFFICE";
				 MainAPP.MsgType=99;
				 
	        	 Intent intObj = new Intent(this, MsgOverlay.class);
	        	 intObj.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	 startActivity(intObj);
	         }
	       
	         
	      }
		}
		
	}




}
