/*
 * Covers a logged-in driver waiting for work. Stub.Push sends server packets, and Sent checks what
 * the app answers. Screens are taken from H.Top or H.Find and driven with Row, which picks a list
 * row by its text, and with Click and Menu. The meter line is driven by battery readings from
 * H.Power after the local options are set with Local. Overlays answer with CmdOL1 and CmdOL2, and
 * panic is reached both from a Z gesture built point by point and from the overlay's first button.
 */
package datamaster.co.uk.easybook;

import static org.junit.Assert.*;

import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.BatteryManager;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Waiting for work: plotting, bidding, the forecast, the meter line, messages and panic. */
public class WaitingTest extends HostTest {

    @Test
    public void PlottingShowsTheStackPromptsAndPlotsAreasAndZones() {
        srnPlotting p = LoggedIn();
        // The wait ends once area 3 reports 3 jobs from the pushed stack.
        Stub.Push("S1=3|=1,3,2|=2,1,1|=3,1,4");
        H.Until("stack", 10, () -> H.App.GetArea(3).Jobs == 3);
        srnPlotting shown = (srnPlotting) H.Top();
        // The plotting screen shows the requirement as Req:+3.
        assertNotNull(Launcher.ByText(shown.getWindow().getDecorView(), "Req:+3", false));
        H.Later(2);
        // Either wording is accepted, Town Centre or Airport.
        String prompt = Text(H.Top(), R.id.TxtHeader);
        assertTrue(prompt, prompt.contains("Car Needed Town Centre") || prompt.contains("Cars Needed Airport"));
        // Station with the first plot button sends area 2 and carries driver 7 from the login.
        Row(H.Top(), "Station");
        Click(H.Top(), R.id.CmdPlot1);
        assertTrue(Sent("St=Pl|Ar=2").contains("Dvr=7"));
        // A pushed zone makes the app plot itself in area 4 and take it as its current area.
        Stub.Push("ZON=4");
        assertTrue(Sent("St=Pl|Ar=4").contains("Sq="));
        assertEquals(4, H.App.CurrentArea);
    }

    @Test
    public void PlottingMenuBreakReplotAndLogOff() {
        srnPlotting p = LoggedIn();
        // Break sends BK and shows the replot screen with ON BREAK. Replot returns to plotting,
        // from where log off sends LO and goes back to the start screen.
        Menu(p, R.id.mnummbreak);
        Sent("St=BK");
        H.Until("replot", 10, () -> H.Top() instanceof srnRePlot);
        assertEquals("ON BREAK", Text(H.Top(), R.id.txtReason));
        Click(H.Top(), R.id.CmdReplot);
        H.Until("plotting again", 10, () -> H.Top() instanceof srnPlotting);
        Menu(H.Top(), R.id.mnummLogoff);
        Sent("St=LO");
        H.Until("main screen", 10, () -> H.Top() instanceof easybook);
    }

    @Test
    public void PlottingMenuTicketVoiceCallAndSchoolWork() {
        srnPlotting p = LoggedIn();
        Menu(p, R.id.mnummReqVoice);
        // A voice request dials the base number.
        assertEquals("tel:01234567890", H.Outside.get(H.Outside.size() - 1).getData().toString());
        Menu(p, R.id.mnummReqTicket);
        // The ticket request asks for a number, sends a request for ticket 55, shows that job in
        // an overlay and keeps 55.
        assertEquals("Enter Ticket Number", Text(H.Top(), R.id.KeyHeading));
        Keypad("55");
        Sent("req=Tkt 55");
        H.Until("the ticket's job", 10, () -> H.Top() instanceof MsgOverlay);
        assertEquals(55, H.App.JBTicketReq);
        // The overlay's second button leads to replot.
        Click(H.Top(), R.id.CmdOL2);
        H.Until("replot", 10, () -> H.Top() instanceof srnRePlot);
        Click(H.Top(), R.id.CmdReplot);
        // H.Find reaches the plotting screen even when it is not on top.
        Menu(H.Find(srnPlotting.class), R.id.mnummSchool);
        // School work sends SCH, and the replot screen shows SCHOOL WORK.
        Sent("St=SCH");
        H.Until("replot", 10, () -> H.Top() instanceof srnRePlot);
        assertEquals("SCHOOL WORK", Text(H.Top(), R.id.txtReason));
    }

    @Test
    public void LogOffViaBaseWaitsForTheBaseThenLogsItselfOff() {
        srnPlotting p = LoggedIn();
        // With CIBLogoff, log off first sends Msg102 and stays on plotting. Only after 61 s does
        // the app send LO and return to the start screen.
        H.App.Settings.CIBLogoff = true;
        Menu(p, R.id.mnummLogoff);
        Sent("St=Msg102");
        assertTrue(H.Top() instanceof srnPlotting);
        H.Later(61);
        Sent("St=LO");
        H.Until("main screen", 10, () -> H.Top() instanceof easybook);
    }

