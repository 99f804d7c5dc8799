/*
 * Runs the main start-up and login screen of a driver terminal. onCreate applies the saved theme,
 * loads settings, checks location permission and starts a text-to-speech engine. A 500 ms timer
 * then polls CheckStart until speech is ready or the wait runs out, and only after that starts the
 * ComPipe service and binds to it through EBcon with mGenReceiver. Broadcasts from that binding
 * then drive the screen: display refreshes, keypad results, data downloads and a one-time
 * auto-login or job recovery. Shared state lives on the application object, which is held
 * statically and re-read from getApplicationContext in many methods, and keypad requests pass
 * their type through that object.
 */
package datamaster.co.uk.easybook;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the gesture listener so the overlay registered in LoadGestLibs delivers strokes to
 * onGesturePerformed.
 */
public class easybook extends AppCompatActivity implements GestureOverlayView.OnGesturePerformedListener  {
    /**
     * Rebuilt from the raw gestures resource on every LoadGestLibs call; if loading fails, no
     * listener is added, so onGesturePerformed is not reached through the overlay.
     */
    GestureLibrary mLibrary;

	

    /**
     * Set to the newest instance in onCreate, so a recreated screen replaces it; getEasybook
     * returns null before the first onCreate.
     */
    private static easybook ebthis;
	/**
	 * Shown as text in the version-source box by DispInfo.
	 */
	public static final String DownloadSource = "SL";

    /**
     * Application object cast once in onCreate; several methods declare a local of the same name
     * that shadows this field but refers to the same object.
     */
    private static APPEasybook GlobV;
    /**
     * Created with the activity; every request, GPS start, bind and shutdown in this screen goes
     * through it.
     */
    private ClsEasybookInf EBcon = new ClsEasybookInf();
	
	private int MY_DATA_CHECK_CODE = 0;
	
	/**
	 * Static, so each onCreate replaces it with a fresh timer; it is cancelled by CheckStart,
	 * onDestroy, ShutDown and the exit button.
	 */
	private static Timer StartTimer;
    /**
     * Counts CheckStart ticks spent waiting for the speech engine; reset to 0 in onCreate.
     */
    private static int RunWait;
    private static boolean Running;

    public static Voice voice;
    public static final int MY_ACCESS_PHONE = 998;
    public static final int PERMISSION_GPS = 999;
    public static final int PERMISSION_NET = 997;
	/**
	 * One-shot flag: onResume and the DMDatakey broadcast set it, and DispInfo clears it after
	 * requesting car and driver data once the status reads Data Available.
	 */
	private boolean UpdateCarData;
    /**
     * Starts false, so the DATAUPDATE recovery runs at most once per activity instance.
     */
    private boolean CheckAutoRecovery;
	
	/**
	 * Marks a deliberate exit; onDestroy asks the service to shut down only when this is true.
	 */
	private boolean CloseOnWayOut;

    /**
     * Set by ReqKeyPad so the LoadScreen call on return from the keypad skips the retest and
     * reconnect; LoadScreen clears it again.
     */
    private boolean UsingKeyPad;
	
	/**
	 * Set only by a matching system PIN from the keypad; CheckSysMenuOption reads it and DoLogin
	 * locks it again.
	 */
	private boolean MenuUnlocked;

	/**
	 * Holds the application context rather than the activity, so static callers of getContext do
	 * not keep this screen alive.
	 */
	private static Context mycontext;

	
	/**
	 * These static getters return null until onCreate has run once, because the fields start as
	 * null.
	 */
	public static Context getContext() {
        return mycontext;
    }

   public static APPEasybook getApp() {
        return GlobV;
    }	

