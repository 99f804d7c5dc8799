/*
 * Shows the replot screen with the reason held in the application state and waits for the driver
 * to clear it, by button or back key. A broadcast receiver bound through EBcon reacts to comms
 * actions. It may move to streetwork when the driver is out of the car and moving, show a message
 * overlay when the meter turns on, refresh the header, or close the screen on a new job or an XL
 * command. Clearing reports the current area with status Pl and may hand over to the plotting
 * screen. A gesture overlay is wired so that one recognised gesture raises a rejected-device
 * message.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

public class srnRePlot extends Activity implements GestureOverlayView.OnGesturePerformedListener {

	/**
	 * Loaded by LoadGestLibs and read only by onGesturePerformed, which the overlay calls only
	 * after a successful load.
	 */
	GestureLibrary mLibrary;

	/**
	 * Link to the comms service: bound with mGenReceiver in onCreate and unbound in onDestroy.
	 */
	private ClsEasybookInf EBcon = new ClsEasybookInf();

	// receive data from the comms service
	private BroadcastReceiver mGenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String dataaction = intent.getAction();

			if (dataaction.equals("DATAUPDATE")) {

				APPEasybook APPState = (APPEasybook) getApplicationContext();

				// The automatic move needs the auto-street setting, the driver out of the car, the
				// meter-line setting, JBStatus 0 and then a GPS speed above 15. GotoStreetWork
				// still acts only when its own reason test passes.
				if ((APPState.Settings.LocAutoStreet) && (APPState.IsOutOfCar)) {
					if (APPState.Settings.LocMeterLine) {
						// check jb is 0
						if (APPState.JBStatus == 0) {

							if (EBcon.GPSSpeed() > 15) {
								// goto streetwork mode
								APPState.PlaySFX(9);
								GotoStreetWork();
							}

						}
					}
				}
			}

			// A meter-on action with the meter-line setting and JBStatus 0 resets the trip,
			// restores the default wait mode, shows message type 9 and returns. Because of the
			// else below, DMHEAD, EVENT and DMCOMD are never checked for this action.
			if (dataaction.equals("DMEMETERON")) {
				APPEasybook APPState = (APPEasybook) getApplicationContext();
				if (APPState.Settings.LocMeterLine) {
					// check jb is 0
					if (APPState.JBStatus == 0) {
						// reset timer
						EBcon.TripReset();
						EBcon.SetWaitMode(APPState.DefWaitMode);
						APPState.StreetWorkViaKey = false;
						APPState.PlaySFX(9);
						APPState.MsgType = 9;
						Intent intent1 = new Intent(getBaseContext(), MsgOverlay.class);
						intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent1);
						return;
					}
				}
			} else {

				if (dataaction.equals("DMHEAD")) {
					updatehead();
				}

				// EVENT
				// -----
				if (dataaction.equals("EVENT")) {
					String STmp;
					try {
						// A missing extra makes contentEquals throw, and the catch then ignores
						// the event the same way as an empty one.
						STmp = intent.getStringExtra("Datamaster.co.uk.Pack");
						if (STmp.contentEquals("")) {
							return;
						}
					} catch (Exception e2) {
						return;
					}

					if (STmp.contentEquals("NJOB")) {
						Log.i("Easybook", "ME:**Fin NJOB ");
						finish();
					}
				}

				// DMCOMD
				// -----
				if (dataaction.equals("DMCOMD")) {
					APPEasybook APPState = (APPEasybook) getApplicationContext();

					String m = intent.getStringExtra("Datamaster.co.uk.Pack");
					// XL sends status LO and deletes the job history before the screen closes.
					if (m.contentEquals("XL")) {

						EBcon.StatusUpdate("LO");							
						APPState.DeleteJobHistory();
						Log.i("Easybook", "ME:**Fin XL ");
						finish();
					}
				}
				// -----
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
		setContentView(R.layout.replot);

		EBcon.BindMe(this, mGenReceiver);
		LoadGestLibs();

		updatehead();

		TextView tv = (TextView) findViewById(R.id.txtReason);
		tv.setText(APPState.RePlotReason);

	}

	@Override
	protected void onDestroy() {
		Log.i("Easybook", "ME:**Destroy**");
		EBcon.UnBindMe();
		super.onDestroy();
	}

	// -------------------------------------------------------------------------
	// GoClear
	// -------------------------------------------------------------------------
	private void GoClear() {
		APPEasybook APPState = (APPEasybook) getApplicationContext();

		Log.e("Easybook", "******* LAP TIME = " + APPState.LAPGet());

		// inform cc to update
		EBcon.StatusUpdate("Pl", APPState.CurrentArea + "");

		// When this test passes, the plotting screen is started before finish; otherwise finish
		// alone returns to the screen below.
		if ((APPState.RePlotReason == "ON BREAK") || (APPState.RePlotReason == "SCHOOL WORK")) {
			Intent localIntent = new Intent(this, srnPlotting.class);
			startActivity(localIntent);
		}
		finish();
	}

	// -------------------------------------------------------------------------
	// GotoStreetWork
	// -------------------------------------------------------------------------
	private void GotoStreetWork() {

		APPEasybook APPState = (APPEasybook) getApplicationContext();

		// When this test passes, the driver is marked back in the car. Status SW is sent, the trip
		// timer and wait mode are reset and CTaf info is requested, then the streetwork screen
		// replaces this one.
		if (APPState.RePlotReason == "ON BREAK") {

			APPState.IsOutOfCar = false;
			EBcon.StatusUpdate("SW");
			// reset trip timer on CC
			EBcon.TripReset();
			EBcon.SetWaitMode(APPState.DefWaitMode);
			EBcon.RequestInfo("CTaf");

			Intent localIntent = new Intent(this, srnStreetwork.class);
			startActivity(localIntent);
			finish();
		}
	}

	// -------------------------------------------------------------------------
	// updatehead
	// -------------------------------------------------------------------------
	private void updatehead() {
		APPEasybook APPState = (APPEasybook) getApplicationContext();
		APPState.UpdateHead(this);
	}

	// -------------------------------------------------------------------------
	// cmdClick
	// -------------------------------------------------------------------------
	public void cmdClick(View v) {
		// Only the replot button is handled; any other id has no effect.
		switch (v.getId()) {
		case R.id.CmdReplot:
			GoClear();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Log.d("CDA", "onBackPressed Called");
		// Back clears the replot the same way the button does, reporting status Pl before leaving.
		GoClear();
		super.onBackPressed();
	}

	// -------------------------
	// LoadGestLibs
	// -------------------------
	private void LoadGestLibs() {
		mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// If the gesture file fails to load, no listener is attached, so gestures on this screen
		// are ignored.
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
		// Only the best prediction is used. It must score above 2.5, and the stroke's bounding box
		// must be at least 60 high and 60 wide, so a 50 by 200 swipe is dropped even when it
		// matches.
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

				// Only gestz acts, showing message type 99 with the rejected-device text; any
				// other recognised name does nothing.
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