    @Test
    public void AreaBidSendsBIForTheChosenArea() {
        srnPlotting p = LoggedIn();
        Stub.Push("S1=2|=2,1,2|=3,1,2");
        // The wait ends once area 3 reports 1 job from the pushed stack.
        H.Until("stack", 10, () -> H.App.GetArea(3).Jobs == 1);
        // The third plot button opens bidding, and choosing Airport then bidding sends BI for area
        // 3.
        Click(p, R.id.CmdPlot3);
        H.Until("bidding", 10, () -> H.Top() instanceof srnBidding);
        Row(H.Top(), "Airport");
        Click(H.Top(), R.id.CmdBid1);
        Sent("St=BI|Ar=3");
    }

    @Test
    public void JobBidFromTheServersBidList() {
        srnPlotting p = LoggedIn();
        Stub.Push("SET=2|Set=XXXYDSXFTXXXX05XXXXXXXSXX422XXXXXL#SBidJob|SysPin=1234|Vers=2|MMS=3|MMW=3");
        // The wait ends when the pushed settings have turned job bidding on.
        H.Until("job bidding", 10, () -> H.App.Settings.EnableJobBidding);
        // Each entry ends with char 16 and has fields split by '~'. The first entry has an empty
        // reference and the second is 901.
        Stub.Push("BID=" + "~10:00~2 Mill Lane~1~3~+A~Saloon" + (char) 16 + "901~10:30~5 Mill Lane~1~3~+A~Saloon" + (char) 16);
        H.Until("bid list", 10, () -> H.App.CurJobBidList.contains("901"));
        Click(p, R.id.CmdPlot3);
        H.Until("bidding", 10, () -> H.Top() instanceof srnBidding);
        Click(H.Top(), R.id.CmdBid3);
        H.Until("job bidding", 10, () -> H.Top() instanceof srnBidding2);
        Row(H.Top(), "2 Mill Lane, Town Centre");   // a job without a reference selects nothing
        // Bidding on the 901 row sends its reference in the Ar field.
        Row(H.Top(), "Job Ref:901");
        Click(H.Top(), R.id.CmdBid1);
        Sent("St=BI|Ar=901");
    }

    @Test
    public void ForecastScreenShowsTheServersS4AndS5() {
        srnPlotting p = LoggedIn();
        Stub.Push("S4=2,1,3,1,1,0");
        Stub.Push("S5=1,2,3,4,5,6,7,8");
        // Both S4 and S5 must have arrived before the forecast is opened from the bidding screen's
        // third button.
        H.Until("forecast data", 10, () -> H.App.S5DataRx && H.App.S4DataRx);
        Click(p, R.id.CmdPlot3);
        H.Until("bidding", 10, () -> H.Top() instanceof srnBidding);
        Click(H.Top(), R.id.CmdBid3);
        H.Until("forecast", 10, () -> H.Top() instanceof srnFuture);
        String shown = Launcher.Screen(H.Top());
        // Expects a 15-30 band and no no-data text. The whole screen dump is the failure message.
        assertTrue(shown, shown.contains("15-30") && !shown.contains("No Data Received Yet"));
    }

    @Test
    public void MeterLineOffersOutOfCarAndMovingFastGoesToStreetWork() {
        srnPlotting p = LoggedIn();
        // Both local options are on before any power reading.
        Local("LocMeterLine", true);
        Local("LocAutoStreet", true);
        H.Power(BatteryManager.BATTERY_PLUGGED_USB);   // first reading
        H.Power(0);
        H.Power(BatteryManager.BATTERY_PLUGGED_AC);    // meter on
        H.Until("the offer", 10, () -> H.Top() instanceof MsgOverlay);
        assertTrue(H.App.IsMeterOn);
        // The offer's second button reads Out Of Car, and pressing it marks the driver out of car.
        assertEquals("Out Of Car", Text(H.Top(), R.id.CmdOL2));
        Click(H.Top(), R.id.CmdOL2);
        assertTrue(H.App.IsOutOfCar);
        // A fix at speed 20 while out of car sends SW and opens street work.
        H.Fix(51.5, -0.12, 20);
        Stub.Push("PRM=Drive safely");
        Sent("St=SW");
        H.Until("street work", 10, () -> H.Find(srnStreetwork.class) != null);
        // Losing power turns the meter off.
        H.Power(0);
        assertFalse(H.App.IsMeterOn);
    }

    @Test
    public void OfferWithdrawnByTheMeterLeavesNoOfferBehind() {
        srnPlotting p = LoggedIn();
        Local("LocMeterLine", true);
        H.App.Settings.CIBLogoff = true;
        Menu(p, R.id.mnummLogoff);                      // waiting for the base: no out of car prompt
        H.Power(BatteryManager.BATTERY_PLUGGED_USB);   // first reading
        H.Power(0);
        // The job offer is up when the meter comes on.
        Offer(JOB);
        H.Power(BatteryManager.BATTERY_PLUGGED_AC);    // meter on
        // The meter coming on while offered sends RZ, closes the offer and sets MsgType back to 0.
        Sent("St=RZ");
        H.Until("offer closed", 10, () -> !(H.Top() instanceof MsgOverlay));
        assertEquals(0, H.App.MsgType);
    }

