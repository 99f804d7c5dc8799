/*
 * Checks registration against the stub dispatch server. A known key sends Key and Con packets, and
 * then the start screen and the app fill in with the company, an area name, a message, the system
 * pin and a live link, with the setup packet saved. An unknown key leaves no setup packet and
 * shows the refusal as a toast.
 */
package datamaster.co.uk.easybook;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LinkTest extends HostTest {

    @Test
    public void KnownKeyRegistersLinksAndDownloads() {
        easybook e = Registered();
        assertTrue(Sent("Ty=Key").contains("key= 12345"));
        assertTrue(Sent("Ty=Con").contains("Cid=77"));
        H.Until("company shown", 10, () -> Text(e, R.id.txtCName).equals("Demo Cars Ltd"));
        assertEquals("Springfield", Text(e, R.id.txtCTown));
        assertEquals("EB01 Licenced To", Text(e, R.id.tvLiTo));
        assertEquals("Data Available", Text(e, R.id.txtStatus));
        assertEquals("Town Centre", H.App.GetAreaName(1));
        assertEquals("Running Late", H.App.GetMessage(1));
        assertEquals("1234", H.App.Settings.SysPin);
        assertEquals(3, H.App.ConnectStatus);
        assertTrue(H.App.OKSignal);
        assertNotNull(H.App.PacketLoad("SysSetup.dmp"));
    }

    @Test
    public void UnknownKeyIsRefused() {
        H.Start(easybook.class);
        Keypad("999");
        H.Until("refusal", 10, () -> "Key Refused".equals(H.App.SysStatus));
        assertNull(H.App.PacketLoad("SysSetup.dmp"));
        // Lets time pass so the refusal toast has been shown before it is read.
        H.Later(1);
        assertEquals("Key Refused", ShadowToast.getTextOfLatestToast());
    }
}
