/*
 * Shows a screen listing areas with waiting jobs and the jobs open for bidding, lets the user
 * select one and bid on it, and reacts to broadcasts from the background link. onCreate and
 * onResume each inflate the layout, attach the gesture listener and call showAreas, which appends
 * the current area, the job blocks parsed from the application's bid list and optional forecast
 * tables to one placeholder layout. The shared listener CL, the field hotobj and SelectedArea hold
 * the selection that cmdClick's bid button sends. The broadcast receiver rebuilds the whole screen
 * when the application flags changed jobs or the current area differs from DispArea, and it also
 * handles log off, break, ticket, zone and meter events.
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
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class srnBidding2 extends Activity implements OnGesturePerformedListener, OnMenuItemClickListener {

	/**
	 * Link object that receives this activity and its receiver in onCreate and releases them in
	 * onDestroy; every status update, request and message in this class goes through it.
	 */
	private ClsEasybookInf EBcon = new ClsEasybookInf();
	GestureLibrary mLibrary;
	OnClickListener CL;
	/**
	 * The view painted with the selection colour; CL clears its background before painting the new
	 * one, so only one item stays highlighted.
	 */
	View  hotobj;
	/**
	 * Number sent with a bid: an area number from an area row's tag, or a ticket number from a job
	 * block's tag; 0 means nothing is selected and the bid button does nothing.
	 */
	int SelectedArea;
	boolean SingleSelect;
	int DispArea;

	/**
	 * Each action is tested by its own if rather than an else chain, so one DATAUPDATE intent can
	 * both switch to street work and redraw this screen.
	 */
	private BroadcastReceiver mGenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			APPEasybook AppG = (APPEasybook) srnBidding2.this.getApplicationContext();
			String action = intent.getAction();

			//---moving while out of the car switches to street work---
			if (action.equals("DATAUPDATE") && AppG.Settings.LocAutoStreet
					&& AppG.IsOutOfCar && AppG.Settings.LocMeterLine
					&& AppG.MsgType != 5 && AppG.MsgType != 15
					&& AppG.JBStatus == 0 && EBcon.GPSSpeed() > 15) {
				AppG.PlaySFX(9);
				GotoStreetWork();
			}

			if (action.equals("DMHEAD")) {
				updatehead();
			}

			if (action.equals("DATAUPDATE")) {
				// A change of current area forces a redraw even when JobsChanged is 0, because the
				// screen shows the current area's name near the top.
				if (DispArea != AppG.CurrentArea) {
					AppG.JobsChanged = 1;
				}
				Log.w("Easybook", "STACK DRAW* " + AppG.JobsChanged);
				if (AppG.JobsChanged > 0) {
					// The layout is inflated again instead of being cleared, because showAreas
					// only appends to the placeholder and would otherwise duplicate every row; the
					// new layout holds a new gesture overlay, so LoadGestLibs must run again.
					setContentView(R.layout.bidding);
					LoadGestLibs();
					updatehead();
					// A single selection is dropped on redraw; otherwise SelectedArea keeps its
					// value across the rebuild.
					if (SingleSelect) {
						SelectedArea = 0;
						SingleSelect = false;
					}
					showAreas();
					// Cleared only after drawing, so later DATAUPDATE broadcasts redraw only when
					// the application flags a change again.
					AppG.JobsChanged = 0;
				}
				// While clear with GPS off and the log-off setting on, the user is logged off, job
				// history is deleted and this screen closes.
				if (!AppG.GPSEnabled && AppG.IsClear && AppG.Settings.LogOffIfNoGPS) {
					EBcon.StatusUpdate("LO");
					AppG.DeleteJobHistory();
					finish();
				}
			}

			if (action.equals("DMCOMD")) {
				String Cmd = intent.getStringExtra("Datamaster.co.uk.Pack");
				// XL logs off; FB reports a break with the current area number; both then close
				// this screen.
				if (Cmd.contentEquals("XL")) {
					EBcon.StatusUpdate("LO");
					AppG.DeleteJobHistory();
					finish();
				}
				if (Cmd.contentEquals("FB")) {
					EBcon.StatusUpdate("BK", "" + AppG.CurrentArea);
					AppG.SetStatus("BREAK");
					AppG.RePlot("ON BREAK");
					finish();
				}
			}

			if (action.equals("KEYPAD")) {
				String Field;
				// A missing extra makes contentEquals throw on null, which the catch turns into
				// the same early return as an empty field name.
				try {
					Field = intent.getStringExtra("Datamaster.co.uk.Pack");
					if (Field.contentEquals("")) {
						return;
					}
				} catch (Exception e) {
					return;
				}
				if (Field.contentEquals("TickNum")) {
					String TickNum = intent.getStringExtra("Datamaster.co.uk.Pack2");
					// The keypad returns the entered number in Pack2; entering 123 sends the
					// request "Tkt123" and stores 123 in JBTicketReq through VAL.
					EBcon.MakeRequest("Tkt" + TickNum);
					AppG.JBTicketReq = AppG.VAL(TickNum);
				}
			}

			// A zone change while clear reports status "Pl" with the new current area number.
			if (action.equals("DMZONE") && AppG.IsClear) {
				EBcon.StatusUpdate("Pl", "" + AppG.CurrentArea);
				if (AppG.Settings.LocBorderPop) {
					AppG.PlaySFX(9);
				}
			}

			// Meter on with the meter-line setting and JBStatus 0 resets the trip and opens the
			// message overlay as type 9; NEW_TASK is set because the intent is built from the base
			// context.
			if (action.equals("DMEMETERON") && AppG.Settings.LocMeterLine && AppG.JBStatus == 0) {
				EBcon.TripReset();
				EBcon.SetWaitMode(AppG.DefWaitMode);
				AppG.StreetWorkViaKey = false;
				AppG.PlaySFX(9);
				AppG.MsgType = 9;
				Intent SW = new Intent(getBaseContext(), MsgOverlay.class);
				SW.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(SW);
			}
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before any content view is set, and the theme
		// is applied before the layout is inflated so it takes effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		APPEasybook AppG = (APPEasybook) getApplicationContext();
		setTheme(AppG.ScrStyle);

		// Registers mGenReceiver through the link before anything is drawn; onDestroy undoes it
		// with UnBindMe.
		EBcon.BindMe(this, mGenReceiver);

   		 // One listener serves both area rows and job blocks; it moves the highlight and reads the
   		 // clicked view's tag into SelectedArea.
   		 CL = new OnClickListener() {
   		 	public void onClick(View v){
        		APPEasybook AppG = (APPEasybook) getApplicationContext();

				try {
					// On the first click hotobj is still null, and the catch absorbs the resulting
					// exception.
					hotobj.setBackgroundColor(0);
				} catch (Exception e) {}
   		 		 v.setBackgroundColor(AppG.ScrHLSelect);
   		 		 hotobj = v;
   		 		 // Area rows carry an Integer tag and job blocks carry the ticket string. A ticket
   		 		 // reference that is not a whole number, such as an empty one, selects nothing.
   		 		 int j = AppG.VAL(""+hotobj.getTag());
   		 		 SelectedArea=j;
   		 		 Log.e("CLICK","CLICKED " + j);
   			}
   		 };

        SelectedArea=0;
		SingleSelect=false;
   		// Order matters: the layout must exist before LoadGestLibs finds its overlay and before
   		// showAreas finds the placeholder.
   		setContentView(R.layout.bidding);

		LoadGestLibs();
		showAreas();
		updatehead();

	}
	
	@Override
	protected void onDestroy(){
		Log.i("Easybook",    "ME:**Destroy**");
		EBcon.UnBindMe();
	    super.onDestroy();
	}

	@Override
	protected void onResume(){
		super.onResume();
		APPEasybook AppG = (APPEasybook) getApplicationContext();

        SharedPreferences prefs = getSharedPreferences("EZBPrefs",MODE_PRIVATE);
		// Settings are reloaded from preferences before drawing, because showAreas, the menus and
		// the receiver all read AppG.Settings.
		AppG.Settings.LoadSettings(prefs);

		Log.w("Easybook", "STACK Resume* " + AppG.JobsChanged);

        // onCreate's layout is replaced here, so the screen is rebuilt fresh on every resume
        // rather than appended to.
        setContentView(R.layout.bidding);

		showAreas();
		updatehead();

        AppG.SetStatus("Clear");
        LoadGestLibs();

        //---if a job is in limbo return to plotting---
		CheckNoOnJob();
	}
	
    /**
     * "CurStat" in preferences holds the current job number; a positive value means a job was left
     * in progress, so the plotting screen is opened and the job resumed with that number, while 0
     * or a missing key does nothing.
     */
    private void CheckNoOnJob() {
		APPEasybook AppG = (APPEasybook) getApplicationContext();
       SharedPreferences prefs = getSharedPreferences("EZBPrefs",MODE_PRIVATE);
       int AppCurJob = prefs.getInt("CurStat", 0);
       if (AppCurJob>0){
			Log.e("EasyBook",  "ME:******* RESTORE JOB ************");
			startActivity(new Intent(getBaseContext(), srnPlotting.class));
    	    AppG.ResumeJob(AppCurJob);
       	}

	}
    
	 private void updatehead(){
		 APPEasybook AppG = (APPEasybook) getApplicationContext();
		 AppG.UpdateHead(this);
	 }
	 

	 /**
	  * The position code picks alignment and size: 0 left and wrap content, 1 centred and full
	  * width, 2 right and full width, 3 top and full width, 8 left and wrap content spanning three
	  * table columns; any other code keeps full width with default gravity.
	  */
	 private TextView MakeLayoutText(String T, int textsize, int position){
            TableRow.LayoutParams ParWC = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
            TableRow.LayoutParams ParMP = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
            TextView tV = new TextView(this);
            tV.setLayoutParams(ParMP);
             
            tV.setTextSize(textsize);
            tV.setText(T);
         tV.setBackgroundColor(0);

            switch (position) {
                case 8:
                    tV.setGravity(Gravity.LEFT);
                    ParWC.span=3;
                    tV.setLayoutParams(ParWC);
                    break;
                case 0:
                    tV.setGravity(Gravity.LEFT);
                    tV.setLayoutParams(ParWC);
                    break;
                case 1:
                    tV.setGravity(Gravity.CENTER);
                    tV.setLayoutParams(ParMP);
                    break;
                case 2:
                    tV.setGravity(Gravity.RIGHT);
                    tV.setLayoutParams(ParMP);
                    break;
                case 3:
                    tV.setGravity(Gravity.TOP);
                    tV.setLayoutParams(ParMP);
                    break;
            }
            return tV;
        }
		 
		 /**
		  * Appends, in order, the current-area heading and name, a no-jobs line when needed, a
		  * divider, the job blocks and, once forecast data has arrived, the forecast table.
		  */
		 private void showAreas(){
		 	APPEasybook AppG = (APPEasybook) getApplicationContext();
		    // The third button is relabelled here, and cmdClick checks the same setting to decide
		    // which screen it opens.
		    if (AppG.Settings.EnableFutureScr){
		    	Button bt3 = (Button) findViewById(R.id.CmdBid3);
		    	bt3.setText("Future");
		    }
		    int totA =AppG.MaxAreas;
		    int jobs =0;
		    
		    // Areas 1 to MaxAreas-1 are scanned, so area 0 is never counted; with MaxAreas 10,
		    // areas 1 to 9 are checked. The count only decides whether "No Outstanding Jobs" is
		    // shown.
		    for (int x =1; x <totA; x++){
		    	ClsArea tmpArea = AppG.GetArea(x);
		    	if (tmpArea.Jobs>0) {
		    		jobs++;
		    	}
		    }
	
		    SingleSelect=false;
	
			LinearLayout PlotList = (LinearLayout) findViewById(R.id.LLPlaceHold);

            PlotList.addView(MakeLayoutText("CURRENT AREA", 10, 0));
            PlotList.addView(MakeLayoutText(AppG.GetAreaName(AppG.CurrentArea),24,1));

			TableRow.LayoutParams ParWC = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);

		 	if (jobs==0) {
                PlotList.addView(MakeLayoutText("No Outstanding Jobs", 26, 1));
		  	}
            PlotList.addView(LineBreak());
            PlotList.addView(MakeLayoutText("CURRENT JOBS", 10, 0));

			//---Add Jobs Received---
            ADDJOBS();


			if (AppG.S4DataRx){
				TableLayout fc = new TableLayout(this);
				fc.setLayoutParams(ParWC);
				fc.setPadding(0, 20, 0, 0);
				fc.setStretchAllColumns(true);
			    // Each set flag adds one section to the same table, for slots 1 to 4, shown as 15,
			    // 30, 45 and 60 minutes.
			    if (AppG.upcoming15) ShowForcast(1,fc);
			    if (AppG.upcoming30) ShowForcast(2,fc);
			    if (AppG.upcoming45) ShowForcast(3,fc);
			    if (AppG.upcoming60) ShowForcast(4,fc);
                PlotList.addView(fc);
			}
		
		 }
	
		 /**
		  * Builds a clickable row for one area tagged with its Integer area number, so CL's VAL
		  * yields that number; the selected colour is tested second and so wins over the
		  * current-area colour, and the row becomes hotobj so the next click clears it.
		  */
		 private TableRow AddLineBid2(ClsArea AE,int A, int curArea){
	
			 String jobs = String.valueOf(AE.Jobs);
			 	 
			 APPEasybook AppG = (APPEasybook) getApplicationContext();
	
			 TableRow.LayoutParams ParMP = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);

             TableRow tR = new TableRow(this);

			 int hlBack=0;
			 
			 if (A == curArea) { //--- this is current area ---
                 hlBack = AppG.ScrHLCurArea;
	         }
	
			 if (A == SelectedArea) { //--- this is our selected one ---
                 hlBack = AppG.ScrHLSelect;
				 hotobj=tR;
			 }

             tR.setLayoutParams(ParMP);
             tR.setTag(A);
             tR.setClickable(true);
             tR.setOnClickListener( CL );
             tR.setBackgroundColor(0);

			 if (hlBack != 0) {
				 tR.setBackgroundColor(hlBack);
			 }
	
			TextView tV = MakeLayoutText(AE.AreaName + " " + AE.SpecTyp,30,0);
			tV.setPadding(0, 2, 0, 2);
             tV.setBackgroundColor(0);
			 tR.addView(tV);
		    
		     tV = MakeLayoutText(jobs,30,2);
		     tV.setPadding(0, 0, 10, 0);
             tV.setBackgroundColor(0);
			 tR.addView(tV);
	
			return tR;

		 }
		

		/**
		 * Returns a 2-pixel-high green divider with side margins; span 3 lets it stretch across
		 * the columns when placed inside a table row.
		 */
		private LinearLayout LineBreak() {
            TableRow.LayoutParams ParMP1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,2);
            ParMP1.setMargins(25, 15, 25, 10);
            ParMP1.span=3;

            LinearLayout LL = new LinearLayout(this);
            LL.setPadding(0, 2, 0, 0);
            LL.setBackgroundColor(0xff008f00);
            LL.setLayoutParams(ParMP1);

			return LL;
		}
				 
		 /**
		  * msc is the forecast slot from 1 to 4; the heading shows msc*15, so msc 3 gives
		  * "Upcoming Jobs 45 Mins", followed by one row per area whose forecast for that slot is
		  * above 0.
		  */
		 private void ShowForcast(int msc, TableLayout fc) {

			 final TableRow.LayoutParams ParMP = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
             ParMP.span=3;


             TableRow tR = new TableRow(this);
             tR.setLayoutParams(ParMP);
	    	 tR.addView(LineBreak());
             fc.addView(tR);


             tR = new TableRow(this);
             tR.setLayoutParams(ParMP);
			 tR.addView(MakeLayoutText("Upcoming Jobs " + (msc*15) +" Mins",20,8));
             fc.addView(tR);

			 APPEasybook AppG = (APPEasybook) getApplicationContext();
			 int curArea =AppG.CurrentArea;
			 int totA =AppG.MaxAreas;

			 for (int x =1; x <totA; x++){
			    	ClsArea tmpArea = AppG.GetArea(x);
			    	if (tmpArea.Forcast[msc]>0) {
							fc.addView(AddFCLine(tmpArea,msc,x,curArea));
			    	} 		
			    }
			 
		 }
		 
		 /**
		  * curcars sums the forecasts from slot 1 up to msc: with Forcast[1]=2, Forcast[2]=1 and
		  * msc 2 it is 3, so 1 car shows "Req:+2" in green and 3 or more cars show "Covered" in
		  * red, while the last column shows only Forcast[2], which is 1.
		  */
		 private TableRow AddFCLine(ClsArea AE,int msc, int a, int curArea){
	
			 int jobs = AE.Forcast[msc];
			 int curcars=0; 
			 
			 for (int x=1; x<=msc; x++){
				 curcars = curcars + AE.Forcast[x];
			 }
			 
			 String sjobs = String.valueOf(jobs);
			 
			 final TableRow.LayoutParams ParMP = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
			 final TableRow tR = new TableRow(this);
			 tR.setBackgroundColor(0);
			 tR.setLayoutParams(ParMP);
			 tR.setGravity(Gravity.LEFT);
	
			 APPEasybook AppG = (APPEasybook) getApplicationContext();

	          TextView tV = MakeLayoutText(AE.AreaName + " " + AE.SpecTyp,24,0);

			 if  (a==curArea){
				 tV.setTextColor(AppG.ScrTopYellow);
			 }

             tR.addView(tV);
	
			 if (AE.Cars<curcars) {
	     		 tV = MakeLayoutText("Req:+" + (curcars-AE.Cars), 12 , 2);
	     		 tV.setTextColor(AppG.ScrTopGreen);
			 } else {
	     		 tV = MakeLayoutText("Covered", 12 , 2);
	     		 tV.setTextColor(AppG.ScrTopRed);
 	     		 // Overrides the size of 12 set by MakeLayoutText, so "Covered" is drawn larger
 	     		 // than the "Req" text.
 	     		 tV.setTextSize(14);
			 }
			 
			  // For the current area, yellow replaces the green or red set just above.
			  if  (a==curArea){
				 tV.setTextColor(AppG.ScrTopYellow);
			 }

             tR.addView(tV);
	

			 tV = MakeLayoutText("" + sjobs,24,2);
			 if (AE.Cars>=curcars){
	     		 tV.setTextColor(AppG.ScrTopRed);
			 }
			 
			 if (AE.Cars<curcars){
	     		 tV.setTextColor(AppG.ScrTopGreen);
			 }
			 
			 if  (a==curArea){
				 tV.setTextColor(AppG.ScrTopYellow);
			 }
			 
			 tV.setPadding(10, 0, 15, 0);
             tR.addView(tV);
	
			return tR;
		}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.plotmnu, menu);
        return true;
	}

	/**
	 * Hides items according to settings; Sub starts at 6, or 7 when the street-work item stays
	 * visible, and drops by one for each further hidden item, but it is only logged.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu){
		APPEasybook AppG = (APPEasybook) getApplicationContext();

    	super.onPrepareOptionsMenu(menu);
    	int Sub=0;
    	
    	if (!AppG.Settings.LocSWkey) {
			Sub=6;
    	    MenuItem ItemX = menu.findItem(R.id.mnummStreet);
    	    ItemX.setVisible(false);
		} else {
			Sub=7;
		}
    		

       	// The voice-call item is hidden when no base number is set or base calling is enabled,
       	// unless the reverse base-number setting is on.
       	if ("".equals(AppG.Settings.BaseNumber) || AppG.Settings.LocBaseCall ) {
       		if (!AppG.Settings.LocRevBaseNumber) { 
           	    MenuItem ItemX = menu.findItem(R.id.mnummReqVoice);
           	    ItemX.setVisible(false);
           	    Sub--;
       		}
        }

    	if (!AppG.Settings.AllowTicketGrab)  {
    	    MenuItem ItemX = menu.findItem(R.id.mnummReqTicket);
    	    ItemX.setVisible(false);
    	    Sub--;
    	}

    	if (!AppG.Settings.AllowSchoolWork)  {
    	    MenuItem ItemX = menu.findItem(R.id.mnummSchool);
    	    ItemX.setVisible(false);
    	    Sub--;
    	}
		Log.w("Easybook", "ITEM=" + Sub);
       	return true;
    	
    }
    
	 @Override
	 public boolean onMenuItemClick(MenuItem item) {
		 // The popup from CmdBid2 inflates the same menu, so routing its clicks here lets one
		 // switch handle both menus.
		 return onOptionsItemSelected(item);
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 APPEasybook AppG = (APPEasybook) getApplicationContext();
		 switch (item.getItemId()) {

 			case R.id.mnummMessage:
 				startActivity(new Intent(this, srnSndMessage.class));
				return true;
				 
			case R.id.mnummbreak:
				AppG.LAPReset();

				// With CIBBreak set, message 103 only requests a break and this screen stays open;
				// otherwise the break is reported at once and the screen closes.
				if (AppG.Settings.CIBBreak) {
					EBcon.MsgSend(103);
					 Toast.makeText(
							 this,
							 "Req Break", 
							 Toast.LENGTH_SHORT).show();

				}  else {
					 EBcon.StatusUpdate("BK", "" + AppG.CurrentArea);
					 AppG.SetStatus("BREAK");
					 AppG.RePlot("ON BREAK");
					 finish();
				}
				return true;

 			case R.id.mnummReqTicket:
	             AppG.KeyType = 11;
				 Intent SW = new Intent(this, MKeypad.class);
				 SW.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 startActivity(SW);
				return true;

			case R.id.mnummReqVoice:
				EBcon.CallBase();
				return true;

			case R.id.mnummJobReview:
 				startActivity(new Intent(this, srnReview.class));
				return true;
				 
			case R.id.mnummStreet:
				AppG.StreetWorkViaKey=true;
				GotoStreetWork();
				return true;
							
			case R.id.mnummLogoff:
				// The job status is set to -1 before either branch; with CIBLogoff the log-off
				// timer starts and message 102 requests log off, otherwise log off happens
				// directly.
				AppG.SetJobStatus(-1);
				if (AppG.Settings.CIBLogoff){
					EBcon.SetLogOffTimer(true);
					EBcon.MsgSend(102);
					 Toast.makeText(
							 this,
							 "Req Log Off", 
							 Toast.LENGTH_SHORT).show();
					 
				} else {
					EBcon.StatusUpdate("LO");
				    AppG.DeleteJobHistory();
 				    finish();
				}
				return true;	
				
			case R.id.mnummNiDay:
				// The style is toggled first and then srnBidding is started and this screen
				// closed, since a theme is applied only when an activity is created.
				AppG.ToggleScreenStyle();
 				startActivity(new Intent(this, srnBidding.class));
				finish();
				return true;	

			case R.id.mnummSchool:
			   	EBcon.StatusUpdate("SCH", "" + AppG.CurrentArea);
			   	AppG.SetStatus("SCH WORK");
			   	AppG.RePlot("SCHOOL WORK");
				finish();
				return true;

	        default:
	            return super.onOptionsItemSelected(item);
        }
		 
	 }

    public void cmdClick(View V){

        APPEasybook AppG = (APPEasybook) getApplicationContext();
        // Dispatches the three buttons by view id.
        switch (V.getId()) {

        case R.id.CmdBid1:
			if (SelectedArea>0) {
				String MsgTxt="";
				// Values above 200 are treated as job ticket numbers and the rest as area numbers:
				// 350 shows "Bid Job 350", 12 shows "Bid Area" and the name of area 12; both send
				// status "BI" with the number.
				if (SelectedArea>200) {
					MsgTxt = "Bid Job " + SelectedArea;
				} else {
					MsgTxt = "Bid Area " + AppG.GetAreaName(SelectedArea);
				}

				Toast.makeText(	this, MsgTxt, Toast.LENGTH_SHORT).show();
				EBcon.StatusUpdate("BI", "" + SelectedArea);
				AppG.PlaySFX(9);
		   }
        	break;

        case R.id.CmdBid2:
         	 // Builds the same items as onPrepareOptionsMenu but removes hidden items rather than
         	 // making them invisible.
         	 final PopupMenu PMBid = AppG.CreatePopUpMenu(this,R.id.CmdBid2);
         	 PMBid.setOnMenuItemClickListener(this);
         	 PMBid.inflate(R.menu.plotmnu);
          	 Menu pmMenu = PMBid.getMenu();
        	 
  	    	if (!AppG.Settings.LocSWkey) {
  	    		pmMenu.removeItem(R.id.mnummStreet);
  	  		}

  	    	if ("".equals(AppG.Settings.BaseNumber)  || AppG.Settings.LocBaseCall) {
  	    		if (!AppG.Settings.LocRevBaseNumber) { 
  	             pmMenu.removeItem(R.id.mnummReqVoice);
  	    		}
  	        }
  	        
  	    	if (!AppG.Settings.AllowTicketGrab) {
  	             pmMenu.removeItem(R.id.mnummReqTicket);
  	        }
  	    	
  	    	if (!AppG.Settings.AllowSchoolWork)  pmMenu.removeItem(R.id.mnummSchool);

         	 PMBid.show();
        break;

        case R.id.CmdBid3:
        	if (AppG.Settings.EnableFutureScr) {
        		startActivity(new Intent(this, srnFuture.class));
        	} else {
        		startActivity(new Intent(this, srnPlotting.class));
        	}
        	   	// This screen closes after either the future or the plotting screen is opened.
        	   	finish();
       	 break;
  	
 }
	 
}

    @Override
	public void onBackPressed() {
		Log.d("CDA", "onBackPressed Called");
		// Back goes to the plotting screen and closes this one instead of leaving it on the stack.
		startActivity(new Intent(this, srnPlotting.class));
		finish();
	}

	/**
	 * When the library fails to load, no listener is attached and gestures are ignored; it has to
	 * run after every setContentView, because each inflation creates a new overlay view.
	 */
	private void LoadGestLibs(){
		mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!mLibrary.load()) {
			return;
		}
		GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
			gestures.addOnGesturePerformedListener(this);
    }
    
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
	    Log.w("Easybook",    "ME:Gesture");
	    ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

	     // Only the top prediction counts, and only with a score above 2.0 and a stroke at least
	     // 40 wide and 40 high; of the names, only "gestz" does anything, opening the message
	     // overlay as type 99.
	     if (predictions.size() > 0) {
	         Prediction prediction = predictions.get(0);
	         if (prediction.score > 2.0) {
	              String gesture1 = prediction.name;
	              if (gesture.getBoundingBox().height()< 40 || gesture.getBoundingBox().width()< 40) {
	            	  return;
	              }
	              if ("gestz".equalsIgnoreCase(gesture1)) {
	            	 APPEasybook AppG = (APPEasybook) getApplicationContext();
	            	 AppG.MsgBody = "REJECTED DEVICE PLEASE CONTACT OFFICE";
					 AppG.MsgType = 99;
					 Intent SW = new Intent(this, MsgOverlay.class);
		       		 SW.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 startActivity(SW);
	           }
	        }
	     }
  	}
	 
	private void GotoStreetWork() {
		APPEasybook AppG = (APPEasybook) getApplicationContext();
		// Clearing IsOutOfCar stops the receiver's speed check from starting street work again.
		// This screen is not finished, so it stays beneath the street-work screen.
		AppG.IsOutOfCar=false;
		EBcon.StatusUpdate("SW");
		
		//---reset trip details---
		EBcon.TripReset();
		EBcon.SetWaitMode(AppG.DefWaitMode);
		EBcon.RequestInfo("CTaf");
		Intent SW = new Intent(this, srnStreetwork.class);
		startActivity(SW);
	}

    private void ADDJOBS(){
    	APPEasybook AppG = (APPEasybook) getApplicationContext();
    	String TmpStr = AppG.CurJobBidList;
     	// Entries in CurJobBidList are separated by character 16; pieces of one character or
     	// fewer, such as an empty piece before a leading separator, are skipped.
     	String[] MsgLines = TmpStr.split(String.valueOf((char) 16));
     	for (int i1 = 0; i1 < MsgLines.length; i1++) {
            if (MsgLines[i1].length()>1){
            	Log.i("Easybook",    "JOB : " + i1 + " -> " +  MsgLines[i1]);
            	String NJob = MsgLines[i1];
            	BreakJob(NJob);
            }
        }
    	
    }
    
    private void BreakJob(String Job){
    	APPEasybook AppG = (APPEasybook) getApplicationContext();
		// The limit -1 keeps empty fields, so the indexes stay fixed and at least seven fields are
		// needed; for "R1~10:30~Gate~4~7~+A~X" the reference is R1, the from text is "Gate, " plus
		// area 4's name, the destination is area 7's name, and "+A" marks a late time.
		String[] JobLn1 = Job.split("~",-1);	
		String    JobTime = JobLn1[1];
		int from = AppG.VAL(JobLn1[3]);
		int to = AppG.VAL(JobLn1[4]);
		
		String    JobFrom = JobLn1[2] + ", " + AppG.GetArea(from).AreaName;
		String    JobTo   = AppG.GetArea(to).AreaName;
		boolean   LateTime = (JobLn1[5].indexOf("+A")!=-1)  ;
		String    JobType = JobLn1[6];
		String    FullJobReference = JobLn1[0];		
		ShowJob(JobTime,JobFrom,JobTo,LateTime,JobType,FullJobReference);
    }
    

