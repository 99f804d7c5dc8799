/*
 * Full-screen activity that gathers card payment details or a customer Stripe token, then sends
 * them with the fare for processing. Tapping a field opens MKeypad with a mode in grp.KeyType.
 * Entered values come back as KEYPAD broadcasts to mGenReceiver, which stores them, may open the
 * next keypad and refreshes the display. DoSelect validates the data and sends a CCProc packet
 * through EBcon, and DMCOMD broadcasts with task CCP1 report the result and move CurPState.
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
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class scnCreditCard extends Activity implements GestureOverlayView.OnGesturePerformedListener {

	  private ClsEasybookInf EBcon = new ClsEasybookInf();
	  private String CardNo, ExpDate, CVVNo, IssueNo, Fare;
	  private float FareF,FareT;
	  /**
	   * Payment progress: 0 editing, 1 sent and awaiting reply, 2 cancel pressed while waiting, 5
	   * approved, -1 declined or failed. DoSelect sends only while it is 0 or -1.
	   */
	  private int CurPState;
	  /**
	   * Stores the fare text and derives FareT by adding the card rate percent. Example: fare "10"
	   * with DvrCardRate 5 gives 10 * 1.05 = 10.50. Empty text stores "0". On a parse failure both
	   * FareF and FareT are reset.
	   */
	  private void SetFare(String FareText)
	  {
		  Fare = FareText.trim();
		  if (Fare.contentEquals("")) { Fare = "0"; }
		  
		  try
		  {
			  APPEasybook grp = (APPEasybook)getApplicationContext();
			  FareF = Float.parseFloat(FareText.trim());
			  float CardRateFactor = (grp.DvrCardRate / 100F) + 1F;
			  FareT = FareF * CardRateFactor;
			 
		  } catch (Exception Ex) { FareF=0F ; FareT=0F ;} 
		  
	  }
	  
	  @Override 
	  public void onCreate(Bundle savedInstanceState) 
	  {
		 super.onCreate(savedInstanceState);
		 CardNo = "";
		 ExpDate = "";
		 CVVNo = "";
		 IssueNo= "";
		 Fare = "";
		 FareF = 0;
		 FareT =0;
		 CurPState = 0;
		 
		 APPEasybook grp = (APPEasybook)getApplicationContext();
		 try 
		 {
			 // If the job or its PricedAt is missing, the exception lands here and the fare falls
			 // back to zero.
			 SetFare(grp.GetJob().PricedAt);
		 } catch (Exception L) { SetFare("0"); }
		 
		 //Fullscreen, no title
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
              WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		        

		 
		 // Clears any previous card outcome before the new attempt.
		 grp.CCFail = false;
		 grp.CCStatus = "TAKING DETAILS";
		 setTheme (grp.ScrStyle);   
		 setContentView(R.layout.creditcard); 
		 
		 // mGenReceiver is handed to EBcon here and released through UnBindMe in onDestroy.
		 EBcon.BindMe(this, mGenReceiver);
		 LoadGestLibs();
		 UpdateValues();
		 SetText(R.id.textTotal, "Total (Inc Card Charge " + grp.DvrCardRate + "%)" );
	  }
	  
	  @Override
	  protected void onDestroy()
	  {
		  EBcon.UnBindMe();
		  super.onDestroy();
	  }
	  
	  
	  private void UpdateValues()
	  {
		  APPEasybook grp = (APPEasybook)getApplicationContext();
		  ClsJob JB = grp.GetJob();
		  // Card numbers of 14 or more characters are shown in groups of four, with the last group
		  // holding the rest: "1234567890123456" shows as "1234 5678 9012 3456".
		  if (CardNo.length() >=14) 
		  {
			  SetText(R.id.text2, CardNo.substring(0,4) + " " + 
				  	CardNo.substring(4,8) + " " +
				  	CardNo.substring(8,12) + " " +
				  	CardNo.substring(12));
		  } else { SetText(R.id.text2, CardNo); }
		  SetText(R.id.text4, ExpDate);
		  SetText(R.id.text6, CVVNo);
		  SetText(R.id.text8, IssueNo);
		  
		  // Pound-prefixed amounts with two decimals, e.g. FareF 10 gives "£10.00".
		  SetText(R.id.text10,  "\u00A3" + String.format("%1.2f", FareF));
		  SetText(R.id.text12,  "\u00A3" + String.format("%1.2f", FareT));
		  
		  // Runs last so the Stripe labels replace the card fields written above.
		  if (JB.StripeState > 0) { StripeValues(JB.StripeOK); }
		  
	  }
	  
	  /**
	   * Replaces the card entry rows with a Stripe status; Status is the job's StripeOK flag.
	   */
	  private void StripeValues(boolean Status)
	  {
		  SetText(R.id.text1, "");
		  SetText(R.id.text2, "Stripe Payment");
		  SetText(R.id.text3,  "");
		  if (Status ==true)
		  {
			  SetText(R.id.text4, "Card Details Received");
			  SetText(R.id.text5,  "");
		  } else {
			  SetText(R.id.text4, "Card Details Not Sent");
			  SetText(R.id.text5,  "Check Customer Has Submited");
		  }

		  SetText(R.id.text7, "");
		  SetText(R.id.text8,  "");
	  }
	  
	  
	  private void SetText(int id, String text)
	  {
		  TextView textTmp = (TextView)findViewById(id);
		  textTmp.setText(text);  
	  }
	  
	  private void SetColour(int colour)
	  { TextView textTmp2 = (TextView) findViewById(R.id.tvStatus);
		  textTmp2.setTextColor(colour); }
	  
	  /**
	   * Tapping a label or its value blanks the value to a placeholder and opens the keypad in the
	   * matching mode; the two select buttons route to DoSelect and DoCancel.
	   */
	  public void cmdClick(View view) {
	      
	        switch (view.getId()) {  
	        
	        //JUMP BUTTONS
	        case R.id.CmdSelDest1:
	        	DoSelect();
	        break;
	         
	        case R.id.CmdSelDest2:
	        	DoCancel();
	        break;
	        
	        //SHOW KEYPAD
	        case R.id.text1:
	        { ((TextView)findViewById(R.id.text2)).setText("....-....-....-....-....");
	        	  CallKeyPad(21); }
	        	  break;
	        case R.id.text2: 
	        { ((TextView)findViewById(R.id.text2)).setText("....-....-....-....-....");
	        	CallKeyPad(21); }
	        	break;
	        case R.id.text3:
	        case R.id.text4:  
	        { ((TextView) findViewById(R.id.text4)).setText("--/--");
	        	CallKeyPad(22);}
	        	break;
	        case R.id.text5:  
	        case R.id.text6: 
	        	{ ((TextView) findViewById(R.id.text6)).setText("---");
	        		CallKeyPad(23);}
	        	break;
	        case R.id.text7:  
	        case R.id.text8: 
	        	{ ((TextView) findViewById(R.id.text8)).setText("-");
	        		CallKeyPad(24);}
	        	break;
	        case R.id.text9:
	        case R.id.text10: ((TextView) findViewById(R.id.text10)).setText("\u00A3--.--");
	        	{ CallKeyPad(25); }
	        	break;
	        	
	        }
	  }
    
	  // KPType selects the keypad mode: 21 card no, 22 expiry, 23 CVV, 24 issue no, 25 fare
	  private void CallKeyPad(int KPType)
	  {
		  APPEasybook grp = (APPEasybook)getApplicationContext();
		  grp.KeyType = KPType;
		  startActivity(new Intent(this, MKeypad.class)); 
	  }
	  /**
	   * While a send is pending (state 1), the first cancel only marks state 2 and keeps the
	   * screen open for the reply; a further press, or any other state, closes the activity.
	   */
	  private void DoCancel()
	  {
		  if (CurPState == 1)
		  {
			  SetText(R.id.tvStatus, "Wait For Repesponce");
			  SetColour(Color.YELLOW);
			  CurPState = 2;
		  } else finish();
	  }
		  
	 
	  
	  /**
	   * Stripe jobs send the token once the customer has submitted. Otherwise the card number
	   * needs at least 12 characters, the CVV 3 and the expiry 4. A parsed expiry is stored as
	   * "mm/yy", so an empty or unparsed one fails the check.
	   */
	  private void DoSelect()
	  {
		  if (CurPState > 0) return;
		  APPEasybook grp = (APPEasybook)getApplicationContext();
		  ClsJob JB = grp.GetJob();
		  ClsPacket packet;
		  if (JB.StripeState > 0)
		  {
			  if (JB.StripeOK == false) 
			  {
				  Toast.makeText(this, "Please Wait For Customer", Toast.LENGTH_SHORT).show();
				  return;
			  }
			  packet = new ClsPacket();
			  packet.AddHeader("Stripe",JB.StripeToken);
		   } else {
		  //CHECK ITS DONE!
		  if (CardNo.length() <12) 
		  {
			  Toast.makeText(this, "Check Card Num", Toast.LENGTH_SHORT).show();
			  return;
		  }
		  
		  if (CVVNo.length() <3) 
		  {
			  Toast.makeText(this, "Check CCV", Toast.LENGTH_SHORT).show();
			  return;
		  }

		  if (ExpDate.length() <4) 
		  {
			  Toast.makeText(this, "Check Exp Date", Toast.LENGTH_SHORT).show();
			  return;
		  }
		  packet = new ClsPacket(); 
		  packet.AddHeader("CCN",CardNo);
		  packet.AddHeader("CED",ExpDate);
		  packet.AddHeader("CVV",CVVNo);
		  packet.AddHeader("CIN",IssueNo);
		  }
		  
		  // The job id is added only outside street work.
		  if (grp.StreetWork ==false) { packet.AddHeader("JID",JB.Jid); }

		  // Both the base fare and the card-charged total are sent, each with two decimals.
		  packet.AddHeader("Fare","" + String.format("%1.2f", FareF));
		  packet.AddHeader("CCPrice","" + String.format("%1.2f", FareT));
		  
		  EBcon.SendPacket("CCProc", packet);
		  
		  ((TextView) findViewById(R.id.tvStatus)).setText("SENDING DATA");
		  // Set after sending so repeated taps are ignored; the select button is also hidden, and
		  // any failure to find it is ignored.
		  CurPState = 1;
		  
		  try
		  {
			 ((Button) findViewById(R.id.CmdSelDest1)).setVisibility(View.GONE);
		  } catch (Exception e) {}
	  }
	  
	  
	@Override
	public void onBackPressed ()
	{  
		 Log.d("CDA", "onBackPressed Called");
		 DoCancel();
	} 
	
	
	   GestureLibrary mLibrary;
	   private void LoadGestLibs()
	   {
		   mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
	       if (!mLibrary.load()) {  return; }

	       GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
	       gestures.addOnGesturePerformedListener(this);

	   }
	
      /**
       * Only the top prediction counts, and only with a score above 2.5 and a bounding box at
       * least 60 in both height and width. A "gestz" match sets a message with type 99 and opens
       * MsgOverlay in a new task.
       */
      @Override
      public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
    	
          ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
          if (predictions.size() > 0) 
          { Prediction prediction = predictions.get(0);
            if (prediction.score > 2.5) 
            { String gestureName = prediction.name;
              if ((gesture.getBoundingBox().height() < 60) || (gesture.getBoundingBox().width() < 60)) { return; } //IGNORE SMALL GESTURES
              if ("gestz".equalsIgnoreCase(gestureName) ) { APPEasybook grp = (APPEasybook)getApplicationContext();
              	grp.MsgBody = "REJECTED DEVICE PLEASE CONTACT OFFICE"; grp.MsgType=99; 
              	Intent i = new Intent(this, MsgOverlay.class); i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); this.startActivity(i); return;  } 
            }
            
          } 
      }
    
	  
	  /**
	   * Handles three broadcast actions; DATAUPDATE is accepted but does nothing.
	   */
	  private BroadcastReceiver mGenReceiver =  new BroadcastReceiver() 
	  {  
	    @Override public void onReceive(Context context, Intent intent) 
	    {
	      String actionA = intent.getAction();
	      if (actionA.equals("DATAUPDATE")) {}
	      
	      if (actionA.equals("DMCOMD")) {
	      APPEasybook grp = (APPEasybook) getApplicationContext();
	      String Task = intent.getStringExtra("Datamaster.co.uk.Pack");
	      Log.i("Easybook", "ME:EVENT + " + Task); 
	      // Status text always comes from grp.CCStatus. Codes -2 and -1 turn it red and allow a
	      // resend, 3 and 5 turn it green and block further sends, and 2 shows yellow and keeps
	      // waiting. Other codes update only the text.
	      if (Task.contentEquals("CCP1"))
	      {
	    	  SetText(R.id.tvStatus, grp.CCStatus);
	    	  switch (grp.CCStatCode)
	    	  {
	    	  	case -2:
	    	  	case -1: grp.PlaySFX(7); SetColour(Color.RED); CurPState = -1; break ;
	    	  
	    	    case 3:
	    	  	case 5:
	    	  	grp.PlaySFX(11); SetColour(Color.GREEN); CurPState = 5; break ;
	    	  
	    	    case 2: SetColour(Color.YELLOW); CurPState = 1; break ;
	    	 
	    	  }
	      }
	   
	      // STOK refreshes the display, which switches to the Stripe rows once the job's
	      // StripeState is positive.
	      if (Task.contentEquals("STOK")){ grp.PlaySFX(11); UpdateValues(); }  
	      
	      }
	     
	      
	      	      if (actionA.equals("KEYPAD")) {
	      	        String KPA;
	      	        String KPB;
	      	        try 
	    			{
	      		  KPA = intent.getStringExtra("Datamaster.co.uk.Pack"); //KEY TYPE
	      		  KPB = intent.getStringExtra("Datamaster.co.uk.Pack2"); 
	      		  // A missing extra or an empty key type ends handling without refreshing the
	      		  // display.
	      		  if (KPA.contentEquals("")) { return; } //IGNORE EMPTY KEY TYPE
	    			} catch (Exception L) { return; }
	      		  
	      		  if (KPA.contentEquals("CCNum"))
	      		  { CardNo = KPB.trim();
	      		  	// A card number of 15 or more characters with no expiry yet opens the expiry
	      		  	// keypad straight away.
	      		  	if ((KPB.length() >= 15) && (ExpDate.contentEquals(""))) { CallKeyPad(22); } //IF OK AUTO JUMP
	      		  	
	      		  }
	      		  
	      		  if (KPA.contentEquals("CCExp"))
	      		  { ExpDate = "";
	      		  if (KPB.length() == 4) {  ExpDate = "0" + KPB.substring(1,2) + "/" + KPB.substring(2,4); 
	      		  									if (CVVNo.contentEquals("")) { CallKeyPad(23); } //IF OK AUTO JUMP
	      		  	}
	      		  if (KPB.length() == 5) { ExpDate = KPB.substring(1,3) + "/" + KPB.substring(3,5); 
	      		  									if (CVVNo.contentEquals("")) { CallKeyPad(23); } //IF OK AUTO JUMP
	      		  }
	      		  }
	      		  
	      		  if (KPA.contentEquals("CCCVV"))	{ CVVNo = KPB.trim(); 
	      		  	if (Fare.contentEquals("")) { CallKeyPad(25); } //IF OK AUTO JUMP
	      		  }
	      		  if (KPA.contentEquals("CCIssue"))	{ IssueNo = KPB.trim(); }
	      		  
	      		  // Setting the fare again re-derives FareT, so the total picks up the card rate.
	      		  if (KPA.contentEquals("CCFare")) 	{ SetFare(KPB);}
	      		  	      		  
	      		  // Every accepted keypad result refreshes all displayed values.
	      		  UpdateValues();
	      	      }
	    }
	  };

}
