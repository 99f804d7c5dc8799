/*
 * Draws the taxi plotting screen, where a driver sees area car counts and plots into an area, and
 * handles the screen's menus, broadcasts and gestures. Shared state lives on the application
 * object, cast to APPEasybook in every method, and server traffic goes through EBcon, which
 * registers mGenReceiver on create and releases it on destroy. Broadcasts drive redraws and can
 * move the driver to street work, break or log off. The screen is built by setContentView,
 * LoadGestLibs, updatehead, then DrawScreen, which picks the auto-plot panel or the area table
 * from the plotting settings and ShowCars.
 */
package datamaster.co.uk.easybook;

import android.annotation.SuppressLint;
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
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class srnPlotting extends Activity implements 
						GestureOverlayView.OnGesturePerformedListener, PopupMenu.OnMenuItemClickListener {
	
	// -- Class
	private ClsEasybookInf EBcon = new ClsEasybookInf();

	// -- Members
	private boolean ShowCars;

	/**
	 * Shared click handler for area rows. It moves the highlight to the tapped row and stores that
	 * row in hotobj, which DoPlot later reads for its area tag.
	 */
	View.OnClickListener CL;
	View hotobj;
	/**
	 * Assigned on every LoadGestLibs call and read by onGesturePerformed to match drawn gestures.
	 */
	GestureLibrary mLibrary;
	
	
	
	/**
	 * Reacts to application broadcasts by action name, and one intent can match more than one
	 * block. A "DATAUPDATE" intent runs the auto street work check first and the full redraw
	 * further down.
	 */
	private BroadcastReceiver mGenReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
			// INIT ***************
            if (action.equals("DATAUPDATE")) { 
            	APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
            	
            	// AUTO OPEN STREET MESH
            	if(GlbEasybook.Settings.LocAutoStreet && GlbEasybook.IsOutOfCar) {
	            	// Auto street work starts only when all of these hold: auto street and meter
	            	// line settings are on, the driver is out of the car, MsgType is neither 5 nor
	            	// 15, JBStatus is 0, and GPS speed is above 15. GotoStreetWork clears
	            	// IsOutOfCar, so the check cannot fire again until that flag is set once more.
	            	if(GlbEasybook.Settings.LocMeterLine) {
	            		if(GlbEasybook.MsgType != 5 && 
		            			GlbEasybook.MsgType != 15 &&
		            			GlbEasybook.JBStatus == 0) {
	            			if(EBcon.GPSSpeed() > 15) {
			            		GlbEasybook.PlaySFX(9);
			            		GotoStreetWork();
	            			}
	            		}	            		
	            	}
            	}

            }
            if (action.equals("DMHEAD")) { 
            	updatehead();
            }
            if (action.equals("DMCOMD")) {
            	APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
            	// The command arrives in the "Datamaster.co.uk.Pack" extra. Both "XL" and "FB"
            	// send a status update and then close this screen.
            	String Cmd = intent.getStringExtra("Datamaster.co.uk.Pack");
            	
                if (Cmd.contentEquals("XL")) {
                	// Shut Bus
        	    	EBcon.StatusUpdate("LO");
    				GlbEasybook.DeleteJobHistory();
        			finish();
                }
                if (Cmd.contentEquals("FB")) {
                	// Force Break
                	EBcon.StatusUpdate("BK",""+GlbEasybook.CurrentArea);
                	GlbEasybook.SetStatus("BREAK");
                	GlbEasybook.RePlot("ON BREAK");
                	finish();
                }
            }
            if (action.equals("KEYPAD")) { 
            	// Ticket Type Keypad Request
            	String Cmd;
            	// getStringExtra returns null when the extra is missing, so contentEquals throws
            	// and the catch ends the handler. An empty command also ends it.
            	try {
	            	Cmd = intent.getStringExtra("Datamaster.co.uk.Pack");
	            	if (Cmd.contentEquals("")) return;
            	}
            	catch(Exception e) {
            		return;
            	}
            	if (Cmd.contentEquals("TickNum")) {
            		APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();            		
            		// The typed ticket number is sent as "Tkt" plus the raw text, and its numeric
            		// value from VAL is kept in JBTicketReq.
            		String CurInp = intent.getStringExtra("Datamaster.co.uk.Pack2");		
        			EBcon.MakeRequest("Tkt"+CurInp);
        			GlbEasybook.JBTicketReq = GlbEasybook.VAL(CurInp);
        			Log.e("Easybook","TICKET REQ="+GlbEasybook.JBTicketReq+" FROM "+CurInp);
            	}
            }
            if (action.equals("DMZONE")) {
            	APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
            	// A zone change is reported with the current area only while the driver is clear,
            	// and the sound plays only if border pops are enabled.
            	if(GlbEasybook.IsClear) {
	        		EBcon.StatusUpdate("Pl",""+GlbEasybook.CurrentArea);
	            	if(GlbEasybook.Settings.LocBorderPop) {
	            		GlbEasybook.PlaySFX(9);
	            	}
            	}
            }
            if (action.equals("DATAUPDATE")) { 
        		// **** UPDATE ****
                setContentView(R.layout.plotting);
                LoadGestLibs();                
                updatehead();
                DrawScreen();
                
                // CHECK FOR STATE
    	    	APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
    			// After the redraw, a clear driver with GPS off is logged off when LogOffIfNoGPS
    			// is set.
    			if(!GlbEasybook.GPSEnabled && GlbEasybook.IsClear && GlbEasybook.Settings.LogOffIfNoGPS) {
        			// Shut Bus
        	    	EBcon.StatusUpdate("LO");
    				GlbEasybook.DeleteJobHistory();
        			finish();
    			}
            }
            if (action.equals("DMEMETERON")) { 
            	// EMETER ON
            	APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
            	// A meter-on event starts a new trip only with meter line enabled and JBStatus 0.
            	// It resets the trip, restores the default wait mode, marks street work as not
            	// key-started, then opens MsgOverlay in a new task.
            	if(GlbEasybook.Settings.LocMeterLine && GlbEasybook.JBStatus == 0) {
                	// New Job
                	EBcon.TripReset();
                	// AutoWait Mode
                	EBcon.SetWaitMode(GlbEasybook.DefWaitMode);

                	GlbEasybook.StreetWorkViaKey = false;
            		GlbEasybook.PlaySFX(9);
            		GlbEasybook.MsgType = 9;
            		Intent i = new Intent(getBaseContext(), MsgOverlay.class);
            		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		startActivity(i);
            	}
            }
	    }
	};
	
		

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
		
			// The theme and the no-title feature must be set before setContentView, because
			// requestWindowFeature fails once content has been added and the theme only applies to
			// views inflated afterwards.
			setTheme(GlbEasybook.ScrStyle);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        this.getWindow().setFlags( 
					WindowManager.LayoutParams.FLAG_FULLSCREEN,  
					WindowManager.LayoutParams.FLAG_FULLSCREEN );

		// Bind		        
        EBcon.BindMe(this, mGenReceiver);
        
        // CL must exist before DrawScreen, because ShowAreas attaches it to each row it builds. On
        // the first tap hotobj is still null, and the exception is swallowed so the tap still
        // highlights.
        CL = new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
				try { hotobj.setBackgroundColor(0x00000000); }
				catch(Exception e2) { }
				paramView.setBackgroundColor(GlbEasybook.ScrHLSelect);
				hotobj = paramView;
			}
        };
        
		// **** SET ME ****
		setContentView(R.layout.plotting);
        LoadGestLibs();
		
        DrawScreen();
        
        // SET SS
		GlbEasybook.SetStatus("Clear");
        updatehead();
        
        // GetQuickData may throw, so the create log falls back to the exception message.
        try {
        	Log.i("EasyBook","ME:Create ****" + " " + EBcon.GetQuickData());
        }
        catch(Exception e) {
        	Log.i("EasyBook","ME:Create *****" + " " + "Err " + e.getMessage());
        }
	}
	
    // ***************************************************
	protected void onDestroy() {
		Log.i("EasyBook","ME:"+"**Destroy Plot Screen**");
		// UnBind
        EBcon.UnBindMe(); 
		super.onDestroy();
	}
	/**
	 * Preferences are reloaded from "EZBPrefs" on every resume, before the job fetch and job
	 * restore, so later checks see current settings.
	 */
	protected void onResume() {
		super.onResume();
		APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
		
        // Restore Preferences
        SharedPreferences settings = getSharedPreferences("EZBPrefs", MODE_PRIVATE);        
        GlbEasybook.Settings.LoadSettings(settings);

        // GET Jobs
        GlbEasybook.GetJob();
        GlbEasybook.SetStatus("Clear"); 
        CheckNoOnJob();
	}
	/**
	 * A stored "CurStat" above 0 means a job was in progress. The method starts a fresh copy of
	 * this screen and hands the value to ResumeJob. A value of 0 or a missing key does nothing.
	 */
	private void CheckNoOnJob() {
		APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
		SharedPreferences settings = getSharedPreferences("EZBPrefs", MODE_PRIVATE);     
		int mCmd = settings.getInt("CurStat",0);
		if(mCmd > 0) {
			// If OnJob
			Log.e("EasyBook","ME:"+"******* RESTORE JOB ************");
            Intent plotScr =  new Intent(getBaseContext(), srnPlotting.class);
            startActivity(plotScr);
            GlbEasybook.ResumeJob(mCmd);
		}
	}
	private void updatehead() {

		APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
		GlbEasybook.UpdateHead(this);
        
	}
	// **************************************************************
	private void DrawScreen() {
		APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
		
		// FIRST INFO
		if(GlbEasybook.AutoPlotting && !GlbEasybook.Settings.ManualPlotting) {
			if(ShowCars) {
	        	// DO THIS EACH SHOW
	        	ShowAreas(false);
			}
			else {
	        	// Show Auto
	        	ShowAutoPlot();
			}
		}
		else {
			ShowAreas(true);
		}
		
	}
	/**
	 * Builds four kinds of rows into tabAreas: a heading, the current area name, at most one
	 * forecast line from ShowForcast, and the car number with driver detail.
	 */
	private void ShowAutoPlot() {
		// Show Current Area
		APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
		TableLayout Tab = (TableLayout)findViewById(R.id.tabAreas);
    	TableRow Trow;
    	TextView Ttxt;
    	TableRow.LayoutParams params1 = new TableRow.LayoutParams(LayoutParams.FILL_PARENT);
    	params1.weight = 0.5f;
    	TableRow.LayoutParams params2 = new TableRow.LayoutParams(LayoutParams.FILL_PARENT);
    	params2.weight = 0.25f;
    	TableRow.LayoutParams params3 = new TableRow.LayoutParams(LayoutParams.FILL_PARENT);
    	params3.weight = 0.25f;

    	
		// ROW
		Trow = new TableRow(this);
		Trow.setLayoutParams(params1);
		Ttxt = new TextView(this);
		Ttxt.setLayoutParams(params2);
		Ttxt.setGravity(Gravity.CENTER);
		Ttxt.setTextSize(16);
		Ttxt.setText("Auto Plotting");
		Ttxt.setPadding(0, 20, 0, 20);
		Trow.addView(Ttxt);
		Tab.addView(Trow);

		// CUR Area
		Trow = new TableRow(this);
		Trow.setLayoutParams(params1);
		Ttxt = new TextView(this);
		Ttxt.setGravity(Gravity.CENTER);
		Ttxt.setLayoutParams(params1);
		Ttxt.setTextSize(34);
		Ttxt.setText(GlbEasybook.GetAreaName(GlbEasybook.CurrentArea));
		Ttxt.setPadding(0, 30, 0, 30);
		Trow.addView(Ttxt);
		Tab.addView(Trow);

		// FORCAST
    	ClsArea thisarea = GlbEasybook.GetArea(GlbEasybook.CurrentArea);
    	ShowForcast(thisarea,Tab,params1);

    	// CARS OVERALL
		Trow = new TableRow(this);
		Trow.setLayoutParams(params1);
		Ttxt = new TextView(this);
		Trow.setGravity(Gravity.FILL_VERTICAL);
		Trow.setGravity(Gravity.BOTTOM);
		Ttxt.setLayoutParams(params1);
		Ttxt.setTextSize(18);
		Ttxt.setText("Car "+GlbEasybook.CarNum+" : "+GlbEasybook.DvrDetail);
		Ttxt.setPadding(0, 30, 0, 30);
		Trow.addView(Ttxt);
		Tab.addView(Trow);
		
	}

	/**
	 * Scans forecast buckets 1 to 4, each covering i*15 minutes (15, 30, 45, 60), and returns
	 * after the first non-zero one, so at most one line is added. For example, Forcast[1]=0 and
	 * Forcast[2]=3 give "3 Jobs Due Within 30 Mins". Forcast[0] is never read.
	 */
	private void ShowForcast(ClsArea Area,TableLayout Tab,TableRow.LayoutParams params) {
    	// BUILD
    	int i;
    	TableRow Trow;
    	TextView Ttxt;
    	for(i=1;i<5;i++) {
    		if(Area.Forcast[i] > 0) {
    			Trow = new TableRow(this);
    			Trow.setLayoutParams(params);
    			Ttxt = new TextView(this);
    			Ttxt.setLayoutParams(params);
    			Ttxt.setGravity(Gravity.CENTER);
    			Ttxt.setTextSize(24);
    			Ttxt.setPadding(0, 20, 20, 0);
    			if(Area.Forcast[i]==1) {
            		Ttxt.setText("Job Due Within "+(i*15)+" Mins");	    			
    			}
    			else {
        		    Ttxt.setText(Area.Forcast[i]+" Jobs Due Within "+(i*15)+" Mins");
    			}
    			Trow.addView(Ttxt);
    			Tab.addView(Trow);
    				
        		return;
    		}    		
    	}
	}
	/**
	 * Lists the areas in the order given by SortedArea for positions 1 to MaxAreas-1. With AllCars
	 * false, only areas whose cars plus jobs is non-zero are shown, under an "Other Car Locations"
	 * heading. Each row is tagged with its area id so DoPlot can read it back.
	 */
	@SuppressLint("NewApi") private void ShowAreas(boolean AllCars) {
		// SHOW ALL ELSE SHOW ONLY AREAS WITH CARS
		APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
		int i;
		ClsArea thisarea;
		int aid;
		int CurrentArea = GlbEasybook.CurrentArea;
		int MaxAreas = GlbEasybook.MaxAreas;
		
		TableLayout Tab = (TableLayout)findViewById(R.id.tabAreas);
    	TableRow Trow;
    	TextView Ttxt;
    	TableRow.LayoutParams params1 = new TableRow.LayoutParams(LayoutParams.FILL_PARENT);
    	params1.weight = 0.5f;
    	TableRow.LayoutParams params2 = new TableRow.LayoutParams(LayoutParams.FILL_PARENT);
    	params2.weight = 0.25f;
    	TableRow.LayoutParams params3 = new TableRow.LayoutParams(LayoutParams.FILL_PARENT);
    	params3.weight = 0.25f;
    	params3.weight = 0.5f;

    	
    	// ON AREA
    	if(CurrentArea == 0 || CurrentArea == MaxAreas) { AllCars = true; }
    	
    	// BUILD
    	String Cars;
    	if(!AllCars) {
        	// Big Other Info
    		Trow = new TableRow(this);
    		Trow.setLayoutParams(params1);
    		Ttxt = new TextView(this);
    		Ttxt.setLayoutParams(params2);
    		Trow.setGravity(Gravity.LEFT);
    		Ttxt.setTextSize(15);
    		Ttxt.setPadding(0, 0, 0, 20);
    		Ttxt.setText("Other Car Locations");
    		Trow.addView(Ttxt);
			Tab.addView(Trow);
    	}
    	
		for(i=1;i<MaxAreas;i++) {
			aid = GlbEasybook.SortedArea(i);
			thisarea = GlbEasybook.GetArea(aid);

			// If reading the car count throws, Cars stays at "0" for display.
			Cars="0";
			try {
				Cars = String.valueOf(thisarea.Cars);
			}
			catch(Exception e) { }

			if(AllCars || ((thisarea.Cars+thisarea.Jobs) != 0)) {

				Trow = new TableRow(this);
				Trow.setLayoutParams(params1);
				Trow.setGravity(Gravity.LEFT);
				
				Trow.setTag(aid);
				Trow.setClickable(true);
				Trow.setOnClickListener(CL);
				
				
				// Change BACK
				if(aid == CurrentArea) {
					Trow.setBackgroundColor(GlbEasybook.ScrHLCurArea);
				}
				
				Ttxt = new TextView(this);
				Ttxt.setLayoutParams(params1);
				Ttxt.setTextSize(28);
				Ttxt.setText(thisarea.AreaName);
				Ttxt.setBackgroundColor(0x00000000);
				Trow.addView(Ttxt);
				
				// The middle column appears only when the area has jobs. For example, 3 jobs and 1
				// car give shortage 2 and show "Req:+2", while 2 jobs and 2 cars show "Cov".
				if(thisarea.Jobs > 0) {
					int shortage = thisarea.Jobs - thisarea.Cars;
					Ttxt = new TextView(this);
					Ttxt.setLayoutParams(params1);
					Ttxt.setGravity(Gravity.RIGHT);
					Ttxt.setTextSize(14);
					if(shortage>0) {
						Ttxt.setText("Req:+" + shortage);
						Ttxt.setTextColor(GlbEasybook.ScrTopGreen);
					}
					else {
						Ttxt.setText("Cov");
						Ttxt.setTextColor(GlbEasybook.ScrTopRed);						
					}
					Ttxt.setLayoutParams(params2);
					Ttxt.setBackgroundColor(0x00000000);
					Trow.addView(Ttxt);	
				}

				Ttxt = new TextView(this);
				Ttxt.setLayoutParams(params1);
				Ttxt.setGravity(Gravity.RIGHT);
				Ttxt.setTextSize(28);
				Ttxt.setText(Cars);
				Ttxt.setLayoutParams(params3);
				Ttxt.setPadding(0, 0, 15, 0);
				Ttxt.setBackgroundColor(0x00000000);
				Trow.addView(Ttxt);
					

				Tab.addView(Trow);
				
			}
		}
	}

	// ************* SCREEN CONTROLS
	public boolean onMenuItemClick(MenuItem item) { return onOptionsItemSelected(item); }
	/**
	 * The options menu and the CmdPlot2 popup both land here, so one switch handles each action.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
	    // Handle item selection
	    switch (item.getItemId()) {
        case R.id.mnummStreet:
    		// Run Street Work
    		GlbEasybook.StreetWorkViaKey = true;
    		GotoStreetWork();
	        return true;
	    case R.id.mnummMessage:
    		// Open Message Window
    		Intent i = new Intent(this, srnSndMessage.class);
    		startActivity(i);
	        return true;
	    // With CIBBreak set, the break is only requested by message and the screen stays open.
	    // Otherwise the status is set to break at once and the screen closes.
	    case R.id.mnummbreak:
	    	// Clear LAP
	    	GlbEasybook.LAPReset();
	    	if(GlbEasybook.Settings.CIBBreak) {
	    		EBcon.MsgSend(103);
		    	Toast.makeText(this,"Req Break", Toast.LENGTH_SHORT).show();
	    	}
	    	else {
	    		EBcon.StatusUpdate("BK",""+GlbEasybook.CurrentArea);
	    		GlbEasybook.SetStatus("BREAK");
	    		GlbEasybook.RePlot("ON BREAK");
		        finish();
	    	}
	        return true;
	    // Job status is set to -1 before either log-off path. The CIB path starts the log-off
	    // timer and sends a request, while the other path updates status, deletes job history and
	    // closes.
	    case R.id.mnummLogoff:
	    	GlbEasybook.SetJobStatus(-1);
	    	// Shut Bus
	    	if(GlbEasybook.Settings.CIBLogoff) {
	    		// CIB LOT OFF
	    		EBcon.SetLogOffTimer(true);
	    		EBcon.MsgSend(102);
		    	Toast.makeText(this,"Req Log Off", Toast.LENGTH_SHORT).show();
	    	}
	    	else {
	    		// ORD LOT OFF
		    	EBcon.StatusUpdate("LO");
				GlbEasybook.DeleteJobHistory();
		        finish();
	    	}
	        return true;                
	    // The theme is applied only in onCreate, so after toggling the style the screen restarts
	    // itself to pick up the new theme.
	    case R.id.mnummNiDay:
			// Toggle Night Day
			GlbEasybook.ToggleScreenStyle();

			// Restart Screen
            Intent plotScr = new Intent(this, srnPlotting.class);
            startActivity(plotScr);
            this.finish();

	        return true;                
	    case R.id.mnummJobReview:
	    	Intent jobsr = new Intent(this, srnReview.class);
    		startActivity(jobsr);
	        return true;                	    	
	    case R.id.mnummSchool:
	    	// GO SCHOOL   	
	    	EBcon.StatusUpdate("SCH",""+GlbEasybook.CurrentArea);
	    	GlbEasybook.SetStatus("SCH WORK");
	    	GlbEasybook.RePlot("SCHOOL WORK");
	        finish();
	        return true;                
	    case R.id.mnummReqTicket:
	    	// KeyType tells the keypad which request this is, and the ticket number comes back
	    	// through the "KEYPAD" broadcast with "TickNum".
	    	GlbEasybook.KeyType = 11;
    		Intent Keypad = new Intent(this, MKeypad.class);
    		Keypad.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(Keypad);
	        return true;                
	    case R.id.mnummReqVoice:
	    	EBcon.CallBase();
	        return true;                
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.plotmnu, menu);
	    return true;
	}	
	/**
	 * Hides items by the same settings the popup in cmdClick uses. MaxCnt starts at 7, drops by
	 * one per hidden item, and is only logged.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
		
		int MaxCnt = 7;

		super.onPrepareOptionsMenu(menu);
		if(!(GlbEasybook.Settings.LocSWkey)) {
			menu.findItem(R.id.mnummStreet).setVisible(false);	
			MaxCnt--;
		}
		// The voice item is hidden when there is no base number or base calls are blocked, unless
		// LocRevBaseNumber overrides both.
		if(("".equals(GlbEasybook.Settings.BaseNumber) || GlbEasybook.Settings.LocBaseCall) && 
				!GlbEasybook.Settings.LocRevBaseNumber) {
			menu.findItem(R.id.mnummReqVoice).setVisible(false);
			MaxCnt--;
		}
		if(!GlbEasybook.Settings.AllowTicketGrab) {
			menu.findItem(R.id.mnummReqTicket).setVisible(false);
			MaxCnt--;
		}
		if(!GlbEasybook.Settings.AllowSchoolWork) {
			menu.findItem(R.id.mnummSchool).setVisible(false);
			MaxCnt--;		
		}
		
		Log.w("Easybook","ITEM="+MaxCnt);
		
		return true;
	}
	public void cmdClick(View cmd) {
		int cmdid = cmd.getId();
		
	    Intent i;
	    PopupMenu MPop;
	    Menu mmnu;
	    APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
		
		switch(cmdid) {
		// In auto mode the plot button sets ShowCars, so later DATAUPDATE redraws show the
		// filtered area list, then rebuilds the screen and reports the current area. In manual
		// mode it plots the highlighted row.
		case R.id.CmdPlot1:
			// Plot
			if(GlbEasybook.AutoPlotting && !GlbEasybook.Settings.ManualPlotting) {
				ShowCars = true;
				
		        // Redraw head
                setContentView(R.layout.plotting);
                LoadGestLibs();                

		        // Redraw Time Im Post
		        updatehead();
		        
		        // DRAW
		        ShowAreas(false);
		        
				EBcon.StatusUpdate("Pl",""+GlbEasybook.CurrentArea);
			}
			else {
				// Manual
		        DoPlot();
			}
	        break;
		case R.id.CmdPlot2:
			// Other Options
			MPop = GlbEasybook.CreatePopUpMenu(this,R.id.CmdPlot2);
			MPop.setOnMenuItemClickListener(this);
			MPop.inflate(R.menu.plotmnu);
		    mmnu = MPop.getMenu();
			
			if(!(GlbEasybook.Settings.LocSWkey)) {
				mmnu.removeItem(R.id.mnummStreet);
			}
			if(("".equals(GlbEasybook.Settings.BaseNumber) || GlbEasybook.Settings.LocBaseCall) &&
					!GlbEasybook.Settings.LocRevBaseNumber) {
				mmnu.removeItem(R.id.mnummReqVoice);	
			}
			if(!GlbEasybook.Settings.AllowTicketGrab) {				
				mmnu.removeItem(R.id.mnummReqTicket);	
			}
			if(!GlbEasybook.Settings.AllowSchoolWork) {
				mmnu.removeItem(R.id.mnummSchool);
			}
			
			// Show
			MPop.show();
			break;
		case R.id.CmdPlot3:
	        // CHANGE TO WAITING SCREEN
			i = new Intent(this, srnBidding.class);
			startActivity(i);
			this.finish();
			break;
		}		
	}
	/**
	 * Reads the area id from the highlighted row's tag, so a tag of 4 becomes "4" and then 4. It
	 * sends the plot, shows a toast and updates CurrentArea before Autoplot. With no row selected,
	 * hotobj is null and the catch only logs.
	 */
	private void DoPlot() {
    	try {
            APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
    	
            // int Selected Area to Plot
            String Tag = hotobj.getTag()+"";
            int thisarea = Integer.parseInt(Tag);
            String AreaName = GlbEasybook.GetAreaName(thisarea);
        
    		// Area WebCon
    		EBcon.StatusUpdate("Pl",Tag);

    		// Msg
    		Toast.makeText(this,"Plot Area "+AreaName, Toast.LENGTH_SHORT).show();
    		
    		GlbEasybook.CurrentArea = thisarea;
    		GlbEasybook.Autoplot(thisarea);
        }
        catch(Exception e) {
    		Log.w("Easybook","ME:"+"None Selected");
    			
        }		
	}
	@Override
	public void onBackPressed() {
		Log.d("CDA", "onBackPressed Called");
            // Back never leaves to the previous activity. It always opens srnBidding and closes
            // this screen.
            Intent plotScr =  new Intent(this, srnBidding.class);
            startActivity(plotScr);
            this.finish();
	}
	
	
	// *** GESTURES
	private void LoadGestLibs() {
		mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        // If the raw gesture library fails to load, no listener is attached and onGesturePerformed
        // never runs.
        if (!mLibrary.load()) {
            return;
        }
        
        GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
        gestures.addOnGesturePerformedListener(this);		
	}
	@Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		
        // Only the best match is used, and only when its score is above 2.0. Strokes under 40 in
        // height or width are ignored before the name is checked, and a "gestz" match opens
        // MsgOverlay with MsgType 99 and a fixed message.
        ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
        Log.w("Easybook","ME:"+"Gesture");

        // z - device is to be rejected
        if (predictions.size() > 0 && predictions.get(0).score > 2.0) {
            String result = predictions.get(0).name;
            if(gesture.getBoundingBox().height() < 40) return;
      	   	if(gesture.getBoundingBox().width() < 40) return;
       	   	if ("gestz".equalsIgnoreCase(result)) {
                APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
                GlbEasybook.MsgBody = "REJECTED DEVICE PLEASE CONTACT OFFICE";
                GlbEasybook.MsgType = 99;
        		Intent i = new Intent(this, MsgOverlay.class);
        		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(i);
            }
        }
    }	
	
	// *** FUNCTIONS
	private void GotoStreetWork() {
		APPEasybook GlbEasybook = (APPEasybook)getApplicationContext();
		
		// Run Street Work
		GlbEasybook.IsOutOfCar = false;
		
		EBcon.StatusUpdate("SW");

		// Reset Data
		EBcon.TripReset();
		// AutoWait Mode
		EBcon.SetWaitMode(GlbEasybook.DefWaitMode);
		
		EBcon.RequestInfo("CTaf");			
		
		Intent i = new Intent(this, srnStreetwork.class);
		startActivity(i);
	}
	

	
	
}
