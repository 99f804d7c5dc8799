/*
 * Speaks text in UK English through an Android TextToSpeech engine, and expands a trailing address
 * abbreviation from a raw-resource table. InitSpeechEngine must run first: it creates the engine,
 * whose readiness arrives later through onInit, and it fills the table that CheckAbv reads. Status
 * holds a readable state string that is updated at each step. ttsInitFinished turns true once
 * onInit runs, and SysReady gates RawSay.
 */
package datamaster.co.uk.easybook;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class ClsTTS implements TextToSpeech.OnInitListener {

	private Context mContext;

	private TextToSpeech tts;

	public String Status;

	private boolean SysReady;
	public boolean ttsInitFinished;


	public ClsTTS() {

		Log.e("ClsTTS", "ClsTTS Constructor");
		mContext=easybook.getContext();
		ttsInitFinished=false;
	}

	public ClsTTS(Context context) {

		ttsInitFinished=false;
		Log.e("ClsTTS", "ClsTTS Constructor with Context");
		mContext=context;
	}

	public void InitSpeechEngine() {

		Status = "Speech Engine Init SysReady";
		// Once onInit has succeeded, further calls change nothing; until then, each call builds a
		// new engine and reloads the abbreviation table.
		if (SysReady) {
			Status = "Speech Engine Is Running";
			return;
		}
		Status = "Speech Engine Offline";
		SysReady = false;
		ttsInitFinished=false;
		try {

			APPEasybook ea=(APPEasybook)mContext;
			Log.e("ClsTTS", "ClsTTS Init Speech");
			// The init listener passed is ea.Speech, not this instance. If mContext is not an
			// APPEasybook, the cast failure is caught below and reported as "Not Installed".
			tts = new TextToSpeech(mContext, ea.Speech);
			Status = "Trying To Start Speech Engine";


		} catch (Exception vException) {
			Status = "Speech Engine Not Installed";
		}

		// Runs even when the engine could not be created, so CheckAbv still works without speech.
		LoadAlist();

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onInit(int status) {

		Log.e("ClsTTS", "ClsTTS onInit tts");
		// Set before the result is checked, so it means a reply arrived, not that it succeeded.
		ttsInitFinished=true;
		if (status == TextToSpeech.SUCCESS)
			try {
				int result = tts.setLanguage(Locale.UK);
				if (result == TextToSpeech.LANG_MISSING_DATA) {
					Status = "Language Pack Not Installed";
					return;
				}
				// SysReady is set only here, after UK English was accepted, so RawSay stays silent
				// until then.
				SysReady = true;
				Log.e("TTS", "Initilization Success!");
				Status = "Speech Engine Ready";
				return;
			} catch (Exception vException) {
				Status = "Unable To Set Language UK";
				return;
			}

		Log.e("TTS", "Initilization Failed!");
		Status = "Speech Engine Unavailable";

	}

	public void Say(String what) {

		// Unlike RawSay, this skips the SysReady check and needs tts to exist; QUEUE_FLUSH drops
		// anything still being spoken.
		what = what.toLowerCase().replace("*", "");
		tts.speak(what, TextToSpeech.QUEUE_FLUSH, null, "");
	}


	public void RawSay(String what) {

		if (!SysReady)
			return;

		tts.speak(what, TextToSpeech.QUEUE_FLUSH, null, "");
	}

	public void ShutDown() {

		if (tts != null) {
			tts.stop();
			tts.shutdown();
			Status = "Stopped";
		}
	}

	private int AbvCnt;
	private String AbvList[];
	private String AbvLong[];

	public String CheckAbv(String jobAddress) {

		// The added leading space lets " ST " match a first word and keeps the cut below aligned
		// with the stored entries, which also begin with a space.
		String chkAddress = " " + jobAddress.toUpperCase();


		if (chkAddress.contains(" ST ")) {
			chkAddress = chkAddress.replace(" ST ", " Saint ");
		}

		for (int x = 0; x < AbvCnt; x++) {
			String w = AbvList[x];
			// Only the first matching entry is used: its length is cut off the end of chkAddress
			// and the long form appended, so entry RD=Road turns "12 HIGH RD" into " 12 HIGH RD",
			// then "12 HIGH Road".
			if (jobAddress.endsWith(w)) {

				w = chkAddress.substring(0, chkAddress.length() - AbvList[x].length());
				chkAddress = w + AbvLong[x];
				return chkAddress.trim();
			}
		}
		return chkAddress.trim();
	}


	private void LoadAlist() {


		InputStream is = mContext.getResources().openRawResource(R.raw.altlist);

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		String rLine;
		// Each line of altlist is read as short=long, and both halves get a leading space so they
		// match and replace whole words; the arrays hold 40 entries.
		AbvList = new String[40];
		AbvLong = new String[40];
		int spos;

		AbvCnt = 0;
		try {
			rLine = reader.readLine();
			while (rLine != null) {
				spos = rLine.indexOf("=");
				AbvList[AbvCnt] = " " + rLine.substring(0, spos);
				AbvLong[AbvCnt] = " " + rLine.substring(spos + 1);
				AbvCnt = AbvCnt + 1;
				rLine = reader.readLine();
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
