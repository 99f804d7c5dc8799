/*
 * Exercises choosing a car and a driver through the keypad, and the checks made by the Log In
 * button. Choose presses a start-screen button and types the number on the keypad it opens. LogIn
 * chains registration, car 12, a driver and the Log In press. The refusals are checked in order:
 * no download, no car, no driver, then no link, each with its own toast. The last test closes the
 * stub and starts a new one on the same port and data folder, so a status queued while offline is
 * sent on reconnect.
 */
package datamaster.co.uk.easybook;

import static org.junit.Assert.*;

import java.nio.file.Paths;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import stubs.DispatchStub;

public class LoginTest extends HostTest {

    private void Choose(easybook e, int button, String number) {
        Click(e, button);
        Keypad(number);
    }

    @Test
    public void CarAndDriverComeFromTheServerAndAnUnknownNumberChangesNothing() {
        easybook e = Registered();
        Choose(e, R.id.CmdCHCar, "12");
        H.Until("car 12", 10, () -> Text(e, R.id.tvCarType).equals("Skoda Octavia Silver"));
        assertEquals("Car 12", Text(e, R.id.tvCarnum));
        Choose(e, R.id.CmdCHDvr, "7");
        H.Until("driver 7", 10, () -> Text(e, R.id.tvDriverD).equals("John Smith"));
        // The stub has no car 99. After the request goes out and time passes, the screen still
        // shows car 12 with its type.
        Choose(e, R.id.CmdCHCar, "99");
        Sent("req=Car 99");
        H.Later(2);
        assertEquals("Car 12", Text(e, R.id.tvCarnum));
        assertEquals("Skoda Octavia Silver", Text(e, R.id.tvCarType));
        // The chosen car's details were saved as NFOCar.dmp.
        assertNotNull(H.App.PacketLoad("NFOCar.dmp"));
    }

    @Test
    public void LoginRefusesInTurnDownloadCarDriverAndLink() throws Exception {
        easybook e = H.Start(easybook.class);
        H.Until("key keypad", 10, () -> H.Top() instanceof MKeypad);
        // Log In is pressed while the key keypad is still waiting, so the first refusal is for the
        // missing download.
        Click(e, R.id.CmdLogin);
        assertEquals("Please Download", ShadowToast.getTextOfLatestToast());
        Keypad("12345");
        H.Until("Data Available", 30, () -> "Data Available".equals(H.App.SysStatus));
        Click(e, R.id.CmdLogin);
        assertEquals("Select Car", ShadowToast.getTextOfLatestToast());
        Choose(e, R.id.CmdCHCar, "12");
        H.Until("car", 10, () -> H.App.OKCar);
        Click(e, R.id.CmdLogin);
        assertEquals("Select Driver", ShadowToast.getTextOfLatestToast());
        Choose(e, R.id.CmdCHDvr, "7");
        H.Until("driver", 10, () -> H.App.OKDvr);
        // Closing the stub drops the link, so Log In is refused even with a car and a driver
        // chosen.
        Stub.Close();
        H.Until("link down", 10, () -> !H.App.OKSignal);
        Click(e, R.id.CmdLogin);
        assertEquals("Wait For Connection", ShadowToast.getTextOfLatestToast());
    }

    /** Registers, takes car 12 and the driver, and presses Log In. */
    private void LogIn(String driver) {
        easybook e = Registered();
        Choose(e, R.id.CmdCHCar, "12");
        Choose(e, R.id.CmdCHDvr, driver);
        H.Until("car and driver", 10, () -> H.App.OKDvr && H.App.OKCar);
        Click(e, R.id.CmdLogin);
    }

    @Test
    public void DriverWithPinLogsInAfterThePinAndPlots() {
        // Driver 8 has a pin, so a keypad asks for it, while driver 7 in the next test goes
        // straight to plotting.
        LogIn("8");
        H.Until("pin keypad", 10, () -> H.Top() instanceof MKeypad);
        assertEquals("Enter Pin", Text(H.Top(), R.id.KeyHeading));
        Keypad("4321");
        H.Until("plotting", 10, () -> H.Top() instanceof srnPlotting);
        assertTrue(Sent("Ty=INFO").contains("Dvr=8"));
        // The plot status packet carries a sequence field.
        assertTrue(Sent("St=Pl").contains("Sq="));
    }

    @Test
    public void DriverWithoutPinLogsInAtOnce() {
        LogIn("7");
        H.Until("plotting", 10, () -> H.Top() instanceof srnPlotting);
        Sent("St=Pl");
    }

    @Test
    public void SequencedPacketIsSentAgainAfterReconnect() throws Exception {
        Registered();
        Stub.Close();
        H.Until("link down", 10, () -> H.App.ConnectStatus == 0);
        // An info client is bound to the top screen with a receiver that ignores every broadcast,
        // and H.Pump runs pending work before the BK status is sent during the outage.
        ClsEasybookInf inf = new ClsEasybookInf();
        inf.BindMe(H.Top(), new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context c, android.content.Intent i) { }
        });
        H.Pump();
        inf.StatusUpdate("BK", "2");
        // A fresh stub on port 10555 with the same data stands in for the closed one. The BK
        // packet it receives carries Sq=1.
        Stub = new DispatchStub(10555, Paths.get("stubs/data"));
        Stub.Start();
        assertTrue(Sent("St=BK").contains("Sq=1"));
    }
}
