/*
 * Tests exit, reset-all, the system settings screen and the driver options from the start screen,
 * plus two job-screen cases. Settings opens system settings in two presses: the first press of the
 * system options button brings the System Pin keypad, the pin is typed, and a second press opens
 * srnSettings. Ticks are checked by leaving a screen with back and reading APPEasybook.PREFS_NAME
 * preferences. The last entry of H.Outside is read as the latest intent sent out of the app.
 */
package datamaster.co.uk.easybook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Exit, reset, night/day, the settings screens, and slips mended on the job screens. */
public class MainTest extends HostTest {

    private srnSettings Settings(easybook e) {
        Click(e, R.id.CmdSystOpts);
        assertEquals("System Pin", Text(H.Top(), R.id.KeyHeading));
        Keypad("1234");
        Click(e, R.id.CmdSystOpts);
        H.Until("settings", 10, () -> H.Top() instanceof srnSettings);
        return (srnSettings) H.Top();
    }

    @Test
    public void ExitTellsTheServerTheUnitGoesOff() {
        easybook e = Registered();
        Click(e, R.id.CmdExit);
        // Exit sends the OFF status as an event packet before the start screen finishes.
        assertTrue(Sent("St=OFF").startsWith("Ty=Ev"));
        assertTrue(e.isFinishing());
    }

    @Test
    public void ResetAllDeletesTheSavedFiles() {
        easybook e = Registered();
        assertNotNull(H.App.PacketLoad("Area.dmp"));
        // The reset goes through the options-menu handler with a fake menu item, so no menu needs
        // to be shown.
        e.onOptionsItemSelected(new RoboMenuItem(R.id.mnuMReset));
        // Each of the three saved packets is gone, and the file name is the assertion message so a
        // failure names it.
        for (String f : new String[] {"SysSetup.dmp", "Area.dmp", "Mess.dmp"}) assertNull(f, H.App.PacketLoad(f));
        assertEquals("", H.App.CompKEY);
        assertTrue(e.isFinishing());
    }

    @Test
    public void SystemSettingsSaveTheirTicksDownloadAndTestSatNav() {
        easybook e = Registered();
        srnSettings s = Settings(e);
        ((CheckBox) s.findViewById(R.id.chkMeter)).setChecked(true);
        // Clearing the received list means the two requests below must come from the download
        // press, not from registration.
        Stub.Received().clear();
        Click(s, R.id.CmdMDownload);
        Sent("req=Areas");
        Sent("req=Settings");
        Click(s, R.id.CmdTestSatNav);
        // Expects the navigation address built from 51.5, -0.1, with seven decimals.
        assertEquals("google.navigation:ll=51.5000000,-0.1000000", H.Outside.get(H.Outside.size() - 1).getData().toString());
        // With LocNavGeo set and activities checked, the same press shows a toast instead of
        // leaving the app.
        H.App.Settings.LocNavGeo = true;
        shadowOf(H.App).checkActivities(true);         // no navigation app on this unit
        Click(s, R.id.CmdTestSatNav);
        assertEquals("Navigator Not Found", ShadowToast.getTextOfLatestToast());
        // Leaving by back saves the ticked meter box as LocMeterLine.
        s.onBackPressed();
        assertTrue(H.App.getSharedPreferences(APPEasybook.PREFS_NAME, 0).getBoolean("LocMeterLine", false));
    }

    @Test
    public void DriverOptionsSaveTheirTicksTestSpeechAndSwitchNightAndDay() {
        easybook e = Registered();
        Click(e, R.id.CmdDvrOpts);
        H.Until("options", 10, () -> H.Top() instanceof srnSetDvrOpts);
        srnSetDvrOpts o = (srnSetDvrOpts) H.Top();
        Click(o, R.id.CmdTestTTS);
        // The phrase is heard in lower case.
        assertEquals("speech test", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Day style is stored both in the app and in preferences under Scr_Style. The options
        // screen is then rebuilt, so the test waits for a new instance before reading it again.
        Click(o, R.id.CmdCHDayNi);
        assertEquals(R.style.Theme_Day, H.App.ScrStyle);
        assertEquals(R.style.Theme_Day, H.App.getSharedPreferences(APPEasybook.PREFS_NAME, 0).getInt("Scr_Style", 0));
        H.Until("options again", 10, () -> H.Top() instanceof srnSetDvrOpts && H.Top() != o);
        srnSetDvrOpts o2 = (srnSetDvrOpts) H.Top();
        ((CheckBox) o2.findViewById(R.id.chkwakeMsg)).setChecked(false);
        // The read defaults to true, so the check fails unless leaving actually saved WakeMsg as
        // false.
        o2.onBackPressed();
        assertFalse(H.App.getSharedPreferences(APPEasybook.PREFS_NAME, 0).getBoolean("WakeMsg", true));
    }

    @Test
    public void SettingsScreenCarChangeTakesTheCar() {
        easybook e = Registered();
        // The car change button on the settings screen requests car 14 and takes its number and
        // detail.
        Click(Settings(e), R.id.CmdMChCar);
        Keypad("14");
        Sent("req=Car 14");
        H.Until("car 14", 10, () -> H.App.CarNum == 14);
        assertEquals("Toyota Prius Blue", H.App.CarDetail);
    }

    @Test
    public void ChangedDestinationIsReviewedByItsArea() {
        LoggedIn();
        srnPOB p = Pob(JOB);
        // Choosing Airport as the new destination sends POB with area 3 and stores "3" as the
        // job's Dest3.
        Menu(p, R.id.mnupobcdest);
        H.Until("destination", 10, () -> H.Top() instanceof srnSelDest);
        Row(H.Top(), "Airport");
        Click(H.Top(), R.id.CmdSelDest1);
        Sent("St=POB|Ar=3");
        assertEquals("3", H.App.GetJob().Dest3);
        H.Until("POB again", 10, () -> H.Top() == p);
        // Once the job is cleared, its review shows "To: Airport". The full screen dump is the
        // failure message.
        ClearPob();
        H.Until("plotting", 10, () -> H.Top() instanceof srnPlotting);
        Menu(H.Top(), R.id.mnummJobReview);
        H.Until("review", 10, () -> H.Top() instanceof srnReview);
        assertNotNull(Launcher.Screen(H.Top()), Launcher.ByText(H.Top().getWindow().getDecorView(), "To: Airport", false));
    }

    @Test
    public void ExtraOneIsOfferedByATariffWithExtraOneOnly() {
        LoggedIn();
        Pob(JOB);
        // Once the tariff mode is 2, the POB options menu built onto a fake menu has Extra 1 and
        // clear items but no Extra 2.
        H.Until("tariff", 10, () -> H.App.GetJob().TariffMode == 2);
        RoboMenu m = new RoboMenu(H.Top());
        H.Top().onCreateOptionsMenu(m);
        assertNotNull(m.findItem(R.id.mnupobExtra1));
        assertNotNull(m.findItem(R.id.mnupobExtraClr));
        assertNull(m.findItem(R.id.mnupobExtra2));
    }
}
