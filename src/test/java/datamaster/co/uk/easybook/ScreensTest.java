/*
 * Tests screens directly under Robolectric. Every listed layout must inflate under both the night
 * and the day theme. The signature screen must turn a drawn stroke into the job's signature grid
 * and broadcast OK. The job list and review screens must show a saved job and open the overlay for
 * a Z. Cancelling a signature must leave the job unsigned with nothing broadcast. Results are read
 * from the application's current job through GetJob.
 */
package datamaster.co.uk.easybook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void EveryLayoutInflatesInBothStyles() {
        int[] layouts = {R.layout.main, R.layout.plotting, R.layout.onroute, R.layout.pob, R.layout.bidding,
                R.layout.future, R.layout.jobreview, R.layout.keypad, R.layout.msgoverlay, R.layout.messages,
                R.layout.replot, R.layout.selectdest, R.layout.settings, R.layout.dvropts, R.layout.streetwrk,
                R.layout.creditcard, R.layout.gobreak, R.layout.signature};
        for (int style : new int[] {R.style.Theme_Night, R.style.Theme_Day}) {
            // Wrapping the application in the chosen theme lets each layout resolve its style
            // attributes from that theme.
            LayoutInflater inf = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), style));
            for (int layout : layouts) assertNotNull(inf.inflate(layout, null));
        }
    }

    @Test
    public void SigningFillsTheJobAndBroadcastsOK() {
        APPEasybook app = (APPEasybook) RuntimeEnvironment.getApplication();
        CaptureSignature sig = Robolectric.buildActivity(CaptureSignature.class).setup().get();
        // The drawing view is the pad frame's first child. Laying it out at 240x80 gives the size
        // the touch coordinates refer to.
        View pad = ((FrameLayout) sig.findViewById(R.id.sigPad)).getChildAt(0);
        pad.layout(0, 0, 240, 80);
        long t = SystemClock.uptimeMillis();
        // One stroke from (10,10) to (230,70), with all three events stamped at the same moment.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 230, 70, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 230, 70, 0));
        ((EditText) sig.findViewById(R.id.sigName)).setText("Mr Brown");
        sig.findViewById(R.id.sigOK).performClick();

        ClsJob job = app.GetJob();
        assertEquals("Mr Brown", job.SigName);
        // The stored row count and width match the grid actually kept.
        assertEquals(job.SigDataSize, job.SigData.length);
        assertEquals(job.SigDataWidth, job.SigData[0].length());
        assertEquals('1', job.SigData[5].charAt(5));   // the stroke starts at (10,10) of 240x80
        // Row 35, column 5 is off the stroke and stays '0'.
        assertEquals('0', job.SigData[35].charAt(5));
        assertTrue(sig.isFinishing());
        // The newest broadcast carries OK under the Datamaster.co.uk.Pack extra.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("DMSIGNATURE", last.getAction());
        assertEquals("OK", last.getStringExtra("Datamaster.co.uk.Pack"));
    }

    @Test
    public void JobHistoryScreensShowEachJobsTimeAndOutcomeAndTakeTheZ() {
        Host host = new Host();
        APPEasybook app = host.App;
        ClsJob job = app.GetJob();
        job.Pick1 = "12 High St";
        app.SaveToJobHistory((char) 4 + job.GetArchive(1));   // an empty record first
        for (Class<? extends Activity> screen : List.of(srnJobList.class, srnReview.class)) {
            Activity a = host.Start(screen);
            // Each screen has a row showing the job's RxTime, and the row's parent also shows
            // COMPLETE.
            View row = Launcher.ByText(a.getWindow().getDecorView(), job.RxTime, false);
            assertNotNull(screen.getSimpleName(), row);
            assertNotNull(Launcher.ByText((View) row.getParent(), "COMPLETE", false));
            // A Z drawn over the screen starts the overlay within one second.
            Launcher.Draw(a, "draw 20,100 220,100 20,300 220,300".split(" "));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(MsgOverlay.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void CancelLeavesTheJobUnsigned() {
        APPEasybook app = (APPEasybook) RuntimeEnvironment.getApplication();
        CaptureSignature sig = Robolectric.buildActivity(CaptureSignature.class).setup().get();
        // Cancel finishes the screen without storing signature data and without any broadcast.
        sig.findViewById(R.id.sigCancel).performClick();
        assertTrue(sig.isFinishing());
        assertNull(app.GetJob().SigData);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