/**
 * Appends one vertical block per job, tagged with its reference so a click on it moves the
 * highlight there: a reference row when the reference is not empty, a type row when the type is
 * not empty, the from row in green for a late time, then the time and destination row.
 */
private void ShowJob(String Time, String from, String To, boolean LateTime, String JobType, String TickNo){
    LinearLayout ll = (LinearLayout) findViewById(R.id.LLPlaceHold);
   	
	final TableRow.LayoutParams ParWC = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
	ParWC.weight=1;
	ParWC.setMargins(0,0,0,0);

	final TableRow.LayoutParams ParWC2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
	ParWC2.weight=1;
	ParWC2.setMargins(0,0,0,0);
	
	final TableRow.LayoutParams ParWC3 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
	ParWC3.weight=1;
	ParWC3.setMargins(5,0,5,0);


    LinearLayout  TCon = new LinearLayout(this);
    TCon.setOrientation(LinearLayout.VERTICAL);

    TCon.setOnClickListener( CL );
    // CL turns this tag into SelectedArea through VAL, so a reference that is not a number selects
    // nothing.
    TCon.setTag(TickNo);
    TCon.setLayoutParams(ParWC3);
    TCon.setGravity(Gravity.LEFT);
	 TCon.setBackgroundColor(0);
	
    if (!(TickNo.contentEquals(""))){
    	 
        TableRow tR = new TableRow(this);
        tR.setTag(TickNo);
        tR.setLayoutParams(ParWC);
        tR.setGravity(Gravity.LEFT);

        TextView tV = new TextView(this);
        tV.setLayoutParams(ParWC);
        tV.setTextSize(16);
        
        tV.setText("Job Ref:" + TickNo.trim());
        tV.setBackgroundColor(0xff000080);
        tV.setTextColor(0xffffffff);
        tR.addView(tV);
        TCon.addView(tR);
    }

    String DispJob;
    
    if (!(JobType.contentEquals(""))){
    	DispJob = "Type : " + JobType;
    } else {
    	DispJob="";
    }

     if (!(DispJob.contentEquals(""))){
        	 
            TableRow tR = new TableRow(this);
            tR.setLayoutParams(ParWC);
            tR.setGravity(Gravity.LEFT);
            tR.setTag(TickNo);
            tR.setBackgroundColor(0x00008000);

            TextView tV = new TextView(this);
            tV.setLayoutParams(ParWC);

			 tV.setBackgroundColor(0x00008000);
            tV.setTextSize(20);
            tV.setTextColor(0xffffff00);
            tV.setText(DispJob.trim());
            tR.addView(tV);
            TCon.addView(tR);
    }
    

    	TableRow tR = new TableRow(this);
        tR.setLayoutParams(ParWC);
        tR.setGravity(Gravity.LEFT);
        tR.setPadding(0, 0, 0, 0);
        tR.setBackgroundColor(0x00008000);
        tR.setTag(TickNo);
        TextView tV = new TextView(this);
        tV.setLayoutParams(ParWC);
        tV.setPadding(0, 0, 0, 0);
	 tV.setBackgroundColor(0x00008000);
    if (LateTime) {
		tV.setTextColor(0xff00ff00);
    } 

    tV.setTextSize(20);
    tV.setText(from);
    
    tR.addView(tV);
    TCon.addView(tR);

	 tR = new TableRow(this);
	 tR.setLayoutParams(ParWC);
	    tR.setGravity(Gravity.LEFT);
	    tR.setPadding(0, 0, 0, 0);
		 tR.setBackgroundColor(0x00008000);
    tR.setTag(TickNo);

	tV.setBackgroundColor(0x00008000);
    
	 tV = new TextView(this);
	 tV.setLayoutParams(ParWC);
	 tV.setPadding(0, 0, 0, 0);
		 tV.setBackgroundColor(0x00008000);
	 tV.setTextColor(0xffa0a0a0);
    tV.setTextSize(18);
    
    tV.setText("Time:" + Time + "   To:" + To);

    tR.addView(tV);

  	
    TCon.addView(tR);


    
    ll.addView(TCon);
}

}
