/*
 * Shows a full-screen forecast page with the current area, a grid of forecast counts and a table
 * of areas that have upcoming jobs. It also reacts to broadcasts from a bound helper, and offers a
 * menu, a popup and a gesture overlay. onCreate sets up the window, theme and layout, then
 * registers the receiver through EBcon and builds the views. The DATAUPDATE broadcast rebuilds the
 * whole page whenever the application's JobsChanged counter is positive. The menu, the popup and
 * the receiver mostly read and change shared state on the APPEasybook application object, and they
 * start other screens or finish this one.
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
import android.gesture.Prediction;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Popup menu clicks are routed into onOptionsItemSelected, so the popup and the options menu run
 * the same actions.
 */
public class srnFuture extends Activity  
    implements GestureOverlayView.OnGesturePerformedListener, PopupMenu.OnMenuItemClickListener {
    
    /**
     * EBcon is bound in onCreate and unbound in onDestroy; the receiver, menu and street-work code
     * send status codes and requests through it.
     */
    private ClsEasybookInf EBcon = new ClsEasybookInf();
    /**
     * LoadGestLibs sets this field each time the layout is built, and onGesturePerformed reads it.
     */
    GestureLibrary mLibrary;

    /**
     * Each action is tested in its own if rather than an else-if chain. A DATAUPDATE broadcast
     * therefore runs two blocks in order: the auto street-work check first, then the redraw and
     * GPS check.
     */
    private BroadcastReceiver mGenReceiver = new BroadcastReceiver() {
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
            	 if (action.equals("DATAUPDATE")){
            		 APPEasybook gData =(APPEasybook) getApplicationContext();
            		 // All five conditions must hold, including a GPS speed strictly above 15 as
            		 // returned by EBcon.
            		 if (gData.Settings.LocAutoStreet && gData.IsOutOfCar &&
            			 gData.Settings.LocMeterLine && (gData.JBStatus==0) && (EBcon.GPSSpeed() > 15)) {
            			 gData.PlaySFX(9);
            			 // Unlike the log-off and break branches, this activity is not finished
            			 // after street work starts.
            			 GotoStreetWork();
            		 }
            	 }
            	if (action.equals("DMHEAD"))
            		updatehead();
            	
            	if (action.equals("DATAUPDATE")){
            		APPEasybook gData =(APPEasybook) getApplicationContext();
            		Log.w("Easybook","STACK DRAW* " + gData.JobsChanged);
            		// setContentView replaces the whole view tree. The gesture listener and header
            		// must then be attached again, and the areas rebuilt into the fresh
            		// LLPlaceHold. Resetting the counter to 0 stops later updates from redrawing
            		// until jobs change again.
            		if (gData.JobsChanged > 0) {
            			setContentView(R.layout.future);
            			LoadGestLibs();
            			updatehead();
            			showAreas();
            			gData.JobsChanged = 0;
            		}
            		
            		// Losing GPS forces a log off only when IsClear and the LogOffIfNoGPS setting
            		// are both true.
            		if (gData.GPSEnabled == false) {
            			if (gData.IsClear && gData.Settings.LogOffIfNoGPS)
            			{
            				EBcon.StatusUpdate("LO");
            	    		gData.DeleteJobHistory();
            	    		finish();
            			}
            		}
            	}

            	if (action.equals("DMCOMD")){
            		APPEasybook gData =(APPEasybook) getApplicationContext();

            		// The pack value selects a command: "XL" logs off like the menu's immediate
            		// log off, and "FB" sets break status like the menu's immediate break.
            		final String PatPack = intent.getStringExtra("Datamaster.co.uk.Pack");
                	if (PatPack.contentEquals("XL")){
                		EBcon.StatusUpdate("LO");
                		gData.DeleteJobHistory();
                		finish();
                	}
            		if (PatPack.contentEquals("FB")){
        				EBcon.StatusUpdate("BK", "" + gData.CurrentArea);
        				gData.SetStatus("BREAK");
        				gData.RePlot("ON BREAK");
        				finish();
            		}
            	}
          	 
            	// A zone broadcast reports the current area with status "Pl" only while IsClear;
            	// the sound also needs LocBorderPop.
            	if (action.equals("DMZONE")){
            		APPEasybook gData =(APPEasybook) getApplicationContext();
            		if (gData.IsClear){
            			EBcon.StatusUpdate("Pl", "" + gData.CurrentArea);
             			if (gData.Settings.LocBorderPop){
            				gData.PlaySFX(9);
            			}
            		}
            	}
            	
            	if (action.equals("DMEMETERON")){
            		APPEasybook gData =(APPEasybook) getApplicationContext();
            		// Meter-on acts only when LocMeterLine is set and JBStatus is 0. It resets the
            		// trip and wait mode, and marks street work as not started by key. MsgType is
            		// set before the overlay activity is started.
            		if (gData.Settings.LocMeterLine && (gData.JBStatus==0)){
            			EBcon.TripReset();
            			EBcon.SetWaitMode(gData.DefWaitMode);
            			gData.StreetWorkViaKey = false;
            			gData.PlaySFX(9);
                		gData.MsgType = 9;
            			Intent i = new Intent(getBaseContext(),MsgOverlay.class);
            			// NEW_TASK is set because the intent is started from the receiver code
            			// using the base context.
            			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            			startActivity(i);
            		}
            	}
    	}
    	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
       	super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to run before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);  
       
    	APPEasybook gData =(APPEasybook) getApplicationContext();
        // The theme is applied before the layout is inflated so the views pick it up.
        setTheme(gData.ScrStyle);
       
        setContentView(R.layout.future);
        // The receiver is bound only after the layout exists, since its handlers redraw and update
        // the header.
        EBcon.BindMe(this, mGenReceiver);
         
        // showAreas needs LLPlaceHold and LoadGestLibs needs the gestures overlay, so both must
        // follow setContentView.
        showAreas();
        
        LoadGestLibs();
 
        updatehead();
    }

    protected void onDestroy() {
    	Log.i("Easybook","ME:**Destroy**");
    	// Undoes the BindMe from onCreate before the activity goes away.
    	EBcon.UnBindMe();
        super.onDestroy();        
     }
    
    /**
     * Builds a green divider 2 pixels high with margins of 25 left and right, 15 on top and 10
     * below.
     */
    private LinearLayout LineBreak(){
       	int margl = 25;
        int	margt = 15;
        int margr = 25;
        int	margb = 10;
		TableRow.LayoutParams tpl = new TableRow.LayoutParams( TableRow.LayoutParams.MATCH_PARENT,2);
		tpl.setMargins(margl, margt, margr, margb);
		LinearLayout LB= new LinearLayout(this);
		LB.setPadding(0,2,0,0);
		LB.setBackgroundColor(0xFF008F00);
		LB.setLayoutParams(tpl);
    	return LB;
    }
    
    // place: 0 left, 1 centre, 2 right, 3 top, 9 heading
    private TextView MakeLayoutText(String printtext, int size, int place )
    {
      	// The margin variables are used only by place 9, as padding of 5 on top and 10 below. Any
      	// place value not listed, such as 4, keeps the MATCH_PARENT params and the default
      	// gravity. Places 0 and 9 switch to WRAP_CONTENT, and a background of 0 is transparent.
      	int margl = 0;
        int	margt = 0;
        int margr = 0;
        int	margb = 0;
    	TableRow.LayoutParams tp1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
    	TableRow.LayoutParams tp2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
		TextView txt = new TextView(this);
		txt.setLayoutParams(tp2);
		txt.setTextSize(size);
		txt.setText(printtext);
		txt.setBackgroundColor(0);
		switch (place){
		case 0:
			txt.setGravity(Gravity.LEFT);
			txt.setLayoutParams(tp1);
			break;
		case 1:
			txt.setGravity(Gravity.CENTER);
			txt.setLayoutParams(tp2);
			break;
		case 2:
			txt.setGravity(Gravity.RIGHT);
			txt.setLayoutParams(tp2);
			break;
		case 9:
			margl = 0;
	        margt = 5;
	        margr = 0;
	        margb = 10;
			txt.setGravity(Gravity.LEFT);
			txt.setLayoutParams(tp1);
			txt.setPadding(margl, margt, margr, margb);
			break;
		case 3:
			txt.setGravity(Gravity.TOP);
			txt.setLayoutParams(tp2);
			break;
		}
    	return txt;
   }
    
    /**
     * Builds the page in order: current area label and name, a divider, the forecast heading with
     * its grid or a placeholder, another divider, then the upcoming jobs table. Views are appended
     * and nothing is cleared, so it relies on a freshly set layout.
     */
    private void showAreas (){
    	LinearLayout LayText;
    	int mtarea = 0;
    	
        APPEasybook gData =(APPEasybook) getApplicationContext();

		LayText = (LinearLayout) findViewById(R.id.LLPlaceHold);
		
		LayText.addView(MakeLayoutText("CURRENT AREA",10,0));
		LayText.addView(MakeLayoutText(gData.GetAreaName(gData.CurrentArea),24,1));
		LayText.addView(LineBreak());
		LayText.addView(MakeLayoutText("Forecast",18,9));
		TableRow.LayoutParams tpl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
		// S5DataRx controls the forecast grid and S4DataRx controls the upcoming jobs table; each
		// falls back to a "No Data Received Yet" line.
		if (gData.S5DataRx){
			TableLayout tl= new TableLayout(this);
			tl.setLayoutParams(tpl);
	        tl.setStretchAllColumns(true);
	        ShowFuture(tl);
			LayText.addView(tl);		
		}
		else {
			LayText.addView(MakeLayoutText("No Data Received Yet",18,1));
		}
		LayText.addView(LineBreak());
		if (gData.S4DataRx){
			TableLayout tl= new TableLayout(this);
			tl.setLayoutParams(tpl);
	        tl.setStretchAllColumns(true);
	        AddFCHeader(tl);
			// Areas run from index 1 to MaxAreas-1, so index 0 is never shown. Each call returns 0
			// when it adds no row, so mtarea ends up as the job total across the listed areas.
			for (int i = 1;i < gData.MaxAreas;++i){
				ClsArea gArea = gData.GetArea(i);
				mtarea += AddFCArea(gArea, tl);
			}
			LayText.addView(tl);
			// The header row is already in the table, so an empty result shows the header followed
			// by this message.
			if (mtarea == 0)
				LayText.addView(MakeLayoutText("No Upcoming Jobs",18,1));
	    }
		else {
			LayText.addView(MakeLayoutText("Upcoming Jobs",18,9));
			LayText.addView(MakeLayoutText("No Data Received Yet",18,1));
		}
    }
    
    /**
     * Adds four rows: labels for the first hour, counts Forcast[1] to [4], labels for later hours,
     * then counts Forcast[5] to [8]. Forcast must therefore hold at least 9 entries; index 0 is
     * not read.
     */
    private void ShowFuture(TableLayout tl){
    	
        APPEasybook gData =(APPEasybook) getApplicationContext();
    	TableRow.LayoutParams tpl = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
		TableRow tr = new TableRow(this);
		tr.setBackgroundColor(0);
		tr.setLayoutParams(tpl);
		tr.setGravity(Gravity.LEFT);
		
		tr.addView(MakeLayoutText("15 mins",16,1));
		tr.addView(MakeLayoutText("15-30",16,1));
		tr.addView(MakeLayoutText("30-45",16,1));
		tr.addView(MakeLayoutText("45-60",16,1));
		tl.addView(tr);
    	
		tr = new TableRow(this);
		tr.setBackgroundColor(0);
		tr.setLayoutParams(tpl);
		tr.setGravity(Gravity.LEFT);
		for (int i = 1;i < 5;++i){
				tr.addView(MakeLayoutText(""+gData.Forcast[i],20,1));
		}
		tl.addView(tr);
		
		tr = new TableRow(this);
		tr.setBackgroundColor(0);
		tr.setLayoutParams(tpl);
		tr.setGravity(Gravity.LEFT);
		
		tr.addView(MakeLayoutText("1-2 Hr",16,1));
		tr.addView(MakeLayoutText("2-3 Hr",16,1));
		tr.addView(MakeLayoutText("3-4 Hr",16,1));
		tr.addView(MakeLayoutText("4+ Hr",16,1));
		tl.addView(tr);
		
		tr = new TableRow(this);
		tr.setBackgroundColor(0);
		tr.setLayoutParams(tpl);
		tr.setGravity(Gravity.LEFT);
		for (int i = 5;i < 9;++i){
				tr.addView(MakeLayoutText(""+gData.Forcast[i],20,1));
		}
		tl.addView(tr);
    }
    
    /**
     * The total starts from Jobs and adds each forecast slot only when both its upcoming flag is
     * set and FutureTime reaches it. Example: Jobs 2, FutureTime 2, upcoming15 and upcoming30
     * true, Forcast[1]=1 and Forcast[2]=3 gives 6.
     */
    private int AddFCArea(ClsArea gArea, TableLayout tl) {
    	
       	int mtarea = gArea.Jobs;
    	
        APPEasybook gData =(APPEasybook) getApplicationContext();
       	
       	int fc15 = 0;
       	if (gData.upcoming15 && gData.Settings.FutureTime >0)
       		fc15 += gArea.Forcast[1];
       	if (gData.upcoming30 && gData.Settings.FutureTime >1)
       		fc15 += gArea.Forcast[2];
       	if (gData.upcoming45 && gData.Settings.FutureTime >2)
       		fc15 += gArea.Forcast[3];
       	if (gData.upcoming60 && gData.Settings.FutureTime >3)
       		fc15 += gArea.Forcast[4];
       	
      	mtarea += fc15;
       	// An area with no jobs and no counted forecast adds no row and contributes 0 to the
       	// caller's total.
       	if (mtarea == 0)
       		return 0;
    	
    	TableRow.LayoutParams tpl = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
		TableRow tr = new TableRow(this);
		tr.setBackgroundColor(0);
		tr.setLayoutParams(tpl);
		tr.setGravity(Gravity.LEFT);
		TextView data1 = MakeLayoutText(gArea.AreaName + " " + gArea.SpecTyp,24,0);
		data1.setLayoutParams(tpl);
		tr.addView(data1);
		
		tr.setBackgroundColor(0);
		tr.setGravity(Gravity.LEFT);

		// With a total of 6 and Cars 4 this shows "+2" in green; with Cars 6 or more it shows
		// "Cov" in red.
		int CCount = mtarea - gArea.Cars;
		if (CCount >0 ){
			data1 = MakeLayoutText("+"+CCount,20,1);
			data1.setTextColor(gData.ScrTopGreen);
		}
		else {
			data1 = MakeLayoutText("Cov",20,1);
			data1.setTextColor(gData.ScrTopRed);
		}
		tr.addView(data1);
	
		// The displayed columns depend only on FutureTime and not on the upcoming flags, so they
		// line up with the header from AddFCHeader.
		tr.addView(MakeLayoutText(""+gArea.Forcast[1],20,1));
	   	if (gData.Settings.FutureTime > 1)
	   		tr.addView(MakeLayoutText(""+gArea.Forcast[2],20,1));
	   	if (gData.Settings.FutureTime > 2)
	   		tr.addView(MakeLayoutText(""+gArea.Forcast[3],20,1));
	   	if (gData.Settings.FutureTime > 3)
	   		tr.addView(MakeLayoutText(""+gArea.Forcast[4],20,1));
		
		tl.addView(tr);
	
	return mtarea;
    }
    /**
     * Writes the header row: the title, an empty cell above the surplus column, then 15 always,
     * and 30, 45 and 60 as FutureTime exceeds 1, 2 and 3.
     */
    private void AddFCHeader(TableLayout tl) {
    	
        APPEasybook gData =(APPEasybook) getApplicationContext();
    	TableRow.LayoutParams tpl = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
		TableRow tr = new TableRow(this);
		tr.setBackgroundColor(0);
		tr.setLayoutParams(tpl);
		tr.setGravity(Gravity.LEFT);
		TextView data1 = MakeLayoutText("Upcoming Jobs",20,0);
		data1.setLayoutParams(tpl);
		tr.addView(data1);
		
	tr.addView(MakeLayoutText("",12,1));
	tr.addView(MakeLayoutText("15",12,1));
   	if (gData.Settings.FutureTime > 1)
   		tr.addView(MakeLayoutText("30",12,1));
   	if (gData.Settings.FutureTime > 2)
   		tr.addView(MakeLayoutText("45",12,1));
   	if (gData.Settings.FutureTime > 3)
   		tr.addView(MakeLayoutText("60",12,1));
	
	tl.addView(tr);
	
	}
    /**
     * Adds a title row spanning 3 columns showing interval times 15, so interval 2 gives "Up 30
     * Mins". It then adds one line for each area from 1 to MaxAreas-1 whose Forcast[interval] is
     * positive.
     */
    private void ShowForcast(int interval, TableLayout tl){
	    
    	TableRow.LayoutParams tpl = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
    	tpl.span = 3;
    	
		TableRow tr = new TableRow(this);
		
		tr.setLayoutParams(tpl);

		
		TextView txt = MakeLayoutText("Up " + (interval*15) + " Mins",20,0);
		txt.setPadding(0, 20,0,0);  //l,t,r,b
    	txt.setLayoutParams(tpl);
		
    	tr.addView(txt);
    	tl.addView(tr);
    	
        APPEasybook gData =(APPEasybook) getApplicationContext();
        int mcarea = gData.CurrentArea;
        
    	for (int i = 1;i < gData.MaxAreas;++i){
    		ClsArea gArea = gData.GetArea(i);
    		if (gArea.Forcast[interval] > 0){
    			tl.addView(AddFCLine(gArea, interval, i, mcarea));
    		}
    	}  
    }
    
    /**
     * Returns a three-cell row of name, requirement and count. Example: with data 5 and Cars 3 the
     * row shows "Req:+2" and 5 in green; with Cars 5 it shows "Covered" in red. The current area
     * turns every cell yellow.
     */
    private TableRow AddFCLine(ClsArea gArea, int interval, int areaid, int mcarea) {
    	int data = gArea.Forcast[interval];
    	String dataS = String.valueOf(data);
    	TableRow.LayoutParams tpl = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
		TableRow tr = new TableRow(this);
		tr.setBackgroundColor(0);
		tr.setLayoutParams(tpl);
		tr.setGravity(Gravity.LEFT);
		
		APPEasybook gData =(APPEasybook) getApplicationContext();
		
		TextView data1 = MakeLayoutText(gArea.AreaName + " " + gArea.SpecTyp,24,0);
		if (areaid == mcarea)
			data1.setTextColor(gData.ScrTopYellow);
		tr.addView(data1);
		
		if (gArea.Cars < data){
			data1 = MakeLayoutText("Req:"+"+"+(data-gArea.Cars),14,2);
			data1.setTextColor(gData.ScrTopGreen);
		}
		else {
			data1 = MakeLayoutText("Covered",14,2);
			data1.setTextColor(gData.ScrTopRed);
			data1.setTextSize(14);
		}
		if (areaid == mcarea)
			data1.setTextColor(gData.ScrTopYellow);
		tr.addView(data1);
		
		data1 = MakeLayoutText(""+dataS,24,2);
		// Only the next setTextColor belongs to this if; the statements after it run for every row
		// whatever their indentation. The final colour is yellow for the current area, otherwise
		// green when Cars < data and red when it is not.
		if (gArea.Cars >= data)
			data1.setTextColor(gData.ScrTopRed);
			if (gArea.Cars < data)
				data1.setTextColor(gData.ScrTopGreen);
			if (areaid == mcarea)
				data1.setTextColor(gData.ScrTopYellow);
			data1.setPadding( 10, 0,15,0);
		tr.addView(data1);
	
	return tr;
    }
    
    /**
     * Header drawing is delegated to the application object, which receives this activity.
     */
    private void updatehead()
    {
        APPEasybook gData =(APPEasybook) getApplicationContext();

     	gData.UpdateHead(this);
    	
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	  getMenuInflater().inflate(R.menu.plotmnu, menu);
    	  return true;
    } 

    
    /**
     * Hides menu items according to the settings. mopt starts at 7 and drops by one for each
     * hidden item, but it is only logged. The voice item is hidden when BaseNumber is empty or
     * LocBaseCall is set, unless LocRevBaseNumber is set.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
    	APPEasybook gData =(APPEasybook) getApplicationContext();
        super.onPrepareOptionsMenu(menu);
        int mopt=7;
        
        if (!gData.Settings.LocSWkey) {
        	menu.findItem(R.id.mnummStreet).setVisible(false);
        	mopt--;
        }
        if (( "".equals(gData.Settings.BaseNumber) || gData.Settings.LocBaseCall ) && !gData.Settings.LocRevBaseNumber){
        	menu.findItem(R.id.mnummReqVoice).setVisible(false);
        	mopt--;
        }
        if (!gData.Settings.AllowTicketGrab){
        	menu.findItem(R.id.mnummReqTicket).setVisible(false);
        	mopt--;
        }
        if (!gData.Settings.AllowSchoolWork){
        	menu.findItem(R.id.mnummSchool).setVisible(false);
        	mopt--;
        }
        Log.w("Easybook","ITEM=" + mopt);
        return true;
        
      }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	APPEasybook gData =(APPEasybook) getApplicationContext();
    	
        switch (item.getItemId()) {
 
        // Switches the screen style, then reopens on the plotting screen so the new style is used.
        case R.id.mnummNiDay:
        	gData.ToggleScreenStyle();
        	startActivity(new Intent(this,srnPlotting.class));
        	finish();
        	return true;
            
        case R.id.mnummSchool:
				EBcon.StatusUpdate("SCH", "" + gData.CurrentArea);
				gData.SetStatus("SCH WORK");
				gData.RePlot("SCHOOL WORK");
				finish();
				return true;

		case R.id.mnummReqVoice:
			EBcon.CallBase();
			return true;
			
		case R.id.mnummReqTicket:
			 gData.KeyType = 11;
			 Intent z = new Intent(this,MKeypad.class);
			 z.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 startActivity(z);
			return true;
				
		case R.id.mnummStreet:
    		 gData.StreetWorkViaKey = true;
			 GotoStreetWork();
		  	 return true;
			  
		case R.id.mnummJobReview:
    		 startActivity(new Intent(this,srnReview.class));
    		  return true;
    		  
		// Job status is set to -1 in both branches. With CIBLogoff the code only sends message
		// 102, starts the log-off timer and stays open; otherwise it logs off at once and
		// finishes.
		case R.id.mnummLogoff:
    		gData.SetJobStatus(-1);
    		if (gData.Settings.CIBLogoff) {
    			EBcon.SetLogOffTimer(true);
    			EBcon.MsgSend(102);
    			Toast.makeText(this,"Req Log Off", Toast.LENGTH_SHORT).show(); 
    		}
    		else {
				EBcon.StatusUpdate("LO");
	    		gData.DeleteJobHistory();
	    		finish();
    		}
    		 return true;
        
		case R.id.mnummMessage:
			startActivity(new Intent(this,srnSndMessage .class));
			
			return true;

		// LAPReset runs in both branches. With CIBBreak only message 103 is sent as a request;
		// otherwise break status is set at once and the activity finishes.
		case R.id.mnummbreak:
			gData.LAPReset();
			if (gData.Settings.CIBBreak) {
    			EBcon.MsgSend(103);
    			Toast.makeText(this,"Req Break", Toast.LENGTH_SHORT).show(); 
			}
			else {
				EBcon.StatusUpdate("BK", "" + gData.CurrentArea);
				gData.SetStatus("BREAK");
				gData.RePlot("ON BREAK");
				finish();
			}
			return true;				
			  
        
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Popup items share their ids with the options menu, so they are handed to the same switch.
     */
    public boolean onMenuItemClick(MenuItem item) {
    	return onOptionsItemSelected(item);
    }
    
    /**
     * CmdBid2 builds a popup from the same plotmnu. Popups do not go through onPrepareOptionsMenu,
     * so it removes the same setting-dependent items here.
     */
    public void cmdClick(View v) {
 		  switch(v.getId()) {
			  case R.id.CmdBid1:
	    		  startActivity(new Intent(this,srnBidding.class));
	    		  finish();
  				  break;
			  case R.id.CmdBid2:
				APPEasybook gData =(APPEasybook) getApplicationContext();
				PopupMenu popup = gData.CreatePopUpMenu(this,R.id.CmdBid2);
				popup.setOnMenuItemClickListener(this);
				popup.inflate(R.menu.plotmnu);
				Menu pmenu = popup.getMenu();
				if (!gData.Settings.LocSWkey)
					pmenu.removeItem(R.id.mnummStreet);
				if (( "".equals(gData.Settings.BaseNumber) || gData.Settings.LocBaseCall ) && !gData.Settings.LocRevBaseNumber)
					pmenu.removeItem(R.id.mnummReqVoice);
				if (!gData.Settings.AllowTicketGrab)
					pmenu.removeItem(R.id.mnummReqTicket);
				if (!gData.Settings.AllowSchoolWork)
					pmenu.removeItem(R.id.mnummSchool);
				popup.show();
				break;
			  case R.id.CmdBid3:
	    		  startActivity(new Intent(this,srnPlotting.class));
	    		  finish();
				  break;
			 }
	}
    
	/**
	 * Back always opens the bidding screen and finishes this one instead of doing the default back
	 * action.
	 */
	public void onBackPressed(){
		Log.d("CDA", "onBackPressed Called");
   		startActivity(new Intent(this,srnBidding.class));
   		finish();
	}
	
	// TOP GESTURE*****************
    private void LoadGestLibs(){
    	
    	// When the raw gesture file fails to load, no listener is registered, so gestures on the
    	// overlay are ignored.
    	mLibrary = GestureLibraries.fromRawResource(this,R.raw.gestures);
    	if (!mLibrary.load()) {
    		return;
    	}
    	GestureOverlayView gestures =
    		(GestureOverlayView) findViewById(R.id.gestures);
    	gestures.addOnGesturePerformedListener(this);
    }
    
    /**
     * Only the top prediction is used. It must score above 2.5 and its bounding box must be at
     * least 60 both high and wide; only the name "gestz" leads to any action.
     */
    public void onGesturePerformed(GestureOverlayView overlay, Gesture original) {
    	final GestureLibrary library = mLibrary; 
    	ArrayList<Prediction> predictions =
                library.recognize(original);
    	
    	if (predictions.size() > 0 ) {
    		  final Prediction prediction = predictions.get(0);
    		  if (prediction.score > 2.5) {
    			  final String action = prediction.name;
    			    
    			    if ((original.getBoundingBox().height() < 60) ||
    			    		(original.getBoundingBox().width() < 60))
    			    	return;
    			    if ("gestz".equalsIgnoreCase(action)) {
  	
    			    	APPEasybook gData =(APPEasybook) getApplicationContext();
                    	gData.MsgBody = "REJECTED DEVICE PLEASE CONTACT OFFICE";
                    	gData.MsgType = 99; 
                    	Intent i = new Intent(this,MsgOverlay.class);
                    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    	startActivity(i);
            			
    			    }
    		  }
    	}
    }
    
    /**
     * Clearing IsOutOfCar first makes the DATAUPDATE auto street-work check false until something
     * sets the flag again. It then sends status "SW", resets the trip and wait mode, requests
     * "CTaf" and opens the street-work screen.
     */
    private void GotoStreetWork(){
	    APPEasybook gData =(APPEasybook) getApplicationContext();

		gData.IsOutOfCar = false;
		EBcon.StatusUpdate("SW");
		EBcon.TripReset();
		EBcon.SetWaitMode(gData.DefWaitMode);
		EBcon.RequestInfo("CTaf");
		startActivity(new Intent(this,srnStreetwork.class));
 	
 }

}
