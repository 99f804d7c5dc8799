/*
 * Checks the start screen's launch. ComPipe is not bound at once but appears later, and then the
 * key keypad opens with the version and the unregistered text shown. The second test recreates the
 * start screen before the pipe is bound, then pumps for two seconds of timer ticks. It counts the
 * "Starting Service" lines under the Easybook log tag to show the service was started only once.
 */
package datamaster.co.uk.easybook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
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
        // "Hello Driver" is heard lower-cased as "hello driver".
        assertEquals("hello driver", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void StartScreenRecreatedWhileWaitingStartsTheServiceOnce() {
        H.Start(easybook.class);
        H.Screens.get(0).recreate();
        H.Until("ComPipe", 20, () -> H.Pipe != null);
        for (int i = 0; i < 40; i++) {      // two seconds of the start timer's ticks
            H.Pump();
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        assertEquals(1, ShadowLog.getLogsForTag("Easybook").stream().filter(l -> l.msg.equals("Starting Service")).count());
    }
}
