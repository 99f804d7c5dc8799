package datamaster.co.uk.easybook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

public class StartTest extends HostTest {

    @Test
    public void StartWaitsForSpeechThenBindsComPipeAndAsksForTheKey() {
        easybook e = H.Start(easybook.class);
        assertNull(H.Pipe);
        H.Until("ComPipe", 20, () -> H.Pipe != null);
        H.Until("the key keypad", 10, () -> H.Top() instanceof MKeypad);
        assertEquals("Enter Key", Text(H.Top(), R.id.KeyHeading));
        assertEquals("1.5.4", Text(e, R.id.tvVersion));
        assertEquals("Device Not Registered", Text(e, R.id.txtCTown));
        H.App.PlaySFX(4);
        H.App.TextToSpeech("Hello Driver");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("hello driver", shadowOf(tts).getLastSpokenText());
    }
}
