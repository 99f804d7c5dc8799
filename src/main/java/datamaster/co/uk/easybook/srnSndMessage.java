/*
 * Lists predefined messages as tappable table rows and sends the chosen one as a status update.
 * showMessages builds one row per message from GDat.GetMessage, tagging each with its index; the
 * shared click listener CL moves the highlight and records the selected row in hotobj, which
 * DoSelect reads to build the "Msg" status code. Back and the cancel button close the page without
 * sending. A gesture overlay, loaded from a raw gesture library, opens a MsgOverlay notice when a
 * confident, large enough "gestz" gesture is drawn.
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
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

 //  *******************************************************************************
 //  **  srnSndMessage
 //  **
 //  **   - Send Predefined Messages...
 //  **   - Can be cancellled IF appropriate
 //  ******************************************************************************

public class srnSndMessage extends Activity implements OnGesturePerformedListener{

	
	/**
	 * One listener shared by every row; it is created in onCreate before showMessages, since rows
	 * attach it as they are built.
	 */
	OnClickListener CL;
	/**
	 * Currently selected row; null until a row is tapped, unless row 1 is built, which preselects
	 * it.
	 */
	View hotobj;	
	GestureLibrary mLibrary;	

	/**
	 * Never assigned in this class, so it keeps its default false and back always cancels.
	 */
	private boolean NoCancel;
	
	
	private ClsEasybookInf EBcon = new ClsEasybookInf();	
	
	// ==============================================================================	
	   private BroadcastReceiver mGenReceiver = new BroadcastReceiver() {
	         @Override
	         public void onReceive(Context context, Intent intent) {
	        	 String action = intent.getAction();

	            if(action.equals("DATAUPDATE"))	
	            {
	            	Log.i("Easybook","ME:Getpacket plot");
	            }
	         }
		};
	// ==============================================================================	


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		APPEasybook GDat = (APPEasybook) getApplicationContext();	
		setTheme(GDat.ScrStyle);
		
		
		setContentView(R.layout.messages);
		
		EBcon.BindMe(this,mGenReceiver);
		
			
		      CL=new OnClickListener() 
		      {
	          public void onClick(View v) {

	        	APPEasybook GDat = (APPEasybook) getApplicationContext();	
					
				// Highlights the tapped row and clears the previous one; the try covers the first
				// tap, when hotobj can still be null.
				v.setBackgroundColor(GDat.ScrHLSelect);
			    try {		
			    	hotobj.setBackgroundColor(0x00000000);
				} catch (Exception e) {
				}
				hotobj=v;
			}
		      };


		   
		showMessages(GDat);
	    LoadGestLibs();	
	}
	

	 @Override
   protected void onDestroy() {
	
		 EBcon.UnBindMe();
		 
	     super.onDestroy();
	 }
	
	
	private void showMessages(APPEasybook GDat)
    {
        LayoutParams lpview;
	   	 TextView tv;
	   	 TableRow tr;
	   	 TableLayout tl;
	  	 
	    
	   	 tl = (TableLayout)findViewById(R.id.tabAreas);
	   	 int row;
	   	 String str;

	   	 
	   	 // Rows start at message 1, or at 2 when EnabledCustomerRCall or NoPNumReq is true or
	   	 // JBStatus is 0; e.g. From=2 with MaxMessage=6 gives rows 2 to 5 and no preselected row.
	   	 int From=1;
	   	 if (GDat.Settings.EnabledCustomerRCall==true)	From=2;
	   	 if (GDat.Settings.NoPNumReq==true)	From=2;

	   	 if(GDat.JBStatus==0) From=2;
	   	 
	   	 lpview= new LayoutParams(	   LayoutParams.FILL_PARENT);
	   	 lpview.weight=0.6f;
	   	 // The upper bound is exclusive, so message number MaxMessage itself is never listed.
	   	 for (row=From;row<GDat.MaxMessage;row++ )
	   	 {
	   		tr=new TableRow(this);
	   		tr.setLayoutParams(lpview);
	   		tr.setGravity(Gravity.LEFT);
	  		// The tag holds the message index that DoSelect turns into the status code.
	  		tr.setTag(row);
		    tr.setClickable(true);
		    tr.setOnClickListener(CL);

		    if(row==1)
	   		{
	   			tr.setBackgroundColor(GDat.ScrHLSelect);
	   			hotobj= tr;
	   		}
	   		
	   		 str =GDat.GetMessage(row);
	   		
	            tv= new TextView(this);
	            tv.setLayoutParams(lpview);
	            tv.setTextSize(27);
	            tv.setBackgroundColor(0x00000000);
	            
	            tv.setText(str);
			    tr.addView(tv);
	        
			    tl.addView(tr);			    

	   	 }
    }	

	 public void cmdClick(View source) 
	  {
			int tg = source.getId();

			switch(tg)
			{
				case R.id.CmdCanMsg1:

					DoSelect();
					
				break;
				case R.id.CmdCanMsg2:

					DoCancel();
					
				break;
			}
	  }

	 private void DoCancel()
	 {
			finish();
		 
	 }
	
	 private void DoSelect()
	 {
		 try {
			 // The status code is the row index plus 2, e.g. row 3 sends "Msg5"; with no selected
			 // row hotobj is null, the exception is caught and the page stays open without
			 // sending.
			 int no = Integer.parseInt(hotobj.getTag()+"")+2;

			 EBcon.StatusUpdate("Msg"+no);
			 Toast.makeText(this, "Sending Message", Toast.LENGTH_SHORT).show();

			 finish();
		} catch (Exception e) {
		}
		 
	 }
	 
	 @Override
		public void onBackPressed()
		{
		  Log.d("CDA", "onBackPressed Called");
		  // super.onBackPressed is not called, so back closes the page only through DoCancel.
		  if (NoCancel==false)
		  {
			  DoCancel();
		  }
		  
		} 	

		
	 // ==================================================================================

			private void LoadGestLibs()
			{
		        mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		        // If the library fails to load, the listener is never attached, so
		        // onGesturePerformed cannot run against an unloaded library.
		        if (!mLibrary.load()) {
		            return;
		        }
		    
				GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
				gestures.addOnGesturePerformedListener(this);			
			}
			
			  @Override
			  public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) 
			  {
		        ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

		        // We want at least one prediction
		        if (predictions.size() > 0) 
		        {
		            Prediction prediction = predictions.get(0);
		            // We want at least some confidence in the result
		            if (prediction.score > 2.5) 
		            {
		            	String action=prediction.name;

	            		// Strokes whose bounding box is under 60 in height or in width are
	            		// ignored, e.g. a 100 by 40 stroke returns here.
	            		if (gesture.getBoundingBox().height()<60) return;
	            		if (gesture.getBoundingBox().width()<60) return;

		               if("gestz".equalsIgnoreCase(action))
		            	{
		            		APPEasybook GDat = (APPEasybook) getApplicationContext();	

		            		// The message text and type 99 are left on the application object
		            		// before MsgOverlay is started in a new task.
		            		GDat.MsgBody = "REJECTED DEVICE PLEASE CONTACT OFFICE";
		            		GDat.MsgType = 99;

		            		Intent i = new Intent(this,MsgOverlay.class);
		            		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			startActivity(i);		        			
		        		
		            	}
		            	
		            }
		        }
		      }	
	
	
	
}
