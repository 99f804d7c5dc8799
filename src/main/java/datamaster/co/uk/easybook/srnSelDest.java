/*
 * Lists the areas as tappable rows so the driver can pick a destination. The pick either sets the
 * job to POB for that area or, in streetwork, sets the streetwork area. The current area's row is
 * highlighted and scrolled to the middle of the list. A one-second Timer counts down on the UI
 * thread, from 30 on resume or from 10 after each tap, and selects whatever row is highlighted
 * when the count runs out. In streetwork with no destination yet, cancel and back are disabled, so
 * a choice or the timeout is forced.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class srnSelDest extends Activity implements GestureOverlayView.OnGesturePerformedListener {

	/**
	 * Ticks left before the automatic selection: set to 30 by onResume and to 10 by each row tap,
	 * counted down by Timer_Tick.
	 */
	private int Tcount;
	GestureLibrary mLibrary;
	View.OnClickListener CL;
	/**
	 * Row last tapped, or null before any tap; its tag holds the area number that DoSelect reads.
	 */
	View hotobj;
	/**
	 * Set when streetwork has no destination yet; back then does nothing.
	 */
	private boolean NoCancel;
	/**
	 * Guards StartTimer so a second onResume does not add a second timer while one runs.
	 */
	private boolean TimerRunning;
	private Timer myTimer;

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
		setContentView(R.layout.selectdest);

		EBcon.BindMe(this, mGenReceiver);
		LoadGestLibs();

		CL = new View.OnClickListener() {

			public void onClick(View v) {
				// Highlights the tapped row and clears the previous one. On the first tap hotobj
				// is null, and the resulting exception is swallowed.
				v.setBackgroundColor(((APPEasybook) getApplicationContext()).ScrHLSelect);
				try {
					hotobj.setBackgroundColor(0);
				} catch (Exception e) {
				}
				hotobj = v;
				// Each tap restarts the countdown at 10, so the pick is confirmed automatically
				// about ten seconds after the last tap.
				Tcount = 10;
			}
		};

		showAreas(APPState);

		// Streetwork with DestArea 0 hides the cancel button and sets NoCancel, which also blocks
		// the back key.
		if (APPState.StreetWork) {
			if (APPState.DestArea == 0) {
				NoCancel = true;

				Button bta;
				bta = (Button) findViewById(R.id.CmdSelDest2);
				bta.setVisibility(View.GONE);

			}
		}

	}

	@Override
	protected void onDestroy() {
		StopTimer();
		EBcon.UnBindMe();
		super.onDestroy();
	}

	// -------------------------------------------------------------------------
	// onResume
	// -------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		// The timer fires at once and then each second. Starting from 30, the first tick sees 30,
		// and the tick that sees 0 runs DoSelect, about 30 seconds after resume.
		StartTimer(30);

	}

	private void showAreas(APPEasybook EBook) {
		TextView TVx, Tc;
		Tc = null;
		String zn;
		int z;
		int CArea = EBook.CurrentArea;
		int arcnt = EBook.MaxAreas;

		TableLayout ll = (TableLayout) findViewById(R.id.tabAreas);
		TableRow.LayoutParams pr1 = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT);
		pr1.weight = 0.6F;
		TableRow.LayoutParams pr2 = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT);
		pr2.weight = 0.2F;
		TableRow.LayoutParams pr3 = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT);
		pr3.weight = 0.2F;

		// Rows run from sort position 1 up to MaxAreas minus 1, so position 0 is never listed.
		// Each row is tagged with the area number SortedArea returns.
		for (int ld = 1; ld < arcnt; ld++) {
			z = EBook.SortedArea(ld);
			TableRow row = new TableRow(this);

			row.setLayoutParams(pr1);
			row.setGravity(Gravity.LEFT);
			row.setTag(z);
			row.setClickable(true);

			row.setOnClickListener(CL);

			ClsArea AN = EBook.GetArea(z);
			zn = AN.AreaName;

			TVx = new TextView(this);
			TVx.setLayoutParams(pr1);
			TVx.setTextSize(24);
			TVx.setText(zn);
			TVx.setBackgroundColor(0);

			// The current area's row is coloured and its text view kept for scrolling. If no row
			// matches, Tc stays null and the scroll fails silently in its catch.
			if (z == CArea) {
				row.setBackgroundColor(EBook.ScrHLCurArea);
				Tc = TVx;
			}
			row.addView(TVx);
			ll.addView(row);
		}

		bringPointIntoView(Tc);
	}

	// ------ scroller
	// -------------------------------------------------------------------------
	// bringPointIntoView
	// -------------------------------------------------------------------------
	public void bringPointIntoView(TextView tView) {
		final ScrollView scrView = (ScrollView) findViewById(R.id.table_scroll);
		// Posted so the scroll runs after layout, when heights are known. It places the row's
		// bottom at mid height: a scroll view 800 high gives vOff 400, so a row ending at 1500
		// scrolls to 1100.
		scrView.post(new Runnable() {
			public void run() {
				try {
					int vOff = (scrView.getHeight() / 2);
					scrView.smoothScrollTo(0, ((View) tView.getParent()).getBottom() - vOff);
				} catch (Exception e) {
				}
			}
		});
	}

	// -------------------------------------------------------------------------
	// cmdClick
	// -------------------------------------------------------------------------
	public void cmdClick(View v) {
		switch (v.getId()) {
		case R.id.CmdSelDest1:
			DoSelect();
			return;
		case R.id.CmdSelDest2:
			DoCancel();
			return;
		}
	}

	private void DoCancel() {
		StopTimer();
		finish();
	}

	private void DoSelect() {

		int C;
		APPEasybook APPState = (APPEasybook) getApplicationContext();
		ClsJob TJob;
		C = 0;
		String zn = "None";

		try {
			// The tapped row's tag gives the area. With no tap, hotobj is null, the catch runs,
			// and C stays 0 with name None.
			C = Integer.parseInt("" + hotobj.getTag());
			zn = APPState.GetAreaName(C);
		} catch (Exception e) {
		}

		if (APPState.StreetWork) {
			// In streetwork, no choice becomes area MaxAreas. That value is stored as both
			// destination and current area and sent with status SW.
			if (C == 0) {
				// none
				C = APPState.MaxAreas;
				Toast.makeText(this, "No Selection", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "Selected " + zn, Toast.LENGTH_SHORT).show();
			}
			APPState.DestArea = C;
			APPState.CurrentArea = C;
			EBcon.StatusUpdate("SW", C+"");
			StopTimer();
			finish();
			return;
		}

		// Outside streetwork, only a real choice sets POB and points the current job at the area
		// through Dest3, with the other destinations blanked. With C at 0 the screen just closes.
		if (C > 0) {
			Toast.makeText(this, "Selected " + zn, Toast.LENGTH_SHORT).show();

			APPState.SetStatus("POB");

			EBcon.StatusUpdate("POB", C+"");

			TJob = APPState.GetJob();
			TJob.Dest1 = "";
			TJob.Dest2 = "";
			TJob.Dest3 = C + "";
			TJob.Dest3i = C;
			TJob.DestTypeCode = 0;
			TJob.EnableClear = true;
			APPState.DestArea = C;
			APPState.CurrentArea = C;

		}
		StopTimer();
		finish();
	}

	@Override
	public void onBackPressed() {
		Log.d("CDA", "onBackPressed Called");
		// super.onBackPressed is not called, so back closes only through DoCancel and does nothing
		// when NoCancel is set.
		if (!NoCancel) {DoCancel();}
	}

	private void StartTimer(int set) {
		if (TimerRunning) {
			return;
		}
		Tcount = set;
		myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}
		}, 0, 1000);
		TimerRunning = true;
	}

	private void StopTimer() {
		try {
			// Cancels only a running timer. The flag is cleared either way so StartTimer can later
			// create a fresh one.
			if (TimerRunning) {
				myTimer.cancel();
			}
			TimerRunning = false;
		} catch (Exception e) {
			Log.e("Easybook", "Tick TIMER DID NOT STOP");
		}
	}

	// This method is called directly by the timer
	// and runs in the same thread as the timer.

	// We call the method that will work with the UI
	// through the runOnUiThread method.
	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}

	// Runs on the UI thread each second; selects automatically when the countdown ends.
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			Log.i("Easybook", "Tick " + Tcount);

			// Post-decrement: the tick returns while the count was still positive, so from 10 the
			// select happens on the eleventh tick.
			if (Tcount-- > 0) {
				return;
			}
			StopTimer();
			DoSelect();
			finish();

		}
	};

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
		// Only the top prediction counts, and strokes under 60 in either dimension are ignored.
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

				// Only a gestz match that passes the score and size tests raises message type 99
				// with the rejected-device text.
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
