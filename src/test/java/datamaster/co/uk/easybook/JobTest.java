package datamaster.co.uk.easybook;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import org.junit.Test;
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
        assertTrue(Sent("Ty=Signature").contains("signed=Brown"));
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