    @Test
    public void MessagesOfEachTypeAndTheirReplies() {
        LoggedIn();
        Stub.Push("MSG=1|Text=All cars to the station");
        H.Until("global", 10, () -> H.Top() instanceof MsgOverlay);
        // A global message shows its heading and body, and the first button closes it.
        assertEquals("Global", Text(H.Top(), R.id.msgheading));
        assertEquals("All cars to the station", Text(H.Top(), R.id.msgbody));
        Click(H.Top(), R.id.CmdOL1);
        H.Until("closed", 10, () -> !(H.Top() instanceof MsgOverlay));

        Stub.Push("MSG=3|Text=Can you do the airport run?");
        H.Until("question", 10, () -> H.Top() instanceof MsgOverlay);
        // A question answered with the first button sends res=Yes.
        assertEquals("Question", Text(H.Top(), R.id.msgheading));
        Click(H.Top(), R.id.CmdOL1);
        Sent("Ty=Rp|res=Yes");

        Stub.Push("MSG=4|Text=");
        H.Until("voice request", 10, () -> H.Top() instanceof MsgOverlay);
        // A voice request declined with the second button sends res=No.
        assertEquals("Take Call", Text(H.Top(), R.id.msgheading));
        Click(H.Top(), R.id.CmdOL2);
        Sent("Ty=Rp|res=No");

        // With customer calls enabled, a phone-number message offers Dial on the second button,
        // and the first button closes it.
        H.App.Settings.EnabledCustomerCall = true;
        Stub.Push("MSG=2|Text=PHONE NUMBER: 0770090012");
        H.Until("customer's number", 10, () -> H.Top() instanceof MsgOverlay && Text(H.Top(), R.id.msgbody).startsWith("PHONE"));
        assertEquals("Dial", Text(H.Top(), R.id.CmdOL2));
        Click(H.Top(), R.id.CmdOL1);

        Stub.Push("IMS=2|Text=Roadworks on the bypass");
        // An IMS packet goes to the info line, not to an overlay, and keeps its type.
        H.Until("info line", 10, () -> "Roadworks on the bypass".equals(H.App.Imsg));
        assertEquals(2, H.App.ImsgType);
    }

    @Test
    public void VoiceRequestAcceptedAnswersYesAndRingsTheBase() {
        LoggedIn();
        Stub.Push("MSG=4|Text=");
        H.Until("voice request", 10, () -> H.Top() instanceof MsgOverlay);
        // Accepting the call answers yes and dials the base number.
        Click(H.Top(), R.id.CmdOL1);
        Sent("Ty=Rp|res=Yes");
        assertEquals("tel:01234567890", H.Outside.get(H.Outside.size() - 1).getData().toString());
    }

    @Test
    public void CannedMessageIsSentFromTheServersList() {
        srnPlotting p = LoggedIn();
        Menu(p, R.id.mnummMessage);
        H.Until("messages", 10, () -> H.Top() instanceof srnSndMessage);
        // Choosing Stuck In Traffic sends Msg4 and shows a toast.
        Row(H.Top(), "Stuck In Traffic");
        Click(H.Top(), R.id.CmdCanMsg1);
        Sent("St=Msg4");
        assertEquals("Sending Message", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ZGestureOpensPanicAndPanicSendsPAN() {
        srnPlotting p = LoggedIn();
        Gesture z = new Gesture();
        ArrayList<GesturePoint> pts = new ArrayList<>();
        // Three straight segments through the corners (0,0), (200,0), (0,200) and (200,200), each
        // with 20 points 10 ms apart, then the last corner. That makes 61 points over 610 ms.
        float[][] corners = {{0, 0}, {200, 0}, {0, 200}, {200, 200}};
        long t = 0;
        for (int s = 0; s < 3; s++)
            for (int i = 0; i < 20; i++) {
                float f = i / 20f;
                pts.add(new GesturePoint(corners[s][0] + (corners[s + 1][0] - corners[s][0]) * f,
                        corners[s][1] + (corners[s + 1][1] - corners[s][1]) * f, t += 10));
            }
        pts.add(new GesturePoint(200, 200, t + 10));
        z.addStroke(new GestureStroke(pts));
        // The gesture goes straight to the plotting screen's handler, not through touch events.
        p.onGesturePerformed((GestureOverlayView) p.findViewById(R.id.gestures), z);
        H.Until("panic", 10, () -> H.Top() instanceof MsgOverlay);
        // The panic overlay's first button reads Panic and sends PAN.
        assertEquals("Panic", Text(H.Top(), R.id.CmdOL1));
        Click(H.Top(), R.id.CmdOL1);
        Sent("St=PAN");
    }
}
