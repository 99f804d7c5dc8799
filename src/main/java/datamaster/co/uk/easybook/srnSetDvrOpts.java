/*
 * Shows a full-screen options page of ten check boxes, each mirroring one boolean in the
 * application object's Settings, and writes them back when the user leaves with the back key.
 * onCreate applies the current screen style, binds the page's broadcast receiver through EBcon,
 * fills the boxes from Settings and shows any speech engine status. On back, SaveSetting copies
 * every box into Settings, persists them to the private "EZBPrefs" preferences and finishes,
 * before the normal back handling runs. cmdClick either toggles the day/night style by restarting
 * this page or speaks a test phrase.
 */
package datamaster.co.uk.easybook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

public class srnSetDvrOpts  extends Activity{

	
	TextToSpeech mTts;

	
	private ClsEasybookInf EBcon = new ClsEasybookInf();	
	
	// ==============================================================================	
	   private BroadcastReceiver mGenReceiver = new BroadcastReceiver() {
	         @Override
	         public void onReceive(Context context, Intent intent) {
	        	 intent.getAction();
	         }
		};
	// ==============================================================================	

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested, and the theme set, before setContentView
		// inflates the layout, or the layout is built without them.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		APPEasybook GDat = (APPEasybook) getApplicationContext();
		setTheme(GDat.ScrStyle);
		
		setContentView(R.layout.dvropts);
		
		EBcon.BindMe(this,mGenReceiver);
	
		LoadSettings();
		try {
	
			TextView lab =(TextView) findViewById(R.id.tvSpeechError);
			// An empty status hides the error label and any other text is shown in it; a failure
			// here, such as a null Speech object, is caught so the page still opens.
			if(GDat.Speech.Status.contentEquals("")==true)
			{
				lab.setVisibility(View.GONE);
			}
			else
			{
				lab.setText(GDat.Speech.Status);
			}
			
		} catch (Exception e) {
		}
		
		
	
	}	
	
	 @Override
    protected void onDestroy() {
		 Log.i("Easybook","ME:**Destroy**");
		 EBcon.UnBindMe();

	     super.onDestroy();
	 }


	 /**
	  * Copies each Settings flag into its matching check box; it looks the views up, so it must
	  * run after setContentView.
	  */
	 private void LoadSettings()
	 {
		 APPEasybook GDat = (APPEasybook) getApplicationContext();	
		
		CheckBox chk;
	

		chk=(CheckBox) findViewById(R.id.chkDBorderpop);
		chk.setChecked(GDat.Settings.LocBorderPop);

		chk=(CheckBox) findViewById(R.id.chkDAlphabetic);
		chk.setChecked(GDat.Settings.LocAlphabetic);
		
		chk=(CheckBox) findViewById(R.id.chkttsNotifications);
		chk.setChecked(GDat.Settings.TtsNotifiy);
		
		chk=(CheckBox) findViewById(R.id.chkttsJob);
		chk.setChecked(GDat.Settings.TtsJobDet);
		
		chk=(CheckBox) findViewById(R.id.chkttsMsgs);
		chk.setChecked(GDat.Settings.TtsMsg);

		chk=(CheckBox) findViewById(R.id.chkttsJobNoDest);
		chk.setChecked(GDat.Settings.TtsJobHoldDest);
		
		chk=(CheckBox) findViewById(R.id.chkwakeJob);
		chk.setChecked(GDat.Settings.WakeJob);

		chk=(CheckBox) findViewById(R.id.chkwakeMsg);
		chk.setChecked(GDat.Settings.WakeMsg);

		chk=(CheckBox) findViewById(R.id.chkCheckValues);
		chk.setChecked(GDat.Settings.SanityChkPrice);

		chk=(CheckBox) findViewById(R.id.chkCheckPounds);
		chk.setChecked(GDat.Settings.SanityChkPounds);
		
		
	 }

	 /**
	  * Reverse of LoadSettings: reads every box into Settings, saves them to the "EZBPrefs"
	  * preferences and finishes the activity, so it runs once as the page is left.
	  */
	 private void SaveSetting()
	 {
	
		 Log.e("Easybook","Saving");
		 APPEasybook GDat = (APPEasybook) getApplicationContext();	
		 Log.e("Easybook","Savingset");
		 
		CheckBox chk;
		
		chk=(CheckBox) findViewById(R.id.chkDBorderpop);
		GDat.Settings.LocBorderPop =chk.isChecked();

		chk=(CheckBox) findViewById(R.id.chkDAlphabetic);
		GDat.Settings.LocAlphabetic =chk.isChecked();

		chk=(CheckBox) findViewById(R.id.chkttsNotifications);
		GDat.Settings.TtsNotifiy =chk.isChecked();

		chk=(CheckBox) findViewById(R.id.chkttsMsgs);
		GDat.Settings.TtsMsg =chk.isChecked();

		
		chk=(CheckBox) findViewById(R.id.chkttsJob);
		GDat.Settings.TtsJobDet =chk.isChecked();

		chk=(CheckBox) findViewById(R.id.chkttsJobNoDest);
		GDat.Settings.TtsJobHoldDest =chk.isChecked();
		
		chk=(CheckBox) findViewById(R.id.chkwakeJob);
		GDat.Settings.WakeJob =chk.isChecked();

		chk=(CheckBox) findViewById(R.id.chkwakeMsg);
		GDat.Settings.WakeMsg =chk.isChecked();
		
		chk=(CheckBox) findViewById(R.id.chkCheckValues);
		GDat.Settings.SanityChkPrice =chk.isChecked();

		chk=(CheckBox) findViewById(R.id.chkCheckPounds);
		GDat.Settings.SanityChkPounds =chk.isChecked();
		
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
			
			case R.id.CmdCHDayNi:

			    
				// The style is applied only in onCreate, so a fresh copy of this page is started
				// and the current one finished to redraw it with the toggled theme; the new copy
				// reloads its boxes from Settings.
				GDat.ToggleScreenStyle();
				
				
			   	startActivity(new Intent(this, srnSetDvrOpts.class));
			   	finish();

				break;
			case R.id.CmdTestTTS:

				
				GDat.Speech.Say("Speech Test");

				break;
			}
	  }
		@Override
		public void onBackPressed()
		{
		  Log.d("CDA", "onBackPressed Called");
		  
		  // Settings are saved before the default back handling; SaveSetting itself already calls
		  // finish.
		  SaveSetting();
		  super.onBackPressed();
		  return;
		} 	

}
