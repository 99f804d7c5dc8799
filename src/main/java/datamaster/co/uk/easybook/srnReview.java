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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class srnReview extends Activity implements GestureOverlayView.OnGesturePerformedListener {

	GestureLibrary mLibrary;
	private String jhist;
	private String tmpjob;

	private ClsEasybookInf EBcon = new ClsEasybookInf();

	// receive data from the comms service
	private BroadcastReceiver mGenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String dataaction = intent.getAction();

			if (dataaction.equals("DATAUPDATE")) {
			}

		}
	};

	// --------
	// CREATE
	// --------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide title and status bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		APPEasybook APPState = (APPEasybook) getApplicationContext();
		setTheme(APPState.ScrStyle);
		setContentView(R.layout.jobreview);

		LoadGestLibs();

		EBcon.BindMe(this, mGenReceiver);
	}

	@Override
	protected void onDestroy() {
		EBcon.UnBindMe();
		super.onDestroy();
	}

	// -------------------------------------------------------------------------
	// onResume
	// -------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		setContentView(R.layout.jobreview);
		LoadGestLibs();
		ShowAll();
	}

	// ShowAll
	// ------------------------------------------------------------------------------------
	private void ShowAll() {
		int jstat;
		String jfr, jdt, tn, tt, tname, tjtyp, tacc, tjr;
		boolean isAccount;
		int fn, ft;

		APPEasybook APPState = (APPEasybook) getApplicationContext();

		Log.e("EASYBOOK", "SH:getfile");
		jhist = APPState.GetJobHistory();

		Log.e("EASYBOOK", "SH:GotF " + jhist.length());

		while (true) {
			jfr = jhist;
			if (jfr.contains("\u0004") == false) {
				break;
			}

			Log.e("EASYBOOK", "SH:Get");
			GetNextJob();
			jstat = VAL(GetJobFrag());
			jdt = GetJobFrag();

			tn = GetJobFrag();
			fn = VAL(GetJobFrag());

			tt = GetJobFrag();
			ft = VAL(GetJobFrag());

			tacc = GetJobFrag();
			Log.e("EASYBOOK", "SH:Frag *OK*" + tacc);
			isAccount = false;
			if (tacc.contentEquals("Ac")) {
				isAccount = true;
			}
			tname = GetJobFrag();
			tjtyp = GetJobFrag();
			tjr = GetJobFrag();

			tn = tn + ", " + APPState.GetArea(fn).AreaName;
			tt = tt + " " + APPState.GetArea(ft).AreaName;

			ShowJob(jdt, tn, tt, isAccount, tname, tjtyp, jstat, tjr.trim());
		}
		Log.e("EASYBOOK", "SH:done");

	}

	// --------------------------------------------------------------------------------
	private int VAL(String n) {
		// converts string to numeric, no err generated 
		try {
			return Integer.parseInt(n);
		} catch (Exception e) {
			return 0;
		}
	}

	// --------------------------------------------------------------------------------
	private String GetJobFrag() {
		String jfrg;
		int fendpos;
		try {
			fendpos = tmpjob.indexOf(2);
			jfrg = tmpjob.substring(0, fendpos);
			tmpjob = tmpjob.substring(fendpos + 1);
			Log.i("Easybook", "Got=" + jfrg);
			return jfrg;
		} catch (Exception e) {
			Log.w("Easybook", "ME:JFrag " + e.getMessage());
			return "";
		}
	}

	// --------------------------------------------------------------------------------
	private void GetNextJob() {
		int endpos;
		try {
			endpos = jhist.indexOf(4);
			Log.i("Easybook", "Get Job");
			tmpjob = jhist.substring(0, Math.max(0, endpos - 1));
			Log.i("Easybook", "Yet Job");
			jhist = jhist.substring(endpos + 1);
			Log.i("Easybook", "Got Job");
		} catch (Exception e) {
			tmpjob = "";
			Log.w("Easybook", "ME:Nxjob " + e.getMessage());
		}
	}

	// --------------------------------------------------------------------------------
	private void ShowJob(String jtim, String t1, String t2, boolean isAccount, String cname, String jtyp, int jstat, String jref) {
		TextView TVx;

		String tstr;

		TableLayout ll = (TableLayout) findViewById(R.id.tabAreas);
		TableRow.LayoutParams pr1 = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT);
		pr1.weight = 1;
		pr1.setMargins(0, 0, 0, 0);
		TableRow.LayoutParams pr2 = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT);
		pr2.weight = 0;
		pr2.setMargins(0, 0, 0, 0);

		// show job ref
		if (jref.contentEquals("") == false) {
			TableRow row = new TableRow(this);
			row.setLayoutParams(pr1);
			row.setGravity(Gravity.LEFT);

			TVx = new TextView(this);
			TVx.setLayoutParams(pr1);
			TVx.setTextSize(16);
			TVx.setText("Job Ref:" + jref.trim());
			TVx.setBackgroundColor(0xff000080);
			row.addView(TVx);
			ll.addView(row);
		}

		// show details
		tstr = "";
		if (cname.contentEquals("") == false) {
			tstr = "Name : " + cname;
		}
		if (jtyp.contentEquals("") == false) {
			tstr += "   Type : " + jtyp;
		}

		if (tstr.contentEquals("") == false) {
			TableRow row = new TableRow(this);
			row.setLayoutParams(pr1);
			row.setGravity(Gravity.LEFT);

			TVx = new TextView(this);
			TVx.setLayoutParams(pr1);
			TVx.setTextSize(20);
			TVx.setText(tstr.trim());
			row.addView(TVx);
			ll.addView(row);
		}

		// show dest 1
		TableRow row = new TableRow(this);
		row.setLayoutParams(pr1);
		row.setGravity(Gravity.LEFT);
		row.setPadding(0, 0, 0, 0);
		TVx = new TextView(this);
		TVx.setLayoutParams(pr1);
		TVx.setPadding(0, 0, 0, 0);
		if (isAccount) {
			TVx.setTextColor(0xff00ff00);
		}

		TVx.setTextSize(20);

		TVx.setText(t1);

		row.addView(TVx);
		ll.addView(row);

		// show dest 2
		row = new TableRow(this);
		row.setLayoutParams(pr1);
		row.setGravity(Gravity.LEFT);
		row.setPadding(0, 0, 0, 0);
		TVx = new TextView(this);
		TVx.setLayoutParams(pr1);
		TVx.setPadding(0, 0, 0, 0);
		TVx.setTextColor(0xffa0a0a0);
		TVx.setTextSize(18);
		TVx.setText("To:" + t2);
		row.addView(TVx);
		ll.addView(row);

		// show time and status
		row = new TableRow(this);
		row.setLayoutParams(pr1);
		row.setGravity(Gravity.LEFT);

		TVx = new TextView(this);
		TVx.setLayoutParams(pr1);
		TVx.setPadding(0, 0, 0, 0);
		TVx.setTextColor(0xffa0a0a0);
		TVx.setTextSize(18);

		TVx.setText(jtim);
		TVx.setPadding(0, 0, 0, 20);
		row.addView(TVx);

		// show status
		TVx = new TextView(this);
		TVx.setLayoutParams(pr2);
		TVx.setTextSize(18);

		switch (jstat) {
		case 0:
			TVx.setTextColor(0xffafaf00);
			TVx.setText("?UNKNOWN?");
			break;
		case 1:
			TVx.setTextColor(0xff00af00);
			TVx.setText("COMPLETE");
			break;
		case 2:
			TVx.setTextColor(0xffaf0000);
			TVx.setText("CANCELLED");
			break;
		case 3:
			TVx.setTextColor(0xffaf0000);
			TVx.setText("NO PICKUP");
			break;
		case 4:
			TVx.setTextColor(0xffafaf00);
			TVx.setText("RETURNED");
			break;
		case 5:
			TVx.setTextColor(0xffafaf00);
			TVx.setText("REJECTED");
			break;
		case 6:
			TVx.setTextColor(0xffafaf00);
			TVx.setText("TIMED OUT");
			break;
		}

		row.addView(TVx);

		ll.addView(row);

	}

	public String LoadJobFile() {
		String sLoad = null;
		byte[] buffer = new byte[6000];
		FileInputStream inStream = null;
		int fLen = 0;

		try {

			// openFileInput resolves the name inside the app's files directory
			inStream = openFileInput("JHist" + ".his");

			try {
				fLen = inStream.read(buffer);
				sLoad = new String(buffer).substring(0, fLen);
			} catch (Exception e) {
				Log.w("Easybook", "SH:PacketLoad Read ERR " + e.getMessage());
			}

			try {
				inStream.close();
			} catch (IOException e) {
				Log.w("Easybook", "SH:closed Read ERR " + e.getMessage());
			}

		} catch (Exception e) {
			Log.w("Easybook", "SH:Load File ERR " + e.getMessage());
		}

		return sLoad;
	}

	// -------------------------
	// LoadGestLibs
	// -------------------------
	private void LoadGestLibs() {
		mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!mLibrary.load()) {
			return;
		}
		GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(this);
	}

	// -------------------------
	// onGesturePerformed
	// -------------------------
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

		// We want at least one prediction
		if (predictions.size() > 0) {
			Prediction prediction = predictions.get(0);

			// We want at least some confidence in the result
			if (prediction.score > 2.5) {

				String sName = prediction.name;

				// filter out small strokes
				if (gesture.getBoundingBox().height() < 60) {
					return;
				}
				if (gesture.getBoundingBox().width() < 60) {
					return;
				}

				if ("gestz".equalsIgnoreCase(sName)) {
					APPEasybook APPState = (APPEasybook) getApplicationContext();
					APPState.MsgBody = "REJECTED DEVICE PLEASE CONTACT OFFICE";
					APPState.MsgType = 99;
					Intent intent1 = new Intent(this, MsgOverlay.class);
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent1);
				}
			}
		}

	}
}
