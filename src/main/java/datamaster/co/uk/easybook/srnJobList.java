/*
 * Shows the job history as a list of tappable panels inside the tabAreas table. Each resume resets
 * the layout, hooks up the gesture overlay again and runs ShowAll. ShowAll takes the history text
 * from the application object and cuts it into jobs at character 4 with GetNextJob. It then reads
 * each job's fields in a fixed order with GetJobFrag and hands them to ShowJob, which builds one
 * panel per job; five fixed entries follow the parsed ones. GetNextJob and GetJobFrag share the
 * jhist and tmpjob fields as moving cursors, so a job must be cut before its fields are read;
 * tapping a panel highlights it, and a large recognised "gestz" gesture opens a message overlay.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class srnJobList extends Activity  implements OnGesturePerformedListener
{
	/**
	 * One listener shared by every job panel; it is set in onCreate, before the first onResume
	 * builds any panel.
	 */
	View.OnClickListener CL;	
	/**
	 * Text of the job being split; each GetJobFrag call removes one field from its front.
	 */
	private String tmpjob;
	/**
	 * History text not yet cut into jobs; each GetNextJob call removes one job and its separator
	 * from its front.
	 */
	private String jhist;
	GestureLibrary mLibrary;	

    private ClsEasybookInf EBcon = new ClsEasybookInf();
    
    
    /**
     * Handed to EBcon.BindMe in onCreate; a DATAUPDATE action is matched but changes nothing on
     * screen.
     */
    private BroadcastReceiver mGenReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
           if(intent.getAction().equals("DATAUPDATE"))
           {
           }
        }
    };
    
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The title must be removed before setContentView adds content, because Android rejects
		// window features requested afterwards.
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		
		APPEasybook appg = (APPEasybook) getApplicationContext();
    	// Applied before setContentView so the inflated views take the style chosen on the
    	// application object.
    	setTheme(appg.ScrStyle);
		setContentView(R.layout.jobreview); //create layout	
	
	    LoadGestLibs();
	    EBcon.BindMe(this, mGenReceiver);
	    
		CL = new View.OnClickListener() 
		{
			// Captured once when the listener is built; the highlight colour is read from it at
			// each click.
			APPEasybook appg = (APPEasybook) getApplicationContext();
			
			public void onClick(View v) 
			{
				// Reset all rows to not be selected...
				// Clear any selected to defaults
				TableLayout mylayout = (TableLayout) findViewById(R.id.tabAreas); 
				// Each panel ShowJob adds is a LinearLayout child of the table, so this clears the
				// highlight from every panel before the tapped one is marked.
				for (int count=0;count<mylayout.getChildCount();count++)
				{
					View checka=mylayout.getChildAt(count);
					if (checka instanceof LinearLayout)
						((LinearLayout) checka).setBackgroundColor(Color.TRANSPARENT);
				}

				// v is the tapped panel, and its tag holds the job reference set in ShowJob.
				v.setBackgroundColor(appg.ScrHLSelect);
				Log.e("EASYBOOK", "*****TAG ****** "+v.getTag());
			}
		};


	}
	
	@Override
    protected void onDestroy()
    {
        // Undoes the BindMe from onCreate before the activity goes.
        EBcon.UnBindMe();
        super.onDestroy();
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Setting the layout again throws away the rows from the last resume, so the jobs are not
		// listed twice. Its gesture overlay is new too and needs the listener again.
		setContentView(R.layout.jobreview); //create layout		
		LoadGestLibs();
		ShowAll();
	}
	
	
	
	
	private void ShowAll()
	{
		APPEasybook appg = (APPEasybook) getApplicationContext();

		Log.e("EASYBOOK","SH:getfile");

		// jhist is consumed as jobs are cut off, so each ShowAll starts again from the full
		// history returned here.
		jhist=appg.GetJobHistory();
		
		Log.e("EASYBOOK","SH:GotF "+jhist.length());
		
		// Loops while a job separator remains, so any text after the last separator is left
		// unshown.
		while (jhist.contains(""+((char)4)))
		{
			Log.e("EASYBOOK","SH:Get");
			GetNextJob(); //call to shift job string
			// Fields come in this order: status, date and time, pickup text, pickup area number,
			// destination text, destination area number, account flag, name, type and reference. A
			// number field that is missing or not numeric reads as 0 through VAL.
			int staty=VAL(GetJobFrag()); 
			String dtx=GetJobFrag();
			String begin=GetJobFrag();
			int begloc=VAL(GetJobFrag());
			String endin=GetJobFrag();
			int endloc=VAL(GetJobFrag());
			
			String AccFrag=GetJobFrag();
						
			Log.e("EASYBOOK","SH:Frag *OK*"+AccFrag);
			boolean isAccount;
			// Only the exact text "Ac" marks an account job. That job's pickup line is drawn in
			// green.
			if (AccFrag.contentEquals("Ac"))
				isAccount=true;
			else 
				isAccount=false;
			
			String name=GetJobFrag();
			String dec=GetJobFrag();
			
			String jref=GetJobFrag();
			
			// The reference is trimmed, so a reference of only spaces becomes empty and ShowJob
			// omits its Job Ref line.
			ShowJob(dtx,begin+", "+appg.GetArea(begloc).AreaName,endin+" "+appg.GetArea(endloc).AreaName,isAccount,name,dec,staty,jref.trim());
		}

	Log.e("EASYBOOK","SH:done");
		
		// These five fixed entries are appended after the parsed jobs on every call. The fourth
		// has status 8, which matches no case in ShowJob, so its status text stays empty.
		ShowJob("12/12/2012 14:39","52 victoria road west, "+appg.GetArea(1).AreaName,appg.GetArea(4).AreaName,false,"Sid","",4,"1234");
		ShowJob("12/12/2012 14:39","55 victoria road west, "+appg.GetArea(1).AreaName,appg.GetArea(4).AreaName,false,"Bob","",1,"1236");
		ShowJob("12/12/2012 15:39","57 victoria road west, "+appg.GetArea(1).AreaName,appg.GetArea(4).AreaName,true, "Mary","Seven",4,"1237");
		ShowJob("12/12/2012 16:39","58 victoria road west, "+appg.GetArea(3).AreaName,appg.GetArea(4).AreaName,false,"",  "",   8,"1238");
		ShowJob("12/12/2012 17:59","59 victoria road west, "+appg.GetArea(7).AreaName,appg.GetArea(4).AreaName,false,"Fred","Estate",3,"1239");		
	
	}


	/**
	 * Parses a whole decimal number. Empty, null, non-numeric or out-of-int-range text gives 0
	 * instead of an exception.
	 */
	private int VAL(String inp)
	{
		try
		{
			return Integer.parseInt(inp);
		}
		catch (Exception localException1)
		{
		}
		return 0;
	}
	

	private String GetJobFrag()
	{
		try
		{
			// Each field ends with the character with code 2. Example: "4", code 2, "Sid", code 2
			// returns "4" and leaves "Sid" and its separator. With no separator, x is -1 and
			// substring throws, so tmpjob stays unchanged, "" is returned, and every later field
			// of that job is "" too.
			int x=tmpjob.indexOf(2);
			String gp=tmpjob.substring(0,x);		
			tmpjob = tmpjob.substring(x+1);	
			Log.i("Easybook", "Got="+gp);
			return gp;
		}
		catch(Exception e)
		{
			Log.w("Easybook", "ME:JFrag "+e.getMessage());
		}
		return "";

	}
	
	private void GetNextJob()
	{
		try
		{
		// Jobs in the history are separated by the character with code 4. The cut stops one
		// character short of the separator, so the last character of each job is dropped along
		// with it. An empty job, a separator at the start, gives an empty cut.
		int x=jhist.indexOf(4);
		Log.i("Easybook", "Get Job");
		tmpjob=jhist.substring(0,Math.max(0,x-1));
		Log.i("Easybook", "Yet Job");
		// x+1 also drops the separator itself, so jhist then starts at the next job.
		jhist = jhist.substring(x+1);	
		Log.i("Easybook", "Got Job");
		}
		catch(Exception e)
		{
			// Emptying the current job on failure makes all of its fields read as empty.
			tmpjob="";
			Log.w("Easybook", "ME:Nxjob "+e.getMessage());
		}
	}

	
	private void ShowJob(String Ts,String From,String To,boolean isAccount,String pUsername,String pDec,int pStaty,String pRef)
	{

		// Setup the main area GUI objects
		TableLayout mylayout = (TableLayout) findViewById(R.id.tabAreas);
		TableRow.LayoutParams mylp;
		TableRow.LayoutParams vlp;
		LinearLayout.LayoutParams llp;
		
		mylp= new TableRow.LayoutParams(LayoutParams.FILL_PARENT);
		mylp.weight=1;
		mylp.setMargins(0, 0, 0, 0);
		
		vlp= new TableRow.LayoutParams(LayoutParams.FILL_PARENT);
		vlp.weight=1;
		vlp.setMargins(0, 0, 0, 0);
		
		// Only the panel's own params have side margins, giving each panel a 5 pixel inset from
		// the table edges.
		llp= new TableRow.LayoutParams(LayoutParams.FILL_PARENT);
		llp.weight=1;
		llp.setMargins(5, 0,5, 0);

		LinearLayout Gpanel= new LinearLayout(this);
		Gpanel.setOrientation(LinearLayout.VERTICAL);
		Gpanel.setOnClickListener(CL);
		// The panel and each of its rows carry the job reference as their tag.
		Gpanel.setTag(pRef);
		Gpanel.setLayoutParams(llp);
		Gpanel.setGravity(Gravity.LEFT);
		
		
		// A blank reference omits the Job Ref line.
		if (!pRef.contentEquals(""))
		{
			TableRow vtr1= new TableRow(this);
			vtr1.setTag(pRef);
			vtr1.setLayoutParams(mylp);
			vtr1.setGravity(Gravity.LEFT);
			TextView vtv3= new TextView(this);
			vtv3.setLayoutParams(mylp);

			vtv3.setTextSize(16);
			vtv3.setText("Job Ref:"+pRef.trim());
			vtv3.setBackgroundColor(0xFF000080);
			vtr1.addView(vtv3);
			Gpanel.addView(vtr1);
		}
		

		
		
		// The prefix is added only to a non-empty type, so the next check still skips the row when
		// no type was given.
		if (!pDec.contentEquals(""))
			pDec="Type : "+pDec;
		
		if (!pDec.contentEquals(""))
		{
			TableRow vtr1= new TableRow(this);
			vtr1.setLayoutParams(mylp);
			vtr1.setGravity(Gravity.LEFT);
			vtr1.setTag(pRef);
			TextView vtv3= new TextView(this);
			vtv3.setLayoutParams(mylp);				
			vtv3.setBackgroundColor(Color.TRANSPARENT);
			vtv3.setTextSize(20);
			vtv3.setText(pDec.trim());
			vtr1.addView(vtv3);
			Gpanel.addView(vtr1);
		}
		
		TableRow vtr= new TableRow(this);
		vtr.setLayoutParams(mylp);
		vtr.setGravity(Gravity.LEFT);
		vtr.setPadding(0, 0, 0, 0);
		vtr.setTag(pRef);
		TextView vtv= new TextView(this);
		vtv.setLayoutParams(mylp);
		vtv.setBackgroundColor(Color.TRANSPARENT);
		vtv.setPadding(0, 0, 0, 0);
		if (isAccount)
			vtv.setTextColor(0xFF00FF00);
		vtv.setTextSize(20);
		vtv.setText(From);
		vtr.addView(vtv);
		Gpanel.addView(vtr);

		
		TableRow vtr2= new TableRow(this);
		vtr2.setLayoutParams(mylp);
		vtr2.setGravity(Gravity.LEFT);
		vtr2.setPadding(0, 0, 0, 0);
		
		vtr2.setTag(pRef);
		TextView vtv2= new TextView(this);
		vtv2.setLayoutParams(mylp);
		vtv2.setPadding(0, 0, 0, 0);
		vtv2.setBackgroundColor(Color.TRANSPARENT);
		vtv2.setTextColor(0xFFa0a0a0);
		vtv2.setTextSize(18);
		vtv2.setText("To:"+To);
		vtr2.addView(vtv2);
		Gpanel.addView(vtr2);
		
		
		TableRow vtr3= new TableRow(this);
		vtr3.setLayoutParams(mylp);
		vtr3.setGravity(Gravity.LEFT);
		vtr3.setTag(pRef);
		TextView vtv3= new TextView(this);
		vtv3.setLayoutParams(mylp);				
		vtv3.setBackgroundColor(Color.TRANSPARENT);
		vtv3.setPadding(0, 0, 0, 0);
		vtv3.setTextColor(0xFFa0a0a0);
		vtv3.setTextSize(18);
		vtv3.setText(Ts);
		// This second call replaces the zero padding above, leaving a 20 pixel gap under the last
		// row of each panel.
		vtv3.setPadding(0, 0, 0, 20);
		vtr3.addView(vtv3);

	
		//TextView used to display the job state
		TextView tvStatus = new TextView(this);  
		tvStatus.setLayoutParams(vlp);
		tvStatus.setTextSize(18);
		tvStatus.setBackgroundColor(Color.TRANSPARENT);		
		// Codes 0 to 6 each set a label and colour. Any other code leaves the status text empty.
		switch(pStaty)
		{
		case 0:
			tvStatus.setTextColor(0xFFafaf00);tvStatus.setText("?UNKNOWN?");break;
		case 1:
			tvStatus.setTextColor(0xFF00af00);tvStatus.setText("COMPLETE");break;
		case 2:
			tvStatus.setTextColor(0xFFaf0000);tvStatus.setText("CANCELLED");break;
		case 3:
			tvStatus.setTextColor(0xFFaf0000);tvStatus.setText("NO PICKUP");break;
		case 4:
			tvStatus.setTextColor(0xFFafaf00);tvStatus.setText("RETURNED");break;
		case 5:
			tvStatus.setTextColor(0xFFafaf00);tvStatus.setText("REJECTED");break;
		case 6:
			tvStatus.setTextColor(0xFFafaf00);tvStatus.setText("TIMED OUT");break;
		
		}
		
		vtr3.addView(tvStatus);
		Gpanel.addView(vtr3);
		
		mylayout.addView(Gpanel);	
	}

 
	
	/**
	 * Reads the private file JHist.his with one read into a 6000-byte buffer, so at most 6000
	 * bytes come back. Returns null when the file cannot be opened or read, and also for an empty
	 * file, where read gives -1 and the substring throws.
	 */
	public String LoadJobFile()
    {
		String str=null;
		byte[] buff=new byte[6000];

		FileInputStream mst=null;
		try 
        {
			mst = openFileInput("JHist.his");
			int nust;
			try 
			{ 
				nust = mst.read(buff);
				str=new String(buff).substring(0,nust);
			} 
			catch (Exception e) 
			{
				Log.w("Easybook", "SH:PacketLoad Read ERR "+e.getMessage());
			}
			try 
			{ 
				// Reached whether or not the read succeeded, so the stream is closed either way.
				mst.close();
			} 
			catch (IOException e) 
			{
				Log.w("Easybook", "SH:closed Read ERR "+e.getMessage());
			}
		} 
		catch (Exception e1) 
		{
			Log.w("Easybook", "SH:Load File ERR "+e1.getMessage());
		}
		return str;
	}
	
	

	 private void LoadGestLibs()
	 {
			mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
			// If the library fails to load, no listener is attached and gestures on this screen do
			// nothing.
			if(!mLibrary.load()) 
				return;
			
			GestureOverlayView gestures=(GestureOverlayView) findViewById(R.id.gestures);
    		gestures.addOnGesturePerformedListener(this);
	}
	 
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
	{
		// Predictions come back best first, so only the top one is checked against the score
		// threshold.
		ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

		// We want at least one prediction
		if (predictions.size() > 0)
		{
			Prediction prediction = predictions.get(0);
			// We want at least some confidence in the result
			if (prediction.score > 2.5)
			{
				String action = prediction.name;
				// Both sides must be at least 60 pixels, so a 40 by 200 stroke is ignored even
				// when it matches.
				float hi=gesture.getBoundingBox().height();
				float wi=gesture.getBoundingBox().width();
			
    			// Check for min size for swipe special actions - this will stop text change gesture triggering a swipe!
				if ((hi<60) || (wi<60))
				;
				else
					if ("gestz".equalsIgnoreCase(action))
    				{
    					// Gesture z - show the rejected device message
						APPEasybook appg = (APPEasybook) getApplicationContext();
    					// The message text and type are set on the application object before
    					// MsgOverlay is started.
    					appg.MsgBody="REJECTED DEVICE PLEASE CONTACT OFFICE";
    					appg.MsgType=99;
						Intent i = new Intent(this,MsgOverlay.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						startActivity(i);	
    				}
			}
		}	
	}
}
