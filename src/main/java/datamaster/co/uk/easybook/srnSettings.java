/*
 * Shows the main device settings page: a numeric brown-out field and check boxes tied to fields of
 * the application's Settings, plus buttons that change driver or car, reset files, test navigation
 * and request downloads. Values load from Settings in onCreate and are saved to the private
 * "EZBPrefs" preferences only when the back key is pressed. Driver and car changes go through a
 * keypad screen: ReqKeyPad stores a key type on the application object and opens MKeypad, and the
 * receiver bound through EBcon handles "KEYPAD" broadcasts by sending a lock request for the
 * entered number. The receiver stays bound until onDestroy calls UnBindMe.
 */
package datamaster.co.uk.easybook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class srnSettings  extends Activity{

	
	
	private ClsEasybookInf EBcon = new ClsEasybookInf();	
	/**
	 * Holds this activity as a Context so the broadcast receiver can show toasts; it is set first
	 * thing in onCreate.
	 */
	Context Mi;
	// ==============================================================================	
	   private BroadcastReceiver mGenReceiver = new BroadcastReceiver() {
	         @Override
	         public void onReceive(Context context, Intent intent) {
	        	 String action = intent.getAction();

	            // Only "KEYPAD" broadcasts are handled; the Pack extra says what was entered,
	            // "Dvr" or "Car", Pack2 carries the number, and any other Pack value is ignored.
	            if(action.equals("KEYPAD"))	
	            {
	            	String data = intent.getStringExtra("Datamaster.co.uk.Pack");

	            	Log.e("Easybook","ME:VALUE="+intent.getStringExtra("Datamaster.co.uk.Pack2"));

	            	
	            	if (data.contentEquals("Dvr"))
	            	{
	            		// The driver number goes to EBcon as a lock request and is echoed in a
	            		// short toast, e.g. Pack2 "12" shows "Requesting Driver 12".
	            		EBcon.LockRequestDvrNum(intent.getStringExtra("Datamaster.co.uk.Pack2"));
						Toast.makeText(Mi, "Requesting Driver "+ intent.getStringExtra("Datamaster.co.uk.Pack2"), Toast.LENGTH_SHORT).show();
	            	}
	            	if (data.contentEquals("Car"))
	            	{
	            		// The car number is sent as received; LockRequestCarNum adds "Car".
	            		EBcon.LockRequestCarNum(intent.getStringExtra("Datamaster.co.uk.Pack2"));
						Toast.makeText(Mi, "Requesting Car "+ intent.getStringExtra("Datamaster.co.uk.Pack2"), Toast.LENGTH_SHORT).show();
	            	}
	            }
	         }
		};
	// ==============================================================================	

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Mi=this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
		APPEasybook GDat = (APPEasybook) getApplicationContext();	
		setTheme(GDat.ScrStyle);
		
		setContentView(R.layout.settings);
		
		EBcon.BindMe(this,mGenReceiver);
		
		LoadSettings();
	
	}	

	
	 @Override
    protected void onDestroy() {
		 Log.i("Easybook","ME:**Destroy**");
		 EBcon.UnBindMe();
		 
	     super.onDestroy();
	 }

	 /**
	  * KeyType is set on the shared application object before the keypad activity starts; the
	  * driver button passes 3 and the car button 2, and the NEW_TASK flag starts the keypad in a
	  * new task.
	  */
	 private void ReqKeyPad(int KeyType)
	 {
			APPEasybook GDat = (APPEasybook) getApplicationContext();	

			GDat.KeyType=KeyType;
	   		Intent i = new Intent(this, MKeypad.class);			    	     
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);		        			
	 }
	 
	 private void LoadSettings()
	 {
		 APPEasybook GDat = (APPEasybook) getApplicationContext();	
		
		EditText edt;
		CheckBox chk;
	
		
		edt=(EditText) findViewById(R.id.edBrownout);
		// The numeric brown-out value is turned into text for the edit field.
		edt.setText(GDat.Settings.LocBrownOut+"");

		chk=(CheckBox) findViewById(R.id.chkShowMiles);
		chk.setChecked(GDat.Settings.LocShowMiles);
		
		chk=(CheckBox) findViewById(R.id.chkMeter);
		chk.setChecked(GDat.Settings.LocMeterLine);

		chk=(CheckBox) findViewById(R.id.chkAstreet);
		chk.setChecked(GDat.Settings.LocAutoStreet);
		
		chk=(CheckBox) findViewById(R.id.chkDisWaiting);
		chk.setChecked(GDat.Settings.LocMeterDisableWaiting);
		
		chk=(CheckBox) findViewById(R.id.chkStkey);
		chk.setChecked(GDat.Settings.LocSWkey);
		
		chk=(CheckBox) findViewById(R.id.chkPricesw);
		chk.setChecked(GDat.Settings.LocPriceSW);
		
		chk=(CheckBox) findViewById(R.id.chksyncRevBasecall);
		chk.setChecked(GDat.Settings.LocRevBaseNumber);
		
		chk=(CheckBox) findViewById(R.id.chksyncBasecall);
		chk.setChecked(GDat.Settings.LocBaseCall);
		
		chk=(CheckBox) findViewById(R.id.chkCustcall);
		chk.setChecked(GDat.Settings.EnabledCustomerCall);

		Log.e("Easybook","CCALL Glob="+GDat.Settings.EnabledCustomerCall);
		
		chk=(CheckBox) findViewById(R.id.chkGeoNav);
		chk.setChecked(GDat.Settings.LocNavGeo);

		chk=(CheckBox) findViewById(R.id.chkManualPlot);
		chk.setChecked(GDat.Settings.ManualPlotting);

		chk=(CheckBox) findViewById(R.id.chkLDriver);
		chk.setChecked(GDat.Settings.LockedDriverMode);
	 }

	 private void SaveSetting()
	 {
		
		 
		 
		 Log.e("Easybook","Saving");
		 APPEasybook GDat = (APPEasybook) getApplicationContext();	
		 Log.e("Easybook","Savingset");
		 
		EditText edt;
		CheckBox chk;
		
		edt=(EditText) findViewById(R.id.edBrownout);
		String Pot = edt.getText().toString();
		// The field's text is converted back through GDat.VAL; the log line after it prints both
		// the stored value and the raw text so the conversion can be checked.
		GDat.Settings.LocBrownOut =GDat.VAL(Pot);
		
		 Log.e("Easybook","Savingset *******  "+GDat.Settings.LocBrownOut+" - "+Pot);

		chk=(CheckBox) findViewById(R.id.chkShowMiles);
		GDat.Settings.LocShowMiles =chk.isChecked();
		
		chk=(CheckBox) findViewById(R.id.chkMeter);
		GDat.Settings.LocMeterLine =chk.isChecked();

		chk=(CheckBox) findViewById(R.id.chkAstreet);
		GDat.Settings.LocAutoStreet =chk.isChecked();
		
		chk=(CheckBox) findViewById(R.id.chkDisWaiting);
		GDat.Settings.LocMeterDisableWaiting =chk.isChecked();
		
		chk=(CheckBox) findViewById(R.id.chkStkey);
		GDat.Settings.LocSWkey =chk.isChecked();
		
		chk=(CheckBox) findViewById(R.id.chkPricesw);
		GDat.Settings.LocPriceSW =chk.isChecked();
		
		chk=(CheckBox) findViewById(R.id.chkCustcall);
		GDat.Settings.EnabledCustomerCall =chk.isChecked();
	
		chk=(CheckBox) findViewById(R.id.chkGeoNav);
		GDat.Settings.LocNavGeo =chk.isChecked();
		
		chk=(CheckBox) findViewById(R.id.chksyncRevBasecall);
		GDat.Settings.LocRevBaseNumber =chk.isChecked();
		
		chk=(CheckBox) findViewById(R.id.chksyncBasecall);
		GDat.Settings.LocBaseCall =chk.isChecked();

		chk=(CheckBox) findViewById(R.id.chkManualPlot);
		GDat.Settings.ManualPlotting =chk.isChecked();

		chk=(CheckBox) findViewById(R.id.chkLDriver);
		GDat.Settings.LockedDriverMode =chk.isChecked();
		

		Log.e("Easybook","SavingX");
		// Preferences are written only here, after every field has been copied, and the page is
		// then finished.
		GDat.Settings.SaveLocSetttings(getSharedPreferences("EZBPrefs",MODE_PRIVATE));
		finish();
		 
	 }
	 
	private void updatehead()
	    {
			APPEasybook GDat = (APPEasybook) getApplicationContext();	
			
			GDat.UpdateHead(this);
	    }
	 
	

	  public void cmdClick(View source) 
	  {
			int tg = source.getId();
			APPEasybook GDat = (APPEasybook) getApplicationContext();	
			
			switch(tg)
			{
				// View ids 2 and 3 open the keypad with the same key type as the id, matching the
				// car (2) and driver (3) buttons below.
				case 2:

					ReqKeyPad(2);

				break;

				case 3:

					ReqKeyPad(3);

				break;

				case R.id.CmdMChDvr:

					ReqKeyPad(3);

				break;
				
				case R.id.CmdMChCar:

					ReqKeyPad(2);

				break;
				case R.id.CmdMReset:

					
					// After the reset, finish is followed by System.exit(0), which ends the whole
					// app process, not just this page; edits on this page are not saved on this
					// path because SaveSetting runs only on back.
					GDat.RESETALLFILES();

					Toast.makeText(this, "RESET ALL", Toast.LENGTH_SHORT).show();
					
					finish();
					System.exit(0);

				break;
				
			   	case R.id.CmdTestSatNav:

					Toast.makeText(this, "Request Nav", Toast.LENGTH_SHORT).show();
			   		// Sends a fixed position to NavigateTo as two decimal strings to check that
			   		// navigation can be started.
			   		GDat.NavigateTo("51.5000000", "-0.1000000");
				break;
				
			    case R.id.CmdMDownload:

					Toast.makeText(this, "Requesting Download", Toast.LENGTH_SHORT).show();

					// Three separate requests are issued in this order, one per data set: areas,
					// messages, then settings.
					EBcon.MakeRequest("Areas");
					EBcon.MakeRequest("Messages");
					EBcon.MakeRequest("Settings");
										
				break;
			}
	  }
		@Override
		public void onBackPressed()
		{
		  Log.d("CDA", "onBackPressed Called");
		  
		  // Back saves first; SaveSetting also calls finish before the default handling runs.
		  SaveSetting();
		  super.onBackPressed();
		  return;
		} 	

}
