/*
 * Wraps TextToSpeech: construction starts the engine with this object as init listener, onInit
 * sets US English on success, and say flushes queued speech before speaking.
 */
package datamaster.co.uk.easybook;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class Voice  implements TextToSpeech.OnInitListener {
	 TextToSpeech tts;
	 Context context;
	 

	public Voice(Context c) {
		context = c;
		 tts = new TextToSpeech(context, this);
	}
	
	@Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
  
            tts.setLanguage(Locale.US);
  
        } 

    }
	
	public void say(String text) {
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "");
	}

}
