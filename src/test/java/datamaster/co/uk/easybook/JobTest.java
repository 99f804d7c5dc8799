package datamaster.co.uk.easybook;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class JobTest extends HostTest {

    @Test
    public void AcceptedJobGoesOnRouteThenPobWhereTheMeterPricesTheTripAndClearSendsCl() {
        LoggedIn();
        srnOnRoute r = Accepted(JOB);
        assertTrue(Sent("St=AJ").contains("JID=501"));
        assertEquals("12 High St", Text(r, R.id.jbPick1));
        H.Until("the job's tariff", 10, () -> H.App.GetJob().TariffMode == 2);
        Click(r, R.id.CmdBut1);
        H.Until("POB", 10, () -> H.Top() instanceof srnPOB);
        srnPOB p = (srnPOB) H.Top();
        Sent("St=POB");
        H.Fix(51.5, -0.12, 15);
        H.Fix(51.5148, -0.12, 15);          // 1.02 miles: the tariff's 1.0 mile step, 4.50
        H.Later(6);
        assertEquals("\u00A34.50", Text(p, R.id.tvMeterPrice));
        assertEquals("1.02", Text(p, R.id.tvMeterMilage));
        Click(p, R.id.CmdBut1);             // soon clear
        H.Later(6);
        Click(p, R.id.CmdBut1);             // wrap up the meter
        H.Later(2);
        Click(p, R.id.CmdBut1);             // clear
        assertTrue(Sent("St=Cl").contains("Mprice=4.50"));
        H.Until("plotting", 10, () -> H.Top() instanceof srnPlotting);
    }

    @Test
    public void RejectedOfferSendsRJAndReplots() {
        LoggedIn();
        Click(Offer(JOB), R.id.CmdOL2);
        Sent("St=RJ");
        H.Until("replot", 10, () -> H.Top() instanceof srnRePlot);
        assertEquals("Job Rejected", Text(H.Top(), R.id.txtReason));
    }

    @Test
    public void CancelledOfferClosesAndAcknowledges() {
        LoggedIn();
        Offer(JOB);
        Stub.Push("CAN=501");
        Sent("St=AK");
        H.Until("replot", 10, () -> H.Top() instanceof srnRePlot);
        assertEquals("JOB CANCELED", Text(H.Top(), R.id.txtReason));
    }

    @Test
    public void UnansweredOfferTimesOutAfterTwentySeconds() {
        LoggedIn();
        Offer(JOB);
        assertEquals("Accept", Text(H.Top(), R.id.CmdOL1));
        H.Until("time out", 30, () -> Stub.Received().stream().anyMatch(p -> p.contains("St=TO")));
        H.Until("replot", 10, () -> H.Top() instanceof srnRePlot);
        assertEquals("TIMED OUT", Text(H.Top(), R.id.txtReason));
    }

    @Test
    public void ServerForcesNoShowReturnUpdateAndPob() {
        LoggedIn();
        srnOnRoute r = Accepted(JOB);
        Stub.Push("UJB=501|JID=501|Pick1=14 High St|Pick3=1|Dest1=Station Approach|Dest3=2|Time=ASAP|CustName=Mr Brown|Tarf=1|CTyp=Saloon|GPFlags=");
        H.Until("updated job", 10, () -> Text(r, R.id.jbPick1).equals("14 High St"));
        Stub.Push("CMD=FN");
        Sent("St=NS");
        H.Until("on route closed", 10, () -> H.Find(srnOnRoute.class) == null);
        Accepted(JOB);
        Stub.Push("CMD=FJ");
        Sent("St=WC");
        H.Until("replot", 10, () -> H.Top() instanceof srnRePlot);
        Click(H.Top(), R.id.CmdReplot);
        Accepted(JOB);
        Stub.Push("CMD=FP");
        H.Until("POB", 10, () -> H.Top() instanceof srnPOB);
    }

    @Test
    public void OnRouteNoShowAndReturnJobFromTheMenu() {
        LoggedIn();
        Menu(Accepted(JOB), R.id.mnuornoshow);
        Sent("St=NS");
        assertEquals("No Show", ShadowToast.getTextOfLatestToast());
        H.Until("on route closed", 10, () -> H.Find(srnOnRoute.class) == null);
        Menu(Accepted(JOB), R.id.mnuorreturn);
        Sent("St=WC");
        H.Until("replot", 10, () -> H.Top() instanceof srnRePlot);
        assertEquals("JOB RETURNED", Text(H.Top(), R.id.txtReason));
    }

    @Test
    public void RingBackFromTheMenuOnAMultiPickJobLeadsToTheFirstPickup() {
        LoggedIn();
        srnOnRoute r = Accepted(JOB.replace("Dest1", "MP1=4 Low Rd|Dest1") + "Rb");
        Menu(r, R.id.mnuorringback);
        Sent("St=RB");
        assertEquals("1st Pickup", Text(r, R.id.CmdBut1));
        H.Later(6);
        Click(r, R.id.CmdBut1);
        assertEquals("Final POB", Text(r, R.id.CmdBut1));
        assertSame(r, H.Top());
    }

    @Test
    public void ShowingThePickupAfterPobLeavesThePickupFenceAlone() {
        LoggedIn();
        H.Fix(51.5, -0.12, 0);
        srnOnRoute r = Accepted(JOB.replace("Tarf=1", "PUTyp=RH|PLc=51.5,-0.12|Tarf=1"));
        H.Later(16);                        // a poll at the pickup arms auto POB
        Click(r, R.id.CmdBut1);
        H.Until("POB", 10, () -> H.Top() instanceof srnPOB);
        Menu(H.Top(), R.id.mnupobShowPick);
        H.Until("the pickup", 10, () -> H.Top() instanceof srnOnRoute);
        H.Fix(51.51, -0.12, 10);
        H.Later(100);
        assertEquals(1, Stub.Received().stream().filter(p -> p.contains("St=POB")).count());
        H.Fix(51.52, -0.12, 10);
        assertTrue(H.Pipe.mgps.GetDistanceTravelled() > 0.6);    // the trip was not reset
    }

    @Test
    public void DestinationScreenRecreatedKeepsOneCountdown() {
        LoggedIn();
        Menu(Pob(JOB), R.id.mnupobcdest);
        H.Until("destination", 10, () -> H.Top() instanceof srnSelDest);
        H.Screens.get(H.Screens.size() - 1).recreate();
        Click(H.Top(), R.id.CmdSelDest2);
        ShadowLog.clear();
        H.Later(2);
        try { Thread.sleep(1500); } catch (InterruptedException e) { }
        H.Pump();
        assertTrue(ShadowLog.getLogsForTag("Easybook").stream().noneMatch(l -> l.msg.startsWith("Tick")));
    }

    @Test
    public void PickupTimeInTheTwelveOClockHourCountsFromNoon() {
        ClsJob j = new ClsJob();
        j.PTime = "12:30";
        long expect = java.time.Duration.between(java.time.LocalTime.now(), java.time.LocalTime.of(12, 30)).toMinutes();
        if (expect > 12 * 60) expect -= 24 * 60;
        if (expect < -12 * 60) expect += 24 * 60;
        assertEquals(expect, j.CheckJobTime(), 1);
    }

    @Test
    public void SignedClearSendsTheSignatureAndTheJobIsReviewed() {
        LoggedIn();
        Pob(JOB + "+sg");
        ClearPob();
        H.Until("signature", 10, () -> H.Top() instanceof CaptureSignature);
        CaptureSignature sig = (CaptureSignature) H.Top();
        View pad = ((FrameLayout) sig.findViewById(R.id.sigPad)).getChildAt(0);
        pad.layout(0, 0, 240, 80);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 60, 0));
        ((EditText) sig.findViewById(R.id.sigName)).setText("Brown");
        Click(sig, R.id.sigOK);
        String signed = Sent("Ty=Signature");
        assertTrue(signed.contains("signed=Brown"));
        String rows = signed.substring(signed.indexOf("SData=") + 6).split("\\|")[0];
        for (String row : rows.split("\u0007")) assertEquals(H.App.GetJob().SigDataWidth, row.length());
        H.Until("POB", 10, () -> H.Top() instanceof srnPOB);
        ClearPob();
        Sent("St=Cl");
        H.Until("plotting", 10, () -> H.Top() instanceof srnPlotting);
        Menu(H.Top(), R.id.mnummJobReview);
        H.Until("review", 10, () -> H.Top() instanceof srnReview);
        assertNotNull(Launcher.ByText(H.Top().getWindow().getDecorView(), "To:Station Approach Station", false));
        assertNotNull(Launcher.ByText(H.Top().getWindow().getDecorView(), "COMPLETE", false));
    }

    @Test
    public void JobInProgressComesBackAfterARestart() {
        LoggedIn();
        Accepted(JOB);
        H = H.Restart();
        H.Until("job resumed", 30, () -> H.Top() instanceof srnOnRoute);
        assertEquals("12 High St", Text(H.Top(), R.id.jbPick1));
    }

    @Test
    public void StreetWorkPicksADestinationAndClears() {
        srnPlotting p = LoggedIn();
        Menu(p, R.id.mnummStreet);
        Sent("Ty=Ev|St=SW");
        H.Until("destination", 10, () -> H.Top() instanceof srnSelDest);
        Row(H.Top(), "Airport");
        Click(H.Top(), R.id.CmdSelDest1);
        Sent("St=SW|Ar=3");
        H.Until("street work", 10, () -> H.Top() instanceof srnStreetwork);
        srnStreetwork s = (srnStreetwork) H.Top();
        assertEquals("Airport", Text(s, R.id.txtStatus));
        H.Until("street tariff", 10, () -> H.App.GetJob().JobTariff != null);
        RoboMenu m = new RoboMenu(s);       // the tariff has extra 1 only
        s.onCreateOptionsMenu(m);
        assertNotNull(m.findItem(R.id.mnupobExtra1));
        assertNull(m.findItem(R.id.mnupobExtra2));
        Click(s, R.id.CmdSW1);
        Sent("St=SC|Ar=3");
        H.Later(2);
        Click(s, R.id.CmdSW1);
        H.Later(2);
        Click(s, R.id.CmdSW1);
        assertTrue(Sent("St=Cl").contains("Jtyp=SW"));
    }

    @Test
    public void CardPaymentIsSentAndTheServersDeclineShown() {
        LoggedIn();
        srnPOB p = Pob(JOB);
        Menu(p, R.id.mnupobCCard);
        H.Until("card screen", 10, () -> H.Top() instanceof scnCreditCard);
        scnCreditCard c = (scnCreditCard) H.Top();
        Click(c, R.id.text2);
        Keypad("4111111111111111");
        Keypad("1229");
        Keypad("123");
        H.Until("card screen back", 10, () -> H.Top() == c);
        Click(c, R.id.text10);
        Keypad("12.50");
        H.Until("card screen back", 10, () -> H.Top() == c);
        assertEquals("4111 1111 1111 1111", Text(c, R.id.text2));
        assertEquals("\u00A312.50", Text(c, R.id.text10));
        Click(c, R.id.CmdSelDest1);
        assertTrue(Sent("Ty=CCProc").contains("Fare=12.50"));
        H.Until("decline", 10, () -> Text(c, R.id.tvStatus).startsWith("DECLINED"));
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) assertFalse(l.msg, l.msg.contains("4111111111111111"));
        Click(c, R.id.text10);
        Keypad("");                         // no fare: the total goes with it
        H.Until("card screen back", 10, () -> H.Top() == c);
        assertEquals("\u00A30.00", Text(c, R.id.text12));
    }

    @Test
    public void PriceByMilesAndStripeAreAnsweredByTheServer() {
        LoggedIn();
        srnPOB p = Pob(JOB);
        H.Fix(51.5, -0.12, 15);
        H.Fix(51.54, -0.12, 15);
        Menu(p, R.id.mnuMeterPrice);
        assertTrue(Sent("Ty=PrbyMls").contains("ChgDist=2.76"));
        H.Until("price", 10, () -> "5.53".equals(H.App.GetJob().PricedAt));
        Menu(p, R.id.mnupobStripe);
        Sent("req=Srp");
        H.Until("stripe answer", 10, () -> H.App.GetJob().StripeState == 1 && !H.App.GetJob().StripeOK);
        Menu(p, R.id.mnupobCCard);
        H.Until("card screen", 10, () -> H.Top() instanceof scnCreditCard);
        assertEquals("Card Details Not Sent", Text(H.Top(), R.id.text4));
    }
}