   public static easybook getEasybook() {
        return ebthis;
    } 	


	
	//*************************** CREATE *********************************   
    @Override
    public void onCreate(Bundle savedInstanceState)
	  {
		// Order matters here: the statics are set first because the theme lookup and everything
		// after it use GlobV.
		super.onCreate(savedInstanceState);
 
        mycontext = this.getApplicationContext();
        GlobV = (APPEasybook) getApplicationContext();
        ebthis = this;
       	// Load preferences
       	SharedPreferences settings = getSharedPreferences("EZBPrefs", MODE_PRIVATE);
       	// Theme id from the EZBPrefs file, defaulting to the night theme; it is applied later by
       	// LoadScreen, which must run after the window features requested below.
       	GlobV.ScrStyle = settings.getInt("Scr_Style", R.style.Theme_Night);		// THEME SETTING
       	GlobV.SetUpStyle();
       	UsingKeyPad = false;


        // The title and fullscreen window requests that follow must come before setContentView,
        // which happens inside LoadScreen.
        GlobV.GPSEnabled = true;	// This is us assuming, this will get reset below

     	// Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        //============ INITTATE THE SCREEN ==============
        LoadScreen();

     	// Fresh instance starts neither closing nor with the system menu unlocked.
     	CloseOnWayOut = false;
        MenuUnlocked = false;

        // Must follow LoadScreen because it looks up the gesture overlay in the freshly inflated
        // layout.
        LoadGestLibs();
     	
        Log.i("Easybook", "ME:Starting Easybook");
        Log.i("Easybook", "ME:Created Easybook");


        //======================== GET SETTINGS =========================  
        GlobV.Settings.LoadSettings(settings);
      
        // Cleared at every start, before settings-driven work begins.
        GlobV.DeleteJobHistory();		// Remove old job history

        //========================= Request Permissions ==================
        CheckPermissions(true);
        
		// Only a start value; onResume, which runs after onCreate, sets it true.
		UpdateCarData = false;
		
		GlobV.GetFixedInfo();
		
        // Make SpeechEngie - 
		if (GlobV.Speech == null) {
			// First start creates and initialises the engine; CheckStart then waits on its
			// ttsInitFinished flag.
			GlobV.Speech = new ClsTTS();
			GlobV.Speech.InitSpeechEngine();
        }
		else {
            // An existing engine is reinitialised only when its status reports Stopped; otherwise
            // it is reused as is.
            if (GlobV.Speech.Status ==  "Stopped") {
                 GlobV.Speech.InitSpeechEngine();
            }
        }
		
		
        //======================== C O M M U N I C A T I O N S ===========================

        StartTimer = new Timer();

        // Tick counter for CheckStart, which gives up waiting after 31 ticks.
        RunWait = 0;		// Wait for speech engine

        TextView tx = (TextView) findViewById(R.id.txtStatus);
        tx.setText("Start TTS");
        
        // First tick after 500 ms, then every 500 ms; TimerTask runs on a background thread, so
        // CheckStart is posted to the UI thread because it touches views.
        StartTimer.schedule(new TimerTask() {
                 @Override
                 public void run() {
                     runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                           CheckStart();
                         }
                        });
                    }
                 
                }, 500, 500);


	 }

    @Override
    public void onStart() {
        super.onStart();
        // The activity is about to become visible.
        Log.e("Easybook", "OnStart Easybook win");
    }

    /**
     * Each tick waits while speech is not ready and RunWait is still at most 30. Ticks one to
     * thirty-one (RunWait 0 to 30) return, so the thirty-second tick, about 16 seconds in,
     * continues even without speech; if speech becomes ready earlier, that tick continues at once.
     */
    private void CheckStart() {
        TextView tx = (TextView) findViewById(R.id.txtStatus);

        if (!GlobV.Speech.ttsInitFinished) {
            if (( RunWait ++) <= 30) {
                tx.setText("Waiting for device");
                return;
            }
        }
        // Cancelled before starting the service so later ticks cannot start and bind it again.
        StartTimer.cancel();

        // OK AT THIS POINT - CHECK TTS
        ReadyToStartService();

        Log.e("Easybook", "Starting Service");
        tx.setText("Starting Service");
    }

    /**
     * Starts the service with an action named after the ComPipe class, limited to this package,
     * then binds through EBcon so its broadcasts reach mGenReceiver.
     */
    public void ReadyToStartService() {
        Intent startServiceIntent = new Intent(ComPipe.class.getName());
        startServiceIntent.setPackage(this.getPackageName());
        startService(startServiceIntent);

        EBcon.BindMe( this, mGenReceiver);

    }

    /**
     * Same service start as ReadyToStartService but without binding a receiver.
     */
    public void startupcomms() {
        Log.e("Easybook", "startupcomms");
        Intent startServiceIntent
                = new Intent(ComPipe.class.getName());
        startServiceIntent.setPackage(this.getPackageName());
        startService(startServiceIntent);
    }




    /**
     * Returns true only when fine location is already granted and records the result in
     * GPSEnabled; when not granted and RequestIT is set, the answer arrives later in
     * onRequestPermissionsResult under PERMISSION_GPS.
     */
    public boolean CheckGPSPermission(boolean RequestIT) {
        boolean FineGPS = false;

        // Test if we just need to update the screen
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            GlobV.GPSEnabled = false;

            if (RequestIT) {
                // Permission is not granted
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_GPS);
            }
        }
        else {
            GlobV.GPSEnabled = true;
            FineGPS = true;
        }

        return  FineGPS;

    }


    /**
     * Same check as CheckGPSPermission without a return value; when permission is already held it
     * also starts GPS at once.
     */
    public void CheckPermissions(boolean RequestGPS) {
        // Test if we just need to update the screen
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            GlobV.GPSEnabled = false;

            if (RequestGPS) {
                // Permission is not granted
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_GPS);
            }

        }
        else {
                GlobV.GPSEnabled = true;

                if (EBcon != null) {
                    EBcon.StartGPS();
                }

           }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The header is refreshed for every permission answer before the request code is examined.
        updatehead();		// Set these


        // depending on the value of requestCode i.e. from which function this callback is coming...
        // you can be checking if the user has granted the permission which you had asked
        boolean accepted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // Only the first result is checked; an empty result array, as for a cancelled request,
        // counts as refused.
        switch (requestCode) {

            case MY_ACCESS_PHONE:
                if (accepted) {
                    Toast.makeText(this, "Phone Access Granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Phone Required", Toast.LENGTH_SHORT).show();
                }
                break;

            case PERMISSION_GPS:
                if (accepted) {
                    Toast.makeText(this, "GPS Access Granted", Toast.LENGTH_SHORT).show();
                    // Matches the granted branch of CheckPermissions, so GPS starts whichever way
                    // permission was obtained.
                    if (EBcon != null) {
                            EBcon.StartGPS();
                    }
                } else {
                    Toast.makeText(this, "GPS Required", Toast.LENGTH_SHORT).show();
                }
                break;
        }


    }


	//*************************** LOAD SCREEN *********************************
    @SuppressWarnings("deprecation")
	private void LoadScreen()
     {


	  //============ INITTATE THE SCREEN ==============
	  APPEasybook GlobV;
      // Local shadow of the static field; it is the same application object.
      GlobV = (APPEasybook) getApplicationContext();
  
      setTheme(GlobV.ScrStyle);		// NB MUST SET BEFORE setContentView !!!!!!!
      setContentView(R.layout.main);

      // If its from the keypad don't do a full recheck
      if (UsingKeyPad) {
     	  // Return from the keypad: skip the retest, and clear the flag so the next resume does a
     	  // full check.
     	  Log.i("Easybook", "ME:LOADUP-NoCheck");
     	  UsingKeyPad = false;
      }
      else {
          Log.i("Easybook", "ME:LOADUP-retest");
          // Any other load marks a retest and forces the link to reconnect, which happens on every
          // resume apart from keypad returns.
          GlobV.RecommendRetest = true;
          EBcon.ForceAReconnect();
       }
	 		
	 }

