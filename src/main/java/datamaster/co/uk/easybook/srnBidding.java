/*
 * Shows the areas that have outstanding jobs, lets the user pick one and bid for it, and can add
 * tables of upcoming-job forecasts. Broadcasts from the subsystem arrive through mGenReceiver,
 * which EBcon binds in onCreate and unbinds in onDestroy. They trigger redraws, logout, break,
 * street work and follow-on screens. State shared with other screens lives on the APPEasybook
 * application object, for example CurrentArea, JobsChanged, MsgType and Settings. Every redraw
 * runs setContentView, LoadGestLibs, showAreas and updatehead, because showAreas only appends to
 * the placeholder layout. The chosen area is held in SelectedArea and read by the Bid button in
 * cmdClick.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Implements the gesture listener registered on the overlay in LoadGestLibs, and the popup
 * listener so that items chosen from the CmdBid2 popup go through the same handler as the options
 * menu.
 */
public class srnBidding extends Activity implements OnGesturePerformedListener,
								                    PopupMenu.OnMenuItemClickListener{
	
	// ____________________________________________________________
    // Event Handlers Here
	private ClsEasybookInf EBcon = new ClsEasybookInf();
	
	// __________________________________________________________
	// THIS IS THE EVENT HANDLER FOR MESSAGES FROM THE EASYBOOK SUBSYSTEM
	//
	
	private BroadcastReceiver mGenReceiver = new BroadcastReceiver() {
		// Each action check is a separate if, so an intent runs every block that matches;
		// DATAUPDATE is tested twice, first for automatic street work and then for the redraw.
		@Override
		public void onReceive(Context context, Intent intent) {
			
	     APPEasybook pp = (APPEasybook) getApplicationContext();
	     String action = intent.getAction();
	     		 
	     // Automatic street work needs every condition to hold: LocAutoStreet, IsOutOfCar,
	     // LocMeterLine, MsgType neither 5 nor 15, JBStatus 0, and a GPS speed strictly above 15,
	     // so a speed of 16.0 triggers it and 15.0 does not.
	     if (action.equals("DATAUPDATE"))
	     {
			 if(pp.Settings.LocAutoStreet)
			 {
			  if(pp.IsOutOfCar)
			  {
				 if(pp.Settings.LocMeterLine &&
						pp.MsgType != 5 && pp.MsgType != 15 && pp.JBStatus == 0) 
				 {
					 float s = EBcon.GPSSpeed();
				    if(s > 15.0f)
				    {
					  pp.PlaySFX(9);
					  GotoStreetWork();

				    }
				 }
			  }							  
			 }
	     }

			   if(action.equals("DMHEAD"))
			   {
			   updatehead();
			   }
			   
	     if (action.equals("DATAUPDATE"))
	     {
			 
			 // The list is redrawn when JobsChanged is positive, and a DispArea that differs from
			 // the current area forces that flag on.
			 if(DispArea != pp.CurrentArea)pp.JobsChanged = 1;
			 Log.w("Easybook","STACK DRAW* "+pp.JobsChanged);
			 if(pp.JobsChanged > 0)
			 {
			  // setContentView throws away the whole view tree, so the gesture listener must be
			  // registered again and the header redrawn; showAreas then fills the fresh, empty
			  // placeholder.
			  setContentView(R.layout.bidding);
			  LoadGestLibs();
			  updatehead();

			  // An area that was auto-selected because it was the only one with jobs is cleared
			  // before the redraw; showAreas selects it again if it is still the only one.
			  if(SingleSelect)
			  {
			   SelectedArea = 0;
			   SingleSelect = false;
			  }
			  showAreas();
			  // The flag is cleared only after drawing, so later updates skip the rebuild unless
			  // something sets it again.
			  pp.JobsChanged = 0;
			 }

			 // With no GPS, IsClear set and LogOffIfNoGPS on, this runs the same logout sequence
			 // as the "XL" command: status "LO", job history deleted, screen closed.
			 if(!pp.GPSEnabled && pp.IsClear && pp.Settings.LogOffIfNoGPS )
			 {
			  EBcon.StatusUpdate("LO");
			  pp.DeleteJobHistory();
			  finish();
			 }
	     }
			   

	     if (action.equals("DMCOMD"))
	     {
         String Packet = intent.getStringExtra("Datamaster.co.uk.Pack");
         if(Packet.contentEquals("XL"))
         {
          // We need to logout.
          EBcon.StatusUpdate("LO");
          pp.DeleteJobHistory();
          finish();
         }         
         
	       // "FB" puts the user on break in the same way as a break chosen from the menu when
	       // CIBBreak is off.
	       if(Packet.contentEquals("FB"))
	         {
	       	  EBcon.StatusUpdate("BK",""+pp.CurrentArea );
		    	  pp.SetStatus("BREAK");
		    	  pp.RePlot("ON BREAK");
	           finish();
	         }
	     }
         			   
			   if (action.equals("KEYPAD"))
			   {
	           // A missing, unreadable or empty packet ends the handler through the try/catch, so
	           // nothing after this block runs for that intent.
	           String Packet;
	           try
	           {
	           Packet = intent.getStringExtra("Datamaster.co.uk.Pack");
	           if(Packet.contentEquals(""))return;
	           }catch(Exception z){return;}

	           // Key accepted.
	           if(Packet.contentEquals("TickNum"))
	           {
	        	   
	            String Packet2 = intent.getStringExtra("Datamaster.co.uk.Pack2");

	        	 // We should request ticket via easybook.
	           EBcon.MakeRequest("Tkt"+Packet2);
	           // The ticket request is sent as "Tkt" followed by the raw Pack2 text, and its
	           // numeric value is kept in JBTicketReq.
	           pp.JBTicketReq = pp.VAL(Packet2);
	           }           
	         }
	      			   
			   if ( action.equals("DMZONE") ) 
		  	   {
		                   // The "Pl" update with the current area is sent only when IsClear; the
		                   // sound also needs LocBorderPop.
		                   if(pp.IsClear)
		                   {
		                    EBcon.StatusUpdate("Pl",""+pp.CurrentArea);
				    if(pp.Settings.LocBorderPop)
				    {
			  	     pp.PlaySFX(9);
				    } 
		                   }
		           }
		   
	     // DMEMETERON and DMSIGNATURE form an else-if pair, so at most one of them runs for an
	     // intent.
	     if (action.equals("DMEMETERON")) 
	     {	      
		  	    if(pp.Settings.LocMeterLine && pp.JBStatus == 0 )
		  	    {
		  	     EBcon.TripReset();
		  	     EBcon.SetWaitMode(pp.DefWaitMode); 
		  	     // Marks this street work as started by the meter, which differs from the menu
		  	     // path, where StreetWorkViaKey is set true.
		  	     pp.StreetWorkViaKey = false;
		  	     pp.PlaySFX(9);
		  	     pp.MsgType = 9;
			     Intent startNewActivity1 = new Intent(getBaseContext(), MsgOverlay.class);
			     // The activity is started from the base context rather than from the activity, so
			     // Android requires FLAG_ACTIVITY_NEW_TASK here.
			     startNewActivity1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   			       			        	    
			     startActivity(startNewActivity1);
		  	    }
	     }
	     else if (action.equals("DMSIGNATURE"))
	     {	      
		           String Packet;
				   try
				   {
		           Packet = intent.getStringExtra("Datamaster.co.uk.Pack");
				   }catch(Exception z){return;}
		           if(Packet.contentEquals("OK"))
		           {

							Intent startNewActivity1 = new Intent(getBaseContext(), srnPlotting.class);
							startNewActivity1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   			       			        	    
							startActivity(startNewActivity1);								           
		           }
	     }
		}
	   };

	   
	// ___________________________________________________________
	// EVENT HANDLER HOOKS
	//

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                        	
        // Window features and the theme must be set before any setContentView call, which is why
        // they come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        APPEasybook x = (APPEasybook) getApplicationContext();
        setTheme(x.ScrStyle);
        EBcon.BindMe(this, mGenReceiver);
        
        // CL is shared by every area row. It clears the previous highlight, where the catch covers
        // a null hotobj, then highlights the clicked row and parses the row's tag, the area index
        // set in AddLineBid2, into SelectedArea. Example: tapping the row tagged 4 makes the Bid
        // button send "BI" with "4".
        CL = new View.OnClickListener(){
     	   public void onClick(View v){

     	   APPEasybook pp = (APPEasybook) getApplicationContext();
     	   try{
     	   hotobj.setBackgroundColor(0);
     	   }catch(Exception z){}
     	   v.setBackgroundColor(pp.ScrHLSelect);
     	   hotobj = v;
     	   int tmpval;
     	   String ttag = ""+hotobj.getTag();
     	   tmpval = Integer.parseInt(ttag);
     	   SelectedArea = tmpval;
       	 }
           };

         // Set up a var.
         SelectedArea = 0;
         // SelectedArea 0 means nothing is selected; area indexes in the list start at 1.
         SingleSelect = false;
	 setContentView(R.layout.bidding);
	 LoadGestLibs();	 
  	 showAreas();
  	 updatehead();

    }

	@Override
	protected void onDestroy()
	{
		Log.i("Easybook","ME:**Destroy**");
  	    EBcon.UnBindMe();
  	    super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		// onResume also runs after onCreate, so its setContentView replaces the views built there;
		// settings are reloaded from "EZBPrefs" first so the redraw uses current values.
		super.onResume();

  	    APPEasybook pp = (APPEasybook) getApplicationContext();
        SharedPreferences pref=getSharedPreferences("EZBPrefs",MODE_PRIVATE);
        pp.Settings.LoadSettings(pref);
        
		Log.w("Easybook","STACK Resume* "+pp.JobsChanged);
    	setContentView(R.layout.bidding);
  		  showAreas();
  		  updatehead();
  		  pp.SetStatus("Clear");        	   
      	  LoadGestLibs();
      	  // Runs last, after the status is set to Clear, so a saved job in progress can move the
      	  // user straight on to plotting.
      	  CheckNoOnJob();
    	}
	
	/**
	 * A saved "CurStat" above 0 opens the plotting screen and passes the value to ResumeJob; 0 or
	 * a missing key does nothing.
	 */
	private void CheckNoOnJob()
	{
	  APPEasybook pp = (APPEasybook) getApplicationContext();

	  SharedPreferences pref=getSharedPreferences("EZBPrefs",MODE_PRIVATE);
      int curstat=pref.getInt("CurStat", 0);

      if(curstat > 0)
      {
    	  Log.e("EasyBook","ME:******* RESTORE JOB ************");
		  Intent startNewActivity1 = new Intent(getBaseContext(), srnPlotting.class);
		  startActivity(startNewActivity1);
		pp.ResumeJob(curstat);
      }
	  
	}
	
    private void updatehead()
    {
     APPEasybook pp = (APPEasybook) getApplicationContext();
     pp.UpdateHead(this);
    }

    
    /**
     * JU selects the alignment: 0 left with wrap_content, 1 centre, 2 right, 3 top, 8 left
     * spanning three table columns. Any other value keeps match_parent width and default gravity.
     * Sz is passed to setTextSize, which treats it as sp.
     */
    private TextView MakeLayoutText(String S1, int Sz, int JU)
    {
        TableRow.LayoutParams TxtParam = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams LPW0 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT);
	TextView tvt = new TextView(this);
		tvt.setLayoutParams(LPW0);
		tvt.setTextSize(Sz);
		tvt.setText(S1);
		tvt.setBackgroundColor(0);
		switch(JU)
		{
		case 0:
		  tvt.setGravity(Gravity.LEFT);
		  tvt.setLayoutParams(TxtParam);
		break;
		case 1:
		  tvt.setGravity(Gravity.CENTER);
		  tvt.setLayoutParams(LPW0);
		break;
		case 2:
		  tvt.setGravity(Gravity.RIGHT);
		  tvt.setLayoutParams(LPW0);
		break;
		case 3:
		  tvt.setGravity(Gravity.TOP);
		  tvt.setLayoutParams(LPW0);
		break;
		case 8:
	      tvt.setGravity(Gravity.LEFT);
	      TxtParam.span = 3;
  	      tvt.setLayoutParams(TxtParam);
			
		}		
		
	return tvt;
    }
    
    private void showAreas()
    {
    	
  	    APPEasybook pp = (APPEasybook) getApplicationContext();

    	Button bbid3 =  (Button)findViewById(R.id.CmdBid3);

  	  if(pp.Settings.EnableFutureScr)
  	  {
  	   bbid3.setText("Future");
  	  }    	  
  	  // If both settings are on, the label ends as "Jobs", because it is set last; this matches
  	  // cmdClick, which also checks EnableJobBidding first.
  	  if(pp.Settings.EnableJobBidding)
  	  {
  	   bbid3.setText("Jobs");  		  
  	  }
    	
    	
  	  int TmpArea = pp.CurrentArea;
      int curnode = TmpArea;
      int Mx1 = pp.MaxAreas;
    	int i;
    	
    	int jcnt = 0;
    	// Areas are scanned from index 1 to MaxAreas-1, so with MaxAreas 5 only areas 1 to 4 are
    	// counted and shown.
    	for(i=1;i<Mx1;i++)
    	{
          ClsArea TMP = pp.GetArea(i);
          if( TMP.Jobs > 0) jcnt++;
        }

    // Single Select Mode  
    	SingleSelect = false;
        // Rows are appended to LLPlaceHold, so callers must reset the layout with setContentView
        // first or the rows would appear twice.
        LinearLayout ll = (LinearLayout)findViewById(R.id.LLPlaceHold);
    	ll.addView(MakeLayoutText("CURRENT AREA",10,0));
    	ll.addView(MakeLayoutText(pp.GetAreaName(pp.CurrentArea),24,1));

    	 TableRow.LayoutParams layoutParams = new  
    		        TableRow.LayoutParams(LayoutParams.WRAP_CONTENT);
    
    	    if(jcnt ==0 )
    	    {
    	     ll.addView(MakeLayoutText("No Outstanding Jobs",26,1));

    	    }else
    	    {
    	 TableLayout tb = new TableLayout(this);
    	 tb.setLayoutParams(layoutParams);
	tb.setStretchAllColumns(true);
    	 
	   for(i=1;i<Mx1;i++)
    	 {
          ClsArea TMP = pp.GetArea(i);
          
          if( TMP.Jobs > 0)
          {
           // Certainly one with Jobs.
           if(jcnt ==1)
           {
              SelectedArea = i;
              SingleSelect = true;
           }
           tb.addView(AddLineBid2(TMP,i,curnode));
          }
    	 }
    	 	  	  
  	 ll.addView(tb);
    	    }
 
    	 
 	    // Forecast blocks need S4DataRx; each upcoming flag adds one block, using step index 1 to
 	    // 4 for 15, 30, 45 and 60 minutes.
 	    if(pp.S4DataRx)
 	    {
   	 TableLayout tb2 = new TableLayout(this);
   	 tb2.setLayoutParams(layoutParams);
	tb2.setPadding(0,20,0,0);
	tb2.setStretchAllColumns(true);

 		 if(pp.upcoming15)ShowForcast(1,tb2);
 		 if(pp.upcoming30)ShowForcast(2,tb2);
 		 if(pp.upcoming45)ShowForcast(3,tb2);
 		 if(pp.upcoming60)ShowForcast(4,tb2);
   	 
 	  ll.addView(tb2);
 	    }
 	  

    }

    
    private TableRow AddLineBid2(ClsArea TMP,int Idx, int curnode)
	  {
   	  
    	  String T1 = ""+TMP.Jobs;
  	      APPEasybook pp = (APPEasybook) getApplicationContext();
 	  TextView sanity;
 	  TextView FSize ;
 	  int hightmp= 0;
 	  
 	  TableRow.LayoutParams LPW0 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT);
 	  
 	  TableRow Ttemp = new TableRow(this);
 	  
 	  // The current-area colour is applied first and the selection colour overrides it, so a row
 	  // that is both shows as selected.
 	  if(Idx == curnode) hightmp = pp.ScrHLCurArea;
 	  if(Idx == SelectedArea)
 	  {
 	   hightmp = pp.ScrHLSelect;
 	   // The selected row is remembered in hotobj so the next tap can clear its highlight.
 	   hotobj = Ttemp;
 	  }
 	  
 	  Ttemp.setLayoutParams(LPW0);

 	  // The integer tag is what CL parses back into SelectedArea.
 	  Ttemp.setTag(Idx);
 	  Ttemp.setClickable(true);
 	  Ttemp.setOnClickListener(CL);
 	  Ttemp.setBackgroundColor(0);
 	  if(hightmp !=0)
         {
 	   Ttemp.setBackgroundColor(hightmp);
         }
 	  

	  sanity = MakeLayoutText(TMP.AreaName+" "+TMP.SpecTyp,30,0);
	  sanity.setPadding(0,2,0,2);
	  sanity.setBackgroundColor(0);
	  Ttemp.addView(sanity);
	  FSize = MakeLayoutText(T1,30,2);
	  FSize.setPadding(0,0, 10,0);
	  FSize.setBackgroundColor(0);
	  Ttemp.addView(FSize);
	    
	   return(Ttemp);
	    
	  }

	  /**
	   * Builds a 2-pixel-high coloured bar spanning three columns, used as a divider above each
	   * forecast block.
	   */
	  private LinearLayout LineBreak()
	    {
	     //Insert graphic line here
	    
	    TableRow.LayoutParams LPL = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,2);
	    LPL.setMargins(25,15,25, 10);
	    LPL.span = 3;
	    LinearLayout llbar = new LinearLayout(this);
	    llbar.setPadding(0, 2, 0,0);
	    llbar.setBackgroundColor(0xFF008F00);
	    llbar.setLayoutParams(LPL);
	     
	     return(llbar);
	    }
	    
	    /**
	     * CMins is a step index, not minutes: the heading shows CMins*15, so 2 gives "Upcoming
	     * Jobs 30 Mins". Only areas whose forecast at that step is above 0 get a row.
	     */
	    private void ShowForcast(int CMins,TableLayout D)
	    {
	     // Draw a horozontal
	     TableRow.LayoutParams LPW0 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT);
	     LPW0.span = 3;

	     TableRow bar = new TableRow(this);
	    bar.setLayoutParams(LPW0);

	    bar.addView(LineBreak());
	    D.addView(bar);	     

	    TableRow banr = new TableRow(this);
	    banr.setLayoutParams(LPW0);

	    banr.addView(MakeLayoutText("Upcoming Jobs "+(CMins*15)+" Mins",20,8));
	    D.addView(banr);	    

	      APPEasybook pp = (APPEasybook) getApplicationContext();
	      int curren = pp.CurrentArea;
	      int MxA    = pp.MaxAreas;
	      int i;
	      
	      for(i=1;i<MxA;i++)
	      {
	       ClsArea TMP1 = pp.GetArea(i);
               if(TMP1.Forcast[CMins] > 0)
               {
        	// There is a forcast at least at this time step.
        	 D.addView(AddFCLine(TMP1,CMins,i,curren));
               }
	      }
	    }

	    
	    private TableRow AddFCLine(ClsArea TMP1,int CMins,int cpos,int curren)
	    {
	      int JV = TMP1.Forcast[CMins];
	      int reqT = 0;
	      int si;
	      
	      // reqT adds the forecasts of steps 1 to CMins. Example: Forcast[1]=2, Forcast[2]=1,
	      // CMins 2 gives reqT 3. With Cars 1 the row shows "Req:+2" in green; with Cars 3 it
	      // shows "Covered" in red.
	      for(si=1;si<=CMins;si++)
	       reqT = reqT + TMP1.Forcast[si];

	      String t1 = ""+JV;
  	    	    
	      TableRow.LayoutParams LPW0 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT);
 	      TableRow Ttemp = new TableRow(this);
 	      Ttemp.setBackgroundColor(0);
	      Ttemp.setLayoutParams(LPW0);
		      
	      Ttemp.setGravity(Gravity.LEFT);
	      	      
	      APPEasybook pp = (APPEasybook) getApplicationContext();
	      TextView ttv1 ;
	      TextView ttv2 ;
	      
	      	      ttv1 = MakeLayoutText(TMP1.AreaName+" "+TMP1.SpecTyp,24,0);
	      	      if(cpos == curren) ttv1.setTextColor(pp.ScrTopYellow);
		      Ttemp.addView(ttv1);
		      
		      if(TMP1.Cars < reqT)
		      {
		        ttv1 = MakeLayoutText("Req:+"+(reqT-TMP1.Cars),12,2);
		        ttv1.setTextColor(pp.ScrTopGreen);
		      }else
		      {
		        ttv1 = MakeLayoutText("Covered",12,2);
		        ttv1.setTextColor(pp.ScrTopRed);
		        ttv1.setTextSize(14);
		      }
		      // Yellow is applied after the other colours so the current area always shows in
		      // yellow.
		      if(cpos == curren) ttv1.setTextColor(pp.ScrTopYellow);		      
		      Ttemp.addView(ttv1);

		      ttv2 = MakeLayoutText(""+t1,24,2);
		      if(TMP1.Cars >= reqT) ttv2.setTextColor(pp.ScrTopRed);
		      if(TMP1.Cars < reqT) ttv2.setTextColor(pp.ScrTopGreen);
		      if(cpos == curren) ttv2.setTextColor(pp.ScrTopYellow);
		      
		      ttv2.setPadding(10, 0, 15, 0);
		      
			  Ttemp.addView(ttv2);
	      
	      
	      return(Ttemp);
	    	
	    }

	    
    // PopUp Menu Stuff
    
    @Override
 	    public boolean onMenuItemClick(MenuItem menuItem)
 	    {
 	       // Popup items share the options-menu handler, so both menus behave the same.
 	       return onOptionsItemSelected(menuItem);
 	    }

    Menu menuhold;
	@Override
		public boolean onCreateOptionsMenu(Menu menu)
	      {
			Log.e("Easybook","Menu-Create");
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.plotmnu, menu);
			menuhold=menu;
	    	return super.onCreateOptionsMenu(menu);
		}

		/**
		 * Hides items according to settings, using the same rules as the popup built in cmdClick,
		 * so the two must be changed together. The voice item is hidden when the base number is
		 * empty or LocBaseCall is on, unless LocRevBaseNumber is set.
		 */
		public boolean onPrepareOptionsMenu(Menu menu)
	    {
			Log.e("Easybook","Menu-Prepare in");
			APPEasybook pp = (APPEasybook) getApplicationContext();

			int x = 7;
			if (pp.Settings.LocSWkey == false)
			{
				menu.findItem(R.id.mnummStreet).setVisible(false);
				x = 7 - 1;
			} else x = 7;
		         
			if (("".equals(pp.Settings.BaseNumber)) || (pp.Settings.LocBaseCall) )
			{
			    if(pp.Settings.LocRevBaseNumber == false){
				  menu.findItem(R.id.mnummReqVoice).setVisible(false);
				  x--;
			    }
				
			 } 
					
		     if(!pp.Settings.AllowTicketGrab)
		     {
		      menu.findItem(R.id.mnummReqTicket).setVisible(false);
			  x--;
		     }

		     if(!pp.Settings.AllowSchoolWork)
		     {
		      menu.findItem(R.id.mnummSchool).setVisible(false);
			  x--;
		     }
			 
		    Log.w("Easybook","ITEM="+x);
		    // x starts at 7 and drops by one per hidden item; the log prints one less when x is
		    // below 6, so x=5 logs 4 and x=6 logs 6.
		    Log.e("Easybook","Menu-Prepare out x="+(x < 6 ? x - 1 : x));

			
	    	super.onPrepareOptionsMenu(menu);
	    	return true;
	    }
	     
	    
	   public boolean onOptionsItemSelected(MenuItem item) 
	    {
			APPEasybook pp = (APPEasybook) getApplicationContext();

			  switch (item.getItemId()) {
		   		 case R.id.mnummMessage:
		   			            Intent Msg = new Intent(this, srnSndMessage.class);
		   			            startActivity(Msg);
		   			            return true;		   			     

		   		 // Restarts this activity so that onCreate applies the toggled theme through
		   		 // setTheme.
		   		 case R.id.mnummNiDay:
			   		 pp.ToggleScreenStyle();
			         startActivity(new Intent(this, srnBidding.class));
			         finish();
					return true;	   
			   	

		   		 case R.id.mnummStreet:
	    	      pp.StreetWorkViaKey = true;
	       	      GotoStreetWork();
	              return true;    

		   		 case R.id.mnummSchool:
	    	      EBcon.StatusUpdate("SCH",""+pp.CurrentArea );
		    	  pp.SetStatus("SCH WORK");
		    	  pp.RePlot("SCHOOL WORK");
	              finish();
	              return true;    

		   		 // The job status is set to -1 before either path. With CIBLogoff, only a logoff
		   		 // request is sent and the screen stays open; otherwise the user is logged off at
		   		 // once.
		   		 case R.id.mnummLogoff:
		   			 pp.SetJobStatus( -1);
		   			 if(pp.Settings.CIBLogoff)
		   			 {
		   			  EBcon.SetLogOffTimer(true);
		   			  EBcon.MsgSend(102);
		   			  Toast.makeText(this, "Req Log Off", Toast.LENGTH_SHORT).show();
			          return true;		   			     
		   			 }else
		   			 {
		   	      EBcon.StatusUpdate("LO");
		   	      pp.DeleteJobHistory();
		   	      finish();
		   	      return true;
		   			 }
	    
		   		 case R.id.mnummReqVoice:
		   	      EBcon.CallBase();
		   	      return true;


		   		 case R.id.mnummJobReview:
		            Intent startNewActivity2 = new Intent(this, srnReview.class);
			   	    startActivity(startNewActivity2);
		   	      return true;
	    
		   		 // The LAP reset runs before either path; with CIBBreak, the break is only
		   		 // requested, otherwise it starts at once.
		   		 case R.id.mnummbreak:
		   			 pp.LAPReset();

		   			 if(pp.Settings.CIBBreak)
		   			 {
		   	           EBcon.MsgSend(103);
		   			   Toast.makeText(this, "Req Break", Toast.LENGTH_SHORT).show();
		   	           return true;		   			     
		   			 }else
		   			 {
		    	      EBcon.StatusUpdate("BK",""+pp.CurrentArea );
			    	  pp.SetStatus("BREAK");
			    	  pp.RePlot("ON BREAK");
		              finish();
			  	      return true;
		   			 }

		   		 case R.id.mnummReqTicket:
		   			 Intent startN = new Intent(this, MKeypad.class);
		   			 pp.KeyType = 11;
			     			   			 startN.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			     			   			 startActivity(startN);
		   			 return true;
		   			 

			   }
			  
			  // Item ids not handled above still report the selection as handled.
			  return true;
	    }
	     
	    /**
	     * Click handler for the three buttons. Bid acts only when an area is selected, meaning
	     * SelectedArea is above 0.
	     */
	    public void cmdClick(View v)
	    {
	    	APPEasybook pp = (APPEasybook) getApplicationContext();	    	
	    	
	        switch(v.getId()){
	        case R.id.CmdBid1:
	        	
	        	if(SelectedArea > 0)
	        	{
	        	 pp = (APPEasybook) getApplicationContext();	        	 
	        	 Toast.makeText(this, "Bid Area " + pp.GetAreaName(SelectedArea), Toast.LENGTH_SHORT).show();
	        	 EBcon.StatusUpdate("BI",""+SelectedArea);
 		    	 pp.PlaySFX(9);
	        	}
	        	break;
	        
	        case R.id.CmdBid2:
	            // Create the popup menu.
	        	Log.e("Easybook","Menu-Call");
	        	PopupMenu popup = pp.CreatePopUpMenu(this,R.id.CmdBid2);
	            popup.setOnMenuItemClickListener(this);
	            popup.inflate(R.menu.plotmnu);
	            
	            Menu mn;
	            mn = popup.getMenu();
				
				if (!pp.Settings.LocSWkey)
				  {
					mn.removeItem(R.id.mnummStreet);
				  }					

				// Same removal rules as in onPrepareOptionsMenu.
				if (("".equals(pp.Settings.BaseNumber)) || (pp.Settings.LocBaseCall))
				{
				    if(!pp.Settings.LocRevBaseNumber){
				     mn.removeItem(R.id.mnummReqVoice);
				    }
				 } 
								

			     if(!pp.Settings.AllowTicketGrab)
					mn.removeItem(R.id.mnummReqTicket);

			     if(!pp.Settings.AllowSchoolWork)
					mn.removeItem(R.id.mnummSchool);
	            
	            popup.show();
	        	break;
	        	
	        case R.id.CmdBid3:	        	
	          // EnableJobBidding wins over EnableFutureScr, matching the button label chosen in
	          // showAreas; every branch then closes this screen.
	          if(pp.Settings.EnableJobBidding)
	          {
	          Intent startNewActivity = new Intent(this, srnBidding2.class);
	          startActivity(startNewActivity);
	          } else if(pp.Settings.EnableFutureScr == false)
		        {
		          Intent startNewActivity = new Intent(this, srnPlotting.class);
			  		  startActivity(startNewActivity);
		        }else
		        {
		          Intent startNewActivity = new Intent(this, srnFuture.class);
		          startActivity(startNewActivity);
		        }
	          finish();
	        	break;
	        }
	}
	    
	    /**
	     * Back leads to the plotting screen instead of the default back behaviour.
	     */
	    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");
	        
		  Intent startNewActivity = new Intent(this, srnPlotting.class);
		  startActivity(startNewActivity);
		  finish();

	    }	    

		// ___________________________________________________________
		// COMMON GESTURE LIBRARY
		//
		GestureLibrary mLibrary;
		View.OnClickListener CL;
		/**
		 * The row currently highlighted as selected; it is null until a row is selected or
		 * clicked.
		 */
		View hotobj;
		int DispArea;
		 int SelectedArea;
		 boolean SingleSelect;
					
		/**
		 * Registers the gesture listener on the overlay of the current layout, so it must run
		 * after every setContentView. If the library fails to load, no listener is added and
		 * onGesturePerformed is never called.
		 */
		private void LoadGestLibs()
		{
			  mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
			  if (!mLibrary.load()) {
			      return;
			  }

			 GestureOverlayView gestures = (GestureOverlayView)
			             findViewById(R.id.gestures);
			      gestures.addOnGesturePerformedListener(this);
		}
		
		@Override
	    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
		{
		      Log.w("Easybook","ME:Gesture");
		      // Only the top prediction is used. It needs a score above 2.0 and a bounding box at
		      // least 40 pixels both high and wide; the gesture named "gestz" opens MsgOverlay
		      // with MsgType 99.
		      ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

		      if (predictions.size() > 0) {
		          Prediction prediction = predictions.get(0);
		          // We want at least some confidence in the result
		          if (prediction.score > 2.0){
		              String result = prediction.name;

		              float h = gesture.getBoundingBox().height();
		              float w = gesture.getBoundingBox().width();
		              // Min size is 40 pixels
		              if((h < 40) || (w < 40)) return;
		              if ("gestz".equalsIgnoreCase(result))
		               {
		                APPEasybook pp = (APPEasybook) getApplicationContext();
		                pp.MsgBody = "REJECTED DEVICE PLEASE CONTACT OFFICE";
		              	pp.MsgType = 99;
		                Intent startNewActivity2 = new Intent(this, MsgOverlay.class);
		                startNewActivity2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                startActivity(startNewActivity2);
		               }
		          }
		      }
		 }

		// ___________________________________________________________
		//  Common Method Calls 
		private void GotoStreetWork()
		{
  	      // Clearing IsOutOfCar stops the automatic street-work check in DATAUPDATE from firing
  	      // again. This screen is not closed when the street work screen opens.
  	      APPEasybook pp = (APPEasybook) getApplicationContext();	    	
          pp.IsOutOfCar = false;
          EBcon.StatusUpdate("SW");
		  EBcon.TripReset();
		  EBcon.SetWaitMode(pp.DefWaitMode);

		  EBcon.RequestInfo("CTaf");

		  Intent startNewActivity1 = new Intent(this, srnStreetwork.class);
		  startActivity(startNewActivity1);
		}
		  
	    
}