//#######################################################################################
//#####################################  K E Y B O A R D   ####################################


 @Override
 public boolean onKeyUp(int keyCode, KeyEvent event) {
     // D-pad up, down and centre are consumed, returning true with no other action, so they do not
     // reach default handling; other keys are logged and passed on by returning false.
     switch (keyCode) {
         case KeyEvent.KEYCODE_DPAD_UP:
             break;
         case KeyEvent.KEYCODE_DPAD_DOWN:
             break;
         case KeyEvent.KEYCODE_DPAD_CENTER:
             break;
         default:
             Log.i("Easybook", "ME:K" + keyCode);
             return false;
     }

     Log.e("Easybook", "ME:K PRess " + keyCode);
     return true;

 }

 @Override
 protected void onDestroy() {
     Log.i("Hello", "ME:**Destroy**");
     // A start still waiting for speech goes with this screen; a new one starts its own.
     StartTimer.cancel();
     // Only deliberate exits ask the service to shut down; any exception from that call is
     // swallowed so super.onDestroy still runs.
     if (CloseOnWayOut){
         try {
             EBcon.ReqShutDown();
         }catch(Exception e){

         }
     }
     super.onDestroy();
 }


 @Override
 public void onBackPressed() {
     // Back does not close the screen; it shows a toast and tries to open the options menu
     // instead.
     Log.d("CDA", "onBackPressed Called");
     Toast.makeText(this, "Back Press", Toast.LENGTH_SHORT).show();
     this.openOptionsMenu();
 }

	//*************************** RESUME *********************************  
    @Override
    protected void onResume() {
        // Settings are reloaded on every resume, before the screen is rebuilt, so changes made in
        // other screens apply.
        APPEasybook GlobV;
        GlobV = (APPEasybook) getApplicationContext();

       SharedPreferences settings = getSharedPreferences("EZBPrefs", MODE_PRIVATE);
       GlobV.Settings.LoadSettings(settings);
        
      super.onResume();

      // The layout is inflated again on each resume, so views and the gesture overlay are new each
      // time.
      GlobV.UpdateSimInfo();   
      LoadScreen();
      LoadGestLibs();		// the new layout's gesture overlay

       // Returning to this screen always reports the unit as off duty.
       GlobV.SetStatus("Off Duty");
      updatehead();

      DispInfo();

      // Change buttons start as the inverse of the lock settings; ShowButtons may still force them
      // visible or hidden.
      ShowButtons(!GlobV.Settings.LockCar, !GlobV.Settings.LockDvr);


        // Flight mode replaces the company name and town with a red warning and sets the status to
        // match.
        if (isAirplaneModeOnME(this)) {
            TextView box1 = (TextView) findViewById(R.id.txtCName);
            box1.setText("Please Turn Off");
            TextView box2 = (TextView) findViewById(R.id.txtCTown);
            box2.setText("FLIGHT MODE");
            box2.setTextColor(Color.RED);
            GlobV.SetStatus("FLIGHT MODE");
        }

        // Arms the one-time car and driver data request that DispInfo sends once data is
        // available.
        UpdateCarData = true;

        // One-shot flag cleared before use; the screen unbinds and finishes, and System.exit then
        // ends the whole process.
        if (GlobV.ResetTime) {
            GlobV.ResetTime = false;
            Log.e("Easybook", "*******************RESET TIME LOG OUT*******************");
            CloseOnWayOut = true;
            EBcon.UnBindMe();
            finish();
            System.exit(0);

        }
    }


    /**
     * Reads the global setting, with 0 when it is missing; any non-zero value counts as on.
     */
    private static boolean isAirplaneModeOnME(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }


    /**
     * Recreates this screen so a changed theme is applied by the new onCreate; because
     * CloseOnWayOut is set, the old instance's onDestroy also requests a service shutdown.
     */
    public void XRedisplayScreen() {
        CloseOnWayOut = true;
        EBcon.ShushMe();
        EBcon.UnBindMe();
        finish();

        Intent newIntent = new Intent(this, easybook.class);
        startActivity(newIntent);
    }

    /**
     * Loads the saved job packet and opens the screen for its stage: 1 is On Route, 2 is On Route
     * with ringback done, 3 is POB, and 4 is Soon Clear on the POB screen. It returns false when
     * no packet was saved or the stage is not 1 to 4.
     */
    private boolean XXXResumeJob(int Stage){
        Intent ContentIntent;
        Log.e("Easybook", "RESUMEING LAST JOB");
        APPEasybook GlobV;
        GlobV = (APPEasybook) getApplicationContext();

        ClsPacket tempPacket = GlobV.PacketLoad("CurJob.dmp");

        if (tempPacket == null) { return false;  }

        GlobV.SetJob(tempPacket);



        // Jobs need this so they can load when reload
        switch (Stage){

            case 1:
                GlobV.SetStatus("On Route");
                ContentIntent = new Intent(getBaseContext(), srnOnRoute.class);
                break;
            case 2:
                GlobV.SetStatus("On Route");
                GlobV.GetJob().doneRingback = true;
                ContentIntent = new Intent(getBaseContext(), srnOnRoute.class);
                break;
            case 3:
                GlobV.SetStatus("POB");
                ContentIntent = new Intent(getBaseContext(), srnPOB.class);
                break;
            case 4:
                ClsJob tempJob = GlobV.GetJob();
                GlobV.SetStatus("Soon Clear");
                tempJob.doneSoonClr = true;
                ContentIntent = new Intent(getBaseContext(), srnPOB.class);
                break;

            default: return false;
        }



        // Started with the new-task flag, like the other screens this activity launches.
        ContentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(ContentIntent);

        return true;
       }



	
	//************ Display Info ****************
	
	//Display Activity for esybook unit
    private void DispInfo() 
    {
		APPEasybook GlobV;
	    GlobV = (APPEasybook) getApplicationContext(); 	  

		TextView box = (TextView) findViewById(R.id.txtStatus);
	    box.setText(GlobV.SysStatus);

        // After a resume the flag is set; when SysStatus becomes Data Available, multi-driver mode
        // asks only for car data, and otherwise driver data then car data is requested. The flag
        // is cleared so one request goes per arming.
        if (UpdateCarData) {
            if (GlobV.SysStatus.contentEquals("Data Available")) {
                // Loading up now
                Log.e("EASYBOOK", "**** Auto REQEST SETTINGS !!!");
                UpdateCarData = false;
                if (GlobV.MultiDvr) {
                    this.EBcon.MakeRequest("Car" + GlobV.CarNum);
                }else{
                    this.EBcon.MakeRequest("Dvr" + GlobV.DvrNum);
                    this.EBcon.MakeRequest("Car" + GlobV.CarNum);
                }
            }
        }
        
        TextView box2 = (TextView) findViewById(R.id.tvVersion);
        box2.setText(GlobV.BuildInfo);
        
        box2 = (TextView) findViewById(R.id.tvVersionSource);
        box2.setText(DownloadSource);

        // Show a warning while flight mode is on
        if (isAirplaneModeOnME(this)) {
            TextView box1 = (TextView) findViewById(R.id.txtCName);
            box1.setText("Please Turn Off");
            TextView box3 = (TextView) findViewById(R.id.txtCTown);
            box3.setText("FLIGHT MODE");
            box3.setTextColor(Color.RED);
        }
        else
        {
            // Company details and the licence line are shown only when flight mode is off.
            box = (TextView) findViewById((R.id.txtCName));
            String TT = GlobV.CompName;
            box.setText(""+TT);
            box = (TextView) findViewById((R.id.txtCTown));
            TT = GlobV.CompTown;
            box.setText(""+TT);

            box = (TextView) findViewById((R.id.tvLiTo));
            box.setText(GlobV.DeviceIdent + " Licenced To");
        }
        
        box = (TextView) findViewById(R.id.tvCarnum);
  	    box.setText("Car " + GlobV.CarNum);

        box = (TextView) findViewById(R.id.tvCarType);
 	    box.setText(GlobV.CarDetail);
 	    
 	  
 	    
        box = (TextView) findViewById(R.id.tvDriver);
        // In multi-driver mode the number is labelled Multi rather than Driver.
        if (GlobV.MultiDvr){
 		    box.setText("Multi : " + GlobV.DvrNum);
        }
        else{
 		    box.setText("Driver " + GlobV.DvrNum);
        }
 	    
        box = (TextView) findViewById(R.id.tvDriverD);
 	    box.setText(GlobV.DvrDetail);

    }


	/**
	 * Update Head Information
     */
	private void updatehead(){

        // The app object updates the header for this activity, then the message line is refreshed.
        APPEasybook GlobV =(APPEasybook) getApplicationContext();
        GlobV.UpdateHead(easybook.this);

        ShowIMessage();
	}
	

	private void ShowIMessage() {
	       APPEasybook GlobV; 	
	 	   GlobV = (APPEasybook) getApplicationContext();
	 	   
	 	   // Types 1 to 8 show the message, coloured cyan, green, yellow or red for 1 to 4, while
	 	   // 5 to 8 keep whatever colour the view already had; any other type hides it. Type 99 is
	 	   // hidden and then shuts the screen down.
	 	   if (GlobV.ImsgType > 0 && GlobV.ImsgType < 9 ) {
		 	   TextView tx = (TextView) findViewById(R.id.txtIMessage);
		 	   tx.setText(GlobV.Imsg);
		 	   tx.setVisibility(View.VISIBLE);
			   if (GlobV.ImsgType == 1) {
		   		   tx.setTextColor(Color.CYAN);	 				   
			   }
	 	       if (GlobV.ImsgType ==  2) {
		   		   tx.setTextColor(Color.GREEN);	 				   
			   }
	 	       
	 	       if (GlobV.ImsgType ==  3) {
	 				tx.setTextColor(Color.YELLOW);	 				   
	 			   }
	 	       
	 	      if (GlobV.ImsgType ==  4) {
	 				tx.setTextColor(Color.RED);	 				   
	 			   }

	 	   }
	 	   else {
			   TextView tx = (TextView) findViewById(R.id.txtIMessage);
			   tx.setVisibility(View.GONE);		// Get rid
	 	   }

        // SPECIAL --- INSTANT KILL DEVICE
        if (GlobV.ImsgType ==99) {
            ShutDown();
        }

	}

     /**
      * Stops the start timer, marks a deliberate exit and unbinds before finishing, so onDestroy
      * asks the service to shut down.
      */
     private void ShutDown(){
         StartTimer.cancel();
         CloseOnWayOut = true;
         EBcon.UnBindMe();
         finish();
     }


    /**
     * Shows a server message in a dialog with the app icon; the listener turns positive and
     * negative button presses into YES and NO replies sent through QuickSend.
     */
    public void ShowBox(String Message) {
    
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();

	        DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener(){
	
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                    if (which == DialogInterface.BUTTON_POSITIVE)
	                    {
                            EBcon.QuickSend("YES");
	                    }

                        if (which == DialogInterface.BUTTON_NEGATIVE)
                        {
                            EBcon.QuickSend("NO");
                        }
                        
                }
            };
	
	      //supply a DialogInterface.OnClickListener when instantiating your buttons:
              alertDialog.setTitle("New Message");
              // ICON
              alertDialog.setIcon(R.drawable.icon);
              alertDialog.setMessage(Message);
              alertDialog.setButton3("OK", listener);
              alertDialog.show();
              
              
	}

    /**
     * Dispatches on the clicked view's id; each case reads the app object itself where it needs
     * it.
     */
    public void cmdClick(View v) {
      int myId;
 	  myId = v.getId();		  
 	  Intent ContentIntent;
      APPEasybook GlobV;

        switch (myId) {

            // Toggles the stored theme, then recreates the screen, since a theme only takes effect
            // before setContentView.
            case 2:
                //button CmdWiFi
                GlobV = (APPEasybook) getApplicationContext();
                GlobV.ToggleScreenStyle();
                XRedisplayScreen();
                break;

            // Exit stops the timer, asks the service to shut down, unbinds and finishes; with
            // CloseOnWayOut set, onDestroy asks for shutdown again.
            case R.id.CmdExit:
                //============ CMD EXIT ============================
                Toast.makeText(easybook.this, "Good Bye", Toast.LENGTH_SHORT).show();

                StartTimer.cancel();
                CloseOnWayOut = true;
                this.EBcon.ReqShutDown();

                this.EBcon.UnBindMe();

                finish();
                break;

            case R.id.CmdLogin:
                //============ CMD LOG IN ============================
                GlobV = (APPEasybook) getApplicationContext();

                // Login checks run in order and stop at the first one that fails: downloads, then
                // car, then driver, then signal. For example, with data downloaded but no car
                // chosen, only Select Car is shown.
                if (!(GlobV.OKArea && GlobV.OKMessage)) {
                    Toast.makeText(this, "Please Download", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (!GlobV.OKCar) {
                    Toast.makeText(easybook.this, "Select Car", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (!GlobV.OKDvr) {
                    Toast.makeText(easybook.this, "Select Driver", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (!GlobV.OKSignal) {
                    Toast.makeText(easybook.this, "Wait For Connection", Toast.LENGTH_SHORT).show();
                    break;
                }


                // The keypad is requested only when the driver has a non-empty PIN and the PIN
                // setting is on; its result comes back as a KEYPAD broadcast, which logs in on a
                // match.
                if (!GlobV.DvrPin.contentEquals("") && GlobV.Settings.ReqPin) {
                    ReqKeyPad(9);
                } else {
                    DoLogin();
                }

                break;

            // Keypad type 2 from the button; the options menu asks for the same type.
            case R.id.CmdCHCar:
                //============ CMD CHANGE CAR ============================
                ReqKeyPad(2);
                break;


            case R.id.CmdCHDvr:
                //============ CMD CHANGE DRIVER ============================
                ReqKeyPad(3);
                break;

            // CheckSysMenuOption opens the PIN keypad and returns true while the menu is locked,
            // so settings open here only once unlocked.
            case R.id.CmdSystOpts:
                //============ CMD SYSTEM OPTS ============================

                if (CheckSysMenuOption() == false) {
                    Intent ContentIntent2 = new Intent(this, srnSettings.class);
                    startActivity(ContentIntent2);
                }
                break;
				
			case R.id.CmdDvrOpts:
                //============ CMD DRIVER OPTS ============================
               	ContentIntent = new Intent(this, srnSetDvrOpts.class);
                ContentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(ContentIntent);
                break;
		}
	}


    /**
     * Stores the keypad type on the app object, then starts MKeypad; UsingKeyPad stops the resume
     * after the keypad from forcing a reconnect.
     */
    private void ReqKeyPad (int KeyType) {
        APPEasybook GlobV;
        GlobV = (APPEasybook) getApplicationContext();


        // CALL KEYPAD - Global int
        GlobV.KeyType = KeyType;

        UsingKeyPad = true;
        Intent ContentIntent = new Intent(this, MKeypad.class);
        ContentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(ContentIntent);
    }

    /**
     * Later rules override earlier ones. With both locks set, car and driver known and
     * single-driver mode, both buttons are hidden; an unknown car or driver shows its button;
     * multi-driver shows the driver button; locked driver mode shows car, hides driver and turns
     * off multi-driver globally.
     */
    private void ShowButtons(boolean BOOLChange, boolean BOOLDrv) {
        Log.e("Easybook", "ME:Show Button *** " + BOOLChange);
        APPEasybook GlobV;
        GlobV = (APPEasybook) getApplicationContext();

        if (!GlobV.OKCar) {	// Dont allow unless we know who gets in car
            BOOLChange = true;
        }

        if (!GlobV.OKDvr) {			// We could have selected user!
            BOOLDrv = true;
        }

        if (GlobV.MultiDvr) {
            BOOLDrv = true;
        }

        if (GlobV.Settings.LockedDriverMode) {
            BOOLChange = true;
            BOOLDrv = false;
            GlobV.MultiDvr = false;
        }

        View Box = findViewById(R.id.CmdCHCar);
        if (BOOLChange) {
            Box.setVisibility(View.VISIBLE);
        }
        else {
            Box.setVisibility(View.GONE);
        }

        // DRIVER Button
        Box = findViewById(R.id.CmdCHDvr);
        boolean SHOWIT = BOOLDrv;
        if (SHOWIT){
            Box.setVisibility(View.VISIBLE);
            }else{
            Box.setVisibility(View.GONE);
            }

    }
    // ***** LOGIN *****
    private void DoLogin() {
        // Two independent try blocks: a failure while sending the registration is logged and the
        // plotting screen is still opened.
        Log.e("Easybook", "************* DO LOG IN ***************************");

        //========================== SEND INFORMATION ===========================
        try {
            MenuUnlocked = false;

            APPEasybook GlobV;
            GlobV = (APPEasybook) getApplicationContext();

            // Car and driver numbers must both be at least 1; this return leaves the method, so
            // neither the packet nor the plotting screen happens.
            if (GlobV.CarNum <1 || GlobV.DvrNum <1) {
                return;
            }


            // Job status counter reset to 0 before registering.
            GlobV.SetJobStatus(0);		// Reset COunter
            // INformation - once we are in
            ClsPacket DevINFO = new ClsPacket();
            // Builds a registration packet with build, unit, device, SIM and driver details; the
            // Type header marks it as registration.
            DevINFO.AddHeader("CONTENT","Reg");
            DevINFO.AddHeader("Build", GlobV.BuildInfo);
            DevINFO.AddHeader("Unit", "Android " + GlobV.DeviceInfo);

            DevINFO.AddHeader("CONTENT","Reg");
            DevINFO.AddHeader("IMEI", GlobV.DeviceIMEI);
            DevINFO.AddHeader("IMSI", GlobV.Sim1.IMSI);
            DevINFO.AddHeader("PhNum", GlobV.Sim1.PhoneNum);
            DevINFO.AddHeader("Prov", GlobV.Sim1.Operator);
            DevINFO.AddHeader("SimNo", GlobV.Sim1.SimNo);
            DevINFO.AddHeader("Prov2", GlobV.Sim2.Operator);
            DevINFO.AddHeader("SimNo2", GlobV.Sim2.SimNo);
            // Correct drivers number
            Log.e("Easybook", "SEND DRIVER NUMBER ******* " + GlobV.DvrNum);
            DevINFO.AddHeader("Dvr", "" + GlobV.DvrNum);
            DevINFO.AddHeader("Type", "Reg");			// This is a registry - and not a verison request
            
            // Sent under the INFO name through the service connection.
            EBcon.SendPacket("INFO",DevINFO);
   
            Log.e("Easybook", "ME:Package Device INFO");

        }
        catch(Exception e)
        {
          Log.e("Easybook", "ME:FAILED SENDING UNIT INFOMATION!!!!");
        }
        
        try
        {
          // The plotting screen opens first, then a status update with code Pl and value 0 is
          // sent.
          startActivity(new Intent(this, srnPlotting.class));
          EBcon.StatusUpdate("Pl", "0");
        }
        catch(Exception e)
        {
            Log.e("Easybook", "ME:FAILED LOGGING IN!!!!");
        }
           
    }


    
    //***********************************************  M E N U ****************                        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {        
        // The status line echoes the chosen item's title before dispatch.
        TextView tx = (TextView) findViewById(R.id.txtStatus);
        tx.setText("Click " + item.getTitle());
      
     switch (item.getItemId()) {
    
                            
                // Deletes all stored files, then closes as a deliberate exit so onDestroy asks the
                // service to shut down.
                case R.id.mnuMReset:
                        APPEasybook GlobV;
                    	GlobV = (APPEasybook) getApplicationContext();
                    	GlobV.RESETALLFILES();
                        Toast.makeText(easybook.this, "RESET ALL", Toast.LENGTH_SHORT).show();
                        CloseOnWayOut = true;
                        EBcon.UnBindMe();
                        finish();
                 	
                        break;

                case R.id.mnuChgCar:
                    ReqKeyPad(2);
                    break;

                case R.id.mnuChgDvr:
                    ReqKeyPad(3);
                    break;

                   
                // Requests the areas, messages and settings downloads in that order.
                case R.id.mnuMDownload:
                    Toast.makeText(this, "Requesting Download", Toast.LENGTH_SHORT).show();
                    this.EBcon.MakeRequest("Areas");
                    this.EBcon.MakeRequest("Messages");
                    this.EBcon.MakeRequest("Settings");
                    break;
                    
                case R.id.mnuMSettings:
            	    startActivity(new Intent(this, srnSettings.class));
                    break;   		          
                    
                // Unknown items fall through to the default handling and leave the status reading
                // Defaulted.
                default:
            	  tx.setText("Defaulted");
            	  return super.onOptionsItemSelected(item);
		}
		return true;
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
     return false;
   }


     /**
      * Returns true when it has opened keypad type 8 instead of allowing the menu, and false when
      * the menu is already unlocked.
      */
     private boolean CheckSysMenuOption() {
         if (!MenuUnlocked) {
             ReqKeyPad(8);
             return true;

         }

         else {
             return false;
         }

     }

    /**
     * Registers this activity on the overlay only when the library loads; called after each layout
     * inflation so the current overlay gets the listener.
     */
    private  void LoadGestLibs() {
        mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        if (!mLibrary.load()) {
            return;
        }
        GestureOverlayView gesture = (GestureOverlayView) findViewById(R.id.gestures);
        gesture.addOnGesturePerformedListener(this);

    }


    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // Only the best prediction is used. It must score above 2.5, and the stroke's bounding box
        // must be at least 60 by 60; a 100 by 40 stroke is ignored even with a high score.
        ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
        // We want at least one prediction
        if (predictions.size() > 0) {
            Prediction prediction = predictions.get(0);
            // We want at least some confidence in the result
            if (prediction.score > 2.5) {
                String PATDat = prediction.name ;

                // TEST AGAINST SIZE FROM INSIDE
                if (gesture.getBoundingBox().height() < 60){return;}
                if (gesture.getBoundingBox().width() < 60){return;}

                // This gesture sets message type 99 with a rejection text and opens the message
                // overlay.
                if ("gestz".equalsIgnoreCase(PATDat)) {
                    APPEasybook GlobV = (APPEasybook) getApplicationContext();
                    GlobV.MsgBody = "REJECTED DEVICE PLEASE CONTACT OFFICE";
                    GlobV.MsgType = 99;

                    // CALL THIS INTENT HERE
                    Intent ContentIntent = new Intent(this, MsgOverlay.class);
                    ContentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(ContentIntent);
                }

                if ("gestk".equalsIgnoreCase(PATDat)) {
                    Toast.makeText(this, "Gesture K " + prediction.score, Toast.LENGTH_SHORT)  .show();
                }

                Log.w("EASYBOOK", "GEST:Sor=" + prediction.score);
                Log.d("EASYBOOK", "GEST:Len=" + gesture.getLength());
                Log.d("EASYBOOK", "GEST:Hig=" +  gesture.getBoundingBox().height());
                Log.d("EASYBOOK", "GEST:Wid=" +  gesture.getBoundingBox().width());

            }
        }
    }

    //######################################## B I N D ONR  M E ######################
  	// Service fun call
  	private BroadcastReceiver mGenReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
	          // Actions are tested in sequence; most return after handling, while TIMERPOLLUPDATE,
	          // DMHEAD and KEYPAD go on to the later tests, which do not match them.
	          String mAction = intent.getAction();

              if (mAction.equals("TIMERPOLLUPDATE")) {
                  APPEasybook GlobV;
                  GlobV = (APPEasybook) getApplicationContext();
                  // Settings are reloaded from preferences whenever the app object reports them as
                  // not loaded.
                  if (!GlobV.Settings.LOADED) {
                      Log.e("EASYBOOK", "**** SETTINGS WERE RELOADED! !!!");
                      SharedPreferences settings = getSharedPreferences("EZBPrefs", MODE_PRIVATE);
                      GlobV.Settings.LoadSettings(settings);
                      }
                  }

	          if (mAction.equals("DMHEAD")) {
	        	  updatehead();
	       		}
	          
	          if (mAction.equals("EVENT")) {
		            //******* UPDATE DISPLAY *********************************
	        	    DispInfo();
	   	
	   	        	return;   	    
	      	    }

                if (mAction.equals("GPSUPDATE")) {
                    DispInfo();
                    return;
                }

              if( mAction.equals("DMEMETEROF") ) {
                  Log.i("EASYBOOK", "ME:METER OFF EVENT!!!!");
                  return; }

                  if( mAction.equals("DMSIGNATURE") ) {
                      Log.e("EASYBOOK", "ME:DMEVENT_SIGNATURE EVENT!!!!");
                      return; }

	         //******* CALLED WHEN KEY PAD IS RETURNED *********************************
	         if (mAction.equals("KEYPAD")) {

                 APPEasybook   GlobV = (APPEasybook) getApplicationContext();
	        	 // The Pack extra names the keypad result kind and Pack2 carries the entered
	        	 // value.
	        	 String keyPacket = intent.getStringExtra("Datamaster.co.uk.Pack");
                 String keyValue = intent.getStringExtra("Datamaster.co.uk.Pack2");

                 Log.e("Easybook", "ME:VALUE=" + keyPacket);

                 // Car and driver entries are sent as lock requests rather than set locally.
                 if (keyPacket.contentEquals("Dvr")) {
                     EBcon.LockRequestDvrNum(intent.getStringExtra("Datamaster.co.uk.Pack2"));
                 }

                 if (keyPacket.contentEquals("Car")) {
                        EBcon.LockRequestCarNum(intent.getStringExtra("Datamaster.co.uk.Pack2"));
                    }

                 // A new company key is stored, then the host is checked with it.
                 if (keyPacket.contentEquals("Key")) {
                        GlobV.CompKEY = intent.getStringExtra("Datamaster.co.uk.Pack2");
                        EBcon.CheckHost();
                    }

                    if (keyPacket.contentEquals("Sys")) {

                        // The entered value is compared with the stored PIN prefixed by a space;
                        // for a PIN of 1234 the value must be a space followed by 1234. A match
                        // unlocks and opens the menu.
                        if (keyValue.contentEquals(" " + GlobV.Settings.SysPin)) {
                            MenuUnlocked = true;
                            openOptionsMenu();
                        }

                    }

                 // A matching driver PIN, in the same spaced form, completes the login that the
                 // PIN check deferred.
                 if (keyPacket.contentEquals("Pin")) {
                        if (keyValue.contentEquals(" " + GlobV.DvrPin)) {
                            DoLogin();
                        }
                    }
	     }
	         
	 
   	        // Any data key event arms the car data request; a NewKey packet also resets the data
   	        // files.
   	        if (mAction.equals("DMDatakey")) {
   	    	    String keyPacket = intent.getStringExtra("Datamaster.co.uk.Pack");
   	    	    UpdateCarData = true;
   	    	    
   	    	    if (keyPacket.contentEquals("NewKey")) {
   	    	    	APPEasybook GlobV = (APPEasybook) getApplicationContext();
   	              	GlobV.RESETDataFiles();
   	    	    }
   	        	return;   	    
   	    	}
            
            // A Settings update re-evaluates the change buttons before recovery is considered.
            if (mAction.equals("DATAUPDATE")) {
                String keyPacket = intent.getStringExtra("Datamaster.co.uk.Pack");

                APPEasybook GlobV =(APPEasybook) getApplicationContext();

                if (keyPacket.contentEquals("Settings")) {
                    ShowButtons(!GlobV.Settings.LockCar, !GlobV.Settings.LockDvr);
                }

                    // Once a signal is present, recovery runs once: a saved stage above 0 opens
                    // the plotting screen and resumes the job at that stage, returning without
                    // refreshing the display; a stage of 0 logs in again, and negative values do
                    // neither.
                    if (GlobV.OKSignal) {
                        // Only do once
                        if (!CheckAutoRecovery) {
                            CheckAutoRecovery = true;

                            // A saved job stage means a job was running when the app last stopped
                            SharedPreferences settings = getSharedPreferences("EZBPrefs", MODE_PRIVATE);
                            int CurStat = settings.getInt("CurStat", 0); 	// 0 = log in
                            if (CurStat > 0) {
                                Intent ContentIntent = new Intent(getBaseContext(), srnPlotting.class);
                                startActivity(ContentIntent);
                                GlobV.ResumeJob(CurStat);
                                return;
                            }
                            if (CurStat == 0) {
                                Log.i("Easybook", "ME:RELOG IN");
                                DoLogin();
                            }
                        }
                    }



                DispInfo();		// Should be after if autoload
                return;
            }
            
            // The screen is refreshed once the service binding is reported.
            if (mAction.equals("DMBOUND")) {
            	  	Log.e("EASYBOOK","ME:BINDNNNNNNNN");
				    DispInfo();

			    	return;
            }
	       }
   };


  
 }
