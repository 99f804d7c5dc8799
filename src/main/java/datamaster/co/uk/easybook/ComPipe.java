/*
 * Keeps the unit's connection to the dispatch server as a long-lived service. A dedicated link
 * thread connects to the company address and sends a Con greeting. It then reads packets ended by
 * the EOT byte and posts each one to Handle on the main thread, where APPEasybook and the saved
 * .dmp files are updated and screens are told by package-local broadcasts. When the link drops,
 * the thread waits five seconds and tries again; while no company is registered, it asks for a key
 * instead. Outgoing packets go through one single-thread executor so writes keep their order, and
 * sequenced packets wait in Unacked until acknowledged. A one-second Tick on the main thread
 * drives GPS reports, countdowns and header refreshes.
 */
package datamaster.co.uk.easybook;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The link to the dispatch server. Every screen binds it through ClsEasybookInf. Network work runs
 * on background threads; what arrives is handed to the main thread, where APPEasybook is updated
 * and the screens are told by broadcast.
 */
public class ComPipe extends Service {

    public class LocalBinder extends Binder {
        ComPipe getService() {
            return ComPipe.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    public ClsGps2 mgps;
    /**
     * Car and driver numbers as text, for outgoing packets. The Lock values are the numbers that a
     * CAR or DVR packet must carry to be applied.
     */
    public String CarNumStr = "0", DvrNumStr = "0";
    public int CarNumLock, DvrNumLock;
    public String CurrentNet = "", CurrentCID = "";
    /**
     * When set, ShutDownPlease skips the OFF event.
     */
    public boolean quiet;

    /**
     * The byte that ends every packet read by ReadPacket.
     */
    private static final char EOT = 4;
    /**
     * POLL_SECS and LOGOFF_SECS count Tick calls, which come once a second. RETRY_MS is the link
     * thread's pause between connection attempts.
     */
    private static final int POLL_SECS = 15, LOGOFF_SECS = 60, RETRY_MS = 5000;
    private static final float MOBILE_SPEED = 2.5f;

    private APPEasybook App;
    private Handler Main;
    private ExecutorService Sender;
    /**
     * Written by the link thread and read from the main thread and from the Sender. It is volatile
     * so each thread sees the latest socket.
     */
    private volatile Socket Link;
    private volatile boolean Running;
    private Thread LinkThread;
    /**
     * Insertion order keeps resends in sequence order.
     */
    private final LinkedHashMap<Integer, ClsPacket> Unacked = new LinkedHashMap<>();
    /**
     * LastPlugged starts at -1, meaning no battery broadcast has been seen yet.
     */
    private int Sequence, Ticks, LogOffCount, LastPlugged = -1;
    private boolean GotSettings, KeyAsked;
    private ClsPacket NewCompany;
    /**
     * Matches the text Tick builds from two empty coordinates, so no GPSUPDATE goes out until a
     * position appears.
     */
    private String LastFix = ",";
    private ClsBluetooth Blue;

    @Override
    public void onCreate() {
        super.onCreate();
        App = (APPEasybook) getApplicationContext();
        Main = new Handler(Looper.getMainLooper());
        Sender = Executors.newSingleThreadExecutor();
        // Running must be true before StartLink, or the link loop would exit at once.
        Running = true;
        App.SetupAudio(this);
        // State saved from the last run is applied before the first connection attempt.
        RestoreFiles();
        mgps = new ClsGps2(this);
        PushStartGPS();
        // The battery action is sticky, so registering delivers the current state at once. That
        // first delivery only records LastPlugged.
        registerReceiver(BatteryRx, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        Blue = new ClsBluetooth();
        // A Bluetooth failure is logged and the service carries on.
        try { Blue.OpenBlue(App); } catch (Exception e) { Log.e("Easybook", "BT: " + e); }
        Main.postDelayed(Tick, 1000);
        StartLink();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Tell the screen that bound; easybook redraws on it.
        Main.post(() -> Broadcast("DMBOUND", ""));
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Stop();
        super.onDestroy();
    }

    public void setup() {
        UpdateStatus();
    }

    /** Starts GPS when location is allowed. */
    public void PushStartGPS() {
        // Without fine location permission GPS is left as it is; callers can call again once
        // permission is granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        mgps.Stop();
        mgps.Start();
    }

    // ====== Files ====== //
    private void RestoreFiles() {
        ClsPacket p = App.PacketLoad("SysSetup.dmp");
        if (p != null) App.SetupCompInfo(p);
        p = App.PacketLoad("Area.dmp");
        if (p != null) App.SetupAreaList(p);
        p = App.PacketLoad("Mess.dmp");
        if (p != null) App.SetupMessages(p);
        p = App.PacketLoad("NFOCar.dmp");
        // The lock takes App.CarNum as set by SetupCar, so later CAR packets must match the
        // restored car.
        if (p != null) { CarNumStr = App.SetupCar(p); CarNumLock = App.CarNum; }
        p = App.PacketLoad("NFODvr.dmp");
        if (p != null) { DvrNumStr = App.SetupDvr(p); DvrNumLock = App.DvrNum; }
    }

    private boolean Registered() {
        // Registered means a non-empty company address; the link loop waits on this.
        return App.CompIP != null && !App.CompIP.contentEquals("");
    }

    // ====== Registration ====== //
    /** Sends the company key to the registration host and applies its COMP or NOKEY answer. */
    public void SendKey() {
        final ClsPacket pk = new ClsPacket();
        pk.AddHeader("Ty", "Key");
        pk.AddHeader("key", App.CompKEY);
        pk.AddHeader("IMEI", App.DeviceIMEI);
        final String host = getString(R.string.RegHost);
        final int port = getResources().getInteger(R.integer.RegPort);
        App.SysStatus = "Checking Key";
        // The key exchange uses its own short-lived socket, with 10 s to connect and 20 s per
        // read, separate from the main link. The reply, or null on any I/O failure, is handled on
        // the main thread.
        new Thread(() -> {
            ClsPacket reply = null;
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), 10000);
                s.setSoTimeout(20000);
                Write(s, pk);
                reply = ReadPacket(s.getInputStream());
            } catch (IOException e) {
                Log.e("Easybook", "ME:Key host " + e);
            }
            final ClsPacket r = reply;
            Main.post(() -> KeyReply(r));
        }).start();
    }

    private void KeyReply(ClsPacket r) {
        // No reply at all means the host could not be reached; a reply whose header is not COMP is
        // a refusal.
        if (r == null || !r.Header.contentEquals("COMP")) {
            App.CompIP = "";
            KeyAsked = false; // the keypad asks again
            App.SysStatus = (r == null) ? "Key Host Not Found" : "Key Refused";
            App.ShowToastMsg = App.SysStatus;
            App.ShowToast = true;
            Broadcast("DATAUPDATE", "Key");
            return;
        }
        App.SetupCompInfo(r);
        // easybook clears the old company's data files on NewKey; the new company info is saved
        // once the new link is up.
        NewCompany = r;
        // Settings are requested again on the new company's first link.
        GotSettings = false;
        Broadcast("DMDatakey", "NewKey");
        // Closing the link makes the link thread reconnect at once, using the new company's
        // address.
        DoForceReconnect();
    }

    // ====== The link ====== //
    private void StartLink() {
        LinkThread = new Thread(this::RunLink, "ComPipeLink");
        LinkThread.start();
    }

    private void RunLink() {
        // Each pass is one connection attempt. The loop ends only when Stop clears Running.
        while (Running) {
            // While unregistered, the keypad is requested on every pass, but AskForKey opens it
            // only once until KeyReply resets KeyAsked.
            if (!Registered()) {
                Main.post(this::AskForKey);
                Sleep(RETRY_MS);
                continue;
            }
            // The address is read once per attempt, so a new company takes effect from the next
            // pass.
            String ip = App.CompIP;
            int port = App.CompPort;
            Main.post(() -> SetConnect(1));
            Socket s = new Socket();
            try {
                // There is a 10 s connect timeout but no read timeout. The read below blocks until
                // the server closes, a write fails, or DoForceReconnect closes the socket.
                s.connect(new InetSocketAddress(ip, port), 10000);
                Link = s;
                ClsPacket hello = new ClsPacket();
                hello.AddHeader("Ty", "Con");
                hello.AddHeader("Cid", App.CompID);
                hello.AddHeader("key", App.CompKEY);
                hello.AddHeader("IMEI", App.DeviceIMEI);
                Write(s, hello);
                // Posted after the greeting is written, so the resends and requests made in Linked
                // follow the greeting on the wire.
                Main.post(this::Linked);
                InputStream in = s.getInputStream();
                ClsPacket p;
                while ((p = ReadPacket(in)) != null) {
                    final ClsPacket got = p;
                    // Each packet is processed on the main thread, in arrival order.
                    Main.post(() -> Handle(got));
                }
            } catch (IOException | RuntimeException e) {
                Log.w("Easybook", "ME:Link " + e);
            }
            Close(s);
            // Cleared only if no newer socket has replaced this one.
            if (Link == s) Link = null;
            Main.post(this::Dropped);
            // Sleep returns early when interrupted, so DoForceReconnect cuts this wait short.
            if (Running) Sleep(RETRY_MS);
        }
    }

    private void AskForKey() {
        // Opens the keypad only once per refusal, and never after Stop.
        if (KeyAsked || !Running) return;
        App.SysStatus = "Not Registered";
        KeyAsked = true;
        App.KeyType = 1;
        Intent k = new Intent(this, MKeypad.class);
        // A service has no task of its own, so the activity needs NEW_TASK.
        k.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(k);
    }

    private void Linked() {
        SetConnect(2);
        // The new company's info is saved only once its link works.
        if (NewCompany != null) App.XSaveData("SysSetup.dmp", NewCompany);
        NewCompany = null;
        // Sequenced packets still waiting for their ACK go again, in order.
        for (ClsPacket p : Unacked.values()) PacketSend(p);
        // Areas and messages are requested until they are loaded; settings are requested until a
        // SET arrives during this run.
        if (!App.OKArea) Request("Areas");
        if (!App.OKMessage) Request("Messages");
        if (!GotSettings) Request("Settings");
        UpdateStatus();
        Broadcast("DATAUPDATE", "Link");
    }

    private void Dropped() {
        // Warns only when a working link was lost, not when a connection attempt failed.
        if (App.ConnectStatus >= 2) App.SignalLostWarn = true;
        SetConnect(0);
        UpdateStatus();
        Broadcast("DATAUPDATE", "Link");
    }

    private void SetConnect(int state) {
        App.ConnectStatus = state;
        UpdateStatus();
    }

    private void UpdateStatus() {
        if (!Registered()) {
            App.OKSignal = false;
            return;
        }
        // ConnectStatus is 0 for none, 1 for connecting, 2 for linked with the area list or
        // messages missing, and 3 for linked with both. For example, a link with areas but no
        // messages gives 2, Downloading, and OKSignal false.
        boolean linked = App.ConnectStatus >= 2;
        boolean data = App.OKArea && App.OKMessage;
        App.OKSignal = linked && data;
        // This only moves between 2 and 3; SetConnect alone sets 0, 1 or 2.
        if (linked) App.ConnectStatus = data ? 3 : 2;
        if (linked) App.SysStatus = data ? "Data Available" : "Downloading";
        else App.SysStatus = (App.ConnectStatus == 1) ? "Connecting" : "No Connection";
        // A fixed value for the header, not a measurement.
        App.SignalStrength = linked ? 31 : 0;
    }

    /** Drops the link and opens it again. */
    public void DoForceReconnect() {
        // Closing the socket ends the blocked read with an exception. The interrupt wakes the
        // thread if it is in its retry sleep.
        Close(Link);
        if (LinkThread != null) LinkThread.interrupt();
    }

    /** Unless quiet, tells the server the unit goes off; then closes everything and stops. */
    public void ShutDownPlease() {
        // Sent unsequenced. It is queued on Sender ahead of the close that Stop queues, so it is
        // written before the socket closes.
        if (!quiet && Link != null) {
            ClsPacket pk = new ClsPacket();
            pk.AddHeader("St", "OFF");
            pk.AddHeader("Dvr", DvrNumStr);
            pk.AddHeaderFront("Ty", "Ev");
            PacketSend(pk);
        }
        Stop();
        stopSelf();
    }

    private void Stop() {
        // Makes Stop run once; onDestroy after stopSelf finds Running already false.
        if (!Running) return;
        Running = false;
        Main.removeCallbacks(Tick);
        final Socket s = Link;
        // The close goes through Sender so that packets already queued are written first. shutdown
        // lets queued tasks finish but accepts no new ones.
        Sender.execute(() -> Close(s));
        Sender.shutdown();
        if (LinkThread != null) LinkThread.interrupt();
        // Each teardown step is guarded, so one failure does not skip the rest.
        try { unregisterReceiver(BatteryRx); } catch (Exception e) { }
        try { mgps.Stop(); } catch (Exception e) { }
        App.ConnectStatus = 0;
        App.OKSignal = false;
    }

    public void PacketSend(ClsPacket p) {
        final Socket s = Link;
        // With no link, or after Stop, the packet is dropped. Sequenced packets survive in
        // Unacked.
        if (s == null || Sender.isShutdown()) return;
        final String text = p.OutputString();
        Sender.execute(() -> {
            try {
                // ISO-8859-1 writes one byte per char, matching ReadPacket. A failed write closes
                // the socket, which ends the link thread's read and starts a reconnect.
                s.getOutputStream().write(text.getBytes("ISO-8859-1"));
            } catch (IOException e) {
                Close(s);
            }
        });
    }

    /** Adds a sequence number Sq; the packet is kept until the server ACKs it. */
    public void PacketSendSequenced(ClsPacket p) {
        // Numbers start at 1 for each run of the service. The packet is stored before sending, so
        // with no link it waits for the next Linked. For example, the third sequenced packet
        // carries Sq 3 and stays until an ACK whose body is 3.
        Sequence++;
        p.AddHeader("Sq", Sequence);
        Unacked.put(Sequence, p);
        PacketSend(p);
    }

    private void Request(String what) {
        ClsPacket pk = new ClsPacket();
        pk.AddHeader("Ty", "Rq");
        pk.AddHeader("req", what);
        PacketSend(pk);
    }

    /**
     * Writes directly on the calling thread. Used where the caller owns the socket, outside the
     * Sender.
     */
    private void Write(Socket s, ClsPacket p) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(p.OutputString().getBytes("ISO-8859-1"));
    }

    /** Reads up to EOT; null at the end of the stream. */
    static ClsPacket ReadPacket(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            // The EOT byte is not part of the packet. Bytes read before the stream ends without an
            // EOT are discarded.
            if (c == EOT) return new ClsPacket(buf.toString("ISO-8859-1"));
            buf.write(c);
        }
        return null;
    }

    private static void Close(Socket s) {
        try { if (s != null) s.close(); } catch (IOException e) { }
    }

    private static void Sleep(long ms) {
        // The interrupt is swallowed and sleeping has cleared the flag, so the caller simply
        // continues.
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }

    // ====== What the server sends ====== //
    private void Handle(ClsPacket p) {
        String body = p.Body;
        String head = p.Header;
        Log.i("Easybook", "ME:RX " + head + "=" + body);
        // Cases that break end with UpdateStatus and a DATAUPDATE broadcast carrying the header.
        // Cases that return do their own broadcasting, or none. Unknown headers are ignored.
        switch (head) {
            case "ACK":
                // The acknowledged packet leaves Unacked, so it is not resent.
                Unacked.remove(App.VAL(body));
                return;
            case "ARL":
                App.SetupAreaList(p);
                App.XSaveData("Area.dmp", p);
                break;
            case "MSL":
                App.SetupMessages(p);
                App.XSaveData("Mess.dmp", p);
                break;
            case "SET":
                ApplySettings(p);
                UpdateStatus();
                Broadcast("DATAUPDATE", "Settings");
                return;
            case "CAR":
                // Only the locked car's details are taken; others are dropped without being saved.
                if (App.VAL(body) != CarNumLock) return;
                CarNumStr = App.SetupCar(p);
                App.XSaveData("NFOCar.dmp", p);
                return;
            case "DVR":
                if (App.VAL(body) != DvrNumLock) return;
                DvrNumStr = App.SetupDvr(p);
                App.XSaveData("NFODvr.dmp", p);
                return;
            case "S1":
                // Stack data is ignored until an area list has been loaded.
                if (!App.OKArea) return;
                App.StackData(p);
                break;
            case "S4":
                if (!App.OKArea) return;
                App.FutureS4(body);
                break;
            case "S5":
                App.FutureS5(body);
                break;
            case "S9":
                if (!App.OKArea) return;
                App.StackSpec(body);
                break;
            case "BID":
                App.FullBidList(body);
                break;
            case "JOB":
                App.SetJob(p);
                // Saved so the job survives a restart; screens are then told, and the message
                // overlay opens with type 5.
                App.XSaveData("CurJob.dmp", p);
                Broadcast("EVENT", "NJOB");
                App.MsgType = 5;
                Overlay();
                if (App.Settings.WakeJob) App.WakeUp();
                return;
            case "UJB":
                App.SetJob(p);
                App.XSaveData("CurJob.dmp", p);
                Broadcast("DMCOMD", "UJ");
                return;
            case "CAN":
                Broadcast("EVENT", "CAN");
                return;
            case "CMD":
                Broadcast("DMCOMD", body);
                return;
            case "MSG":
                App.MsgType = App.VAL(body);
                App.MsgBody = p.SeekData("Text");
                Overlay();
                if (App.Settings.TtsMsg) App.TextToSpeech(App.MsgBody);
                if (App.Settings.WakeMsg) App.WakeUp();
                return;
            case "TAF":
                App.XSaveData("TAF" + App.VAL(body) + ".dmp", p);
                App.VersionTariff = p.SeekData("Vers");
                App.LoadJobTariff();
                break;
            case "PRI":
                App.GetJob().PricedAt = body;
                Broadcast("DMCOMD", "SPri");
                return;
            case "CCR":
                App.CCStatCode = App.VAL(body);
                App.CCStatus = p.SeekData("Text");
                Broadcast("DMCOMD", "CCP1");
                return;
            case "STP":
                ClsJob j = App.GetJob();
                j.StripeToken = body;
                // An empty token marks failure.
                j.StripeOK = !body.contentEquals("");
                Broadcast("DMCOMD", "STOK");
                return;
            case "POS":
                App.CurSPos = App.VAL(body);
                break;
            case "ZON":
                // Screens hear of a zone only when Autoplot returns true.
                if (App.Autoplot(App.VAL(body))) Broadcast("DMZONE", body);
                break;
            case "IMS":
                App.ImsgType = App.VAL(body);
                App.Imsg = p.SeekData("Text");
                Broadcast("EVENT", "IMS");
                return;
            case "PRM":
                App.PopUpMessage(body);
                break;
            default:
                return;
        }
        UpdateStatus();
        Broadcast("DATAUPDATE", head);
    }

    private void ApplySettings(ClsPacket p) {
        ClsSettings s = App.Settings;
        s.Set(p.SeekData("Set"));
        s.SysPin = p.SeekData("SysPin");
        s.BaseNumber = p.SeekData("BaseNumber");
        s.VersSettings = App.VAL(p.SeekData("Vers"));
        App.FenceSoonClear = App.VAL(p.SeekData("FSC"));
        App.FenceClearing = App.VAL(p.SeekData("FCL"));
        App.FenceAutoPOB = App.VAL(p.SeekData("FAP"));
        App.FenceAutoPOBArm = App.VAL(p.SeekData("FAA"));
        App.FenceRingBack = App.VAL(p.SeekData("FRB"));
        App.FenceResExtra = App.VAL(p.SeekData("FRE"));
        App.FenceMinPOB = App.VAL(p.SeekData("FMP"));
        App.MeterModeStd = App.VAL(p.SeekData("MMS"));
        App.MeterModeAcc = App.VAL(p.SeekData("MMA"));
        App.MeterModeSwk = App.VAL(p.SeekData("MMW"));
        App.DefWaitMode = p.SeekData("DWM");
        // Stored in the app's private preferences so they survive a restart. GotSettings stops
        // Linked from asking again on later reconnects.
        s.SaveBaseSetttings(getSharedPreferences(APPEasybook.PREFS_NAME, MODE_PRIVATE));
        GotSettings = true;
    }

    private void Overlay() {
        Intent i = new Intent(this, MsgOverlay.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void Broadcast(String action, String pack) {
        Intent i = new Intent(action);
        // Limited to this app's own receivers; every broadcast carries its detail in the same
        // extra.
        i.setPackage(getPackageName());
        i.putExtra("Datamaster.co.uk.Pack", pack);
        sendBroadcast(i);
    }

    // ====== Timers ====== //
    private final Runnable Tick = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread once a second. Ticks counts the calls, so the modulo tests
            // below fire on every 15th and 60th call.
            Ticks++;
            if (App.HoldOff > 0) App.HoldOff--;
            if (App.PromptLock > 0) App.PromptLock--;
            mgps.Tick();
            App.GPSStatusIcon = GpsIcon();
            String fix = mgps.Latitude + "," + mgps.Longitude;
            // GPSUPDATE goes out only when the position text changes.
            if (!fix.equals(LastFix)) Broadcast("GPSUPDATE", fix);
            LastFix = fix;
            UpdateNet();
            Broadcast("DMHEAD", "");
            if (App.TickEnable) Broadcast("TIMERTICKUPDATE", "");
            if (Ticks % POLL_SECS == 0) {
                Broadcast("TIMERPOLLUPDATE", "");
                // No position is reported to the server before the first latitude is known.
                if (!mgps.Latitude.contentEquals("")) {
                    ClsPacket pk = new ClsPacket();
                    pk.AddHeader("Ty", "Gps");
                    pk.AddHeader("Lat", mgps.Latitude);
                    pk.AddHeader("Lon", mgps.Longitude);
                    pk.AddHeader("Spd", "" + mgps.Speed);
                    PacketSend(pk);
                }
            }
            // OOCTime drops once a minute, and only while out of car. For example, 3 ends the
            // out-of-car state at the third minute mark.
            if (Ticks % 60 == 0 && App.IsOutOfCar && --App.OOCTime <= 0) App.IsOutOfCar = false;
            // Counts down only while above zero; reaching zero broadcasts XL once.
            if (LogOffCount > 0 && --LogOffCount == 0) Broadcast("DMCOMD", "XL");
            // Reposts itself only while running. Stop also removes any pending call.
            if (Running) Main.postDelayed(this, 1000);
        }
    };

    /** 0 off, 1 unknown, 2 searching, 3 GPS fix, 4 network fix, 5 good GPS fix. */
    private int GpsIcon() {
        if (!App.GPSEnabled) return 0;
        // Accuracy strictly between 0 and 20 counts as good: 5 gives icon 5, while 0 or 25 gives
        // 3.
        if (mgps.GPSGood) return (mgps.Accuracy > 0 && mgps.Accuracy < 20) ? 5 : 3;
        if (mgps.Provider.contentEquals("NET")) return 4;
        switch (mgps.GPSStatus) {
            case Disabled: case NoDevice: case SecurityLocked: return 0;
            case Unknown: return 1;
            default: return 2;
        }
    }

    private void UpdateNet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            CurrentNet = (ni == null) ? "None" : ni.getTypeName() + " " + ni.getSubtypeName();
            // On failure CurrentCID keeps its previous value.
            CurrentCID = (ni == null) ? "" : "" + ni.getSubtype();
        } catch (Exception e) {
            CurrentNet = "Unknown";
        }
    }

    /** Battery level and charger for the header; with the meter line, power is the meter. */
    private final BroadcastReceiver BatteryRx = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Percent of scale, then five bands. For example, level 45 of 50 is 90 percent and
            // status 4, while 20 percent or less is 0. A zero scale counts as full.
            int pct = (scale > 0) ? level * 100 / scale : 100;
            App.BatStatus = (pct <= 20) ? 0 : (pct <= 40) ? 1 : (pct <= 60) ? 2 : (pct <= 80) ? 3 : 4;
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            // A full battery on any charger shows 4 before the charger type is checked.
            if (plugged == 0) App.ChgType = 0;
            else if (status == BatteryManager.BATTERY_STATUS_FULL) App.ChgType = 4;
            else if (plugged == BatteryManager.BATTERY_PLUGGED_AC) App.ChgType = 1;
            else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) App.ChgType = 2;
            else App.ChgType = 3;
            boolean was = LastPlugged > 0, now = plugged > 0;
            // With the meter line set, a change in charger state switches the meter. The first
            // broadcast only records the state, since LastPlugged is still -1.
            if (LastPlugged >= 0 && was != now && App.Settings.LocMeterLine) {
                App.IsMeterOn = now;
                Broadcast(now ? "DMEMETERON" : "DMEMETEROF", "");
            }
            LastPlugged = plugged;
        }
    };

    // ====== The unit's calls ====== //
    public boolean AmIMobile() {
        return mgps.Speed > MOBILE_SPEED;
    }

    /** The i-th comma field of text such as "lat,lon"; "" when missing. */
    public String GetCDL(String text, int i) {
        // split drops trailing empty fields. For example, "51.5,-0.1" gives "-0.1" for 1 and ""
        // for 2.
        String[] parts = text.split(",");
        return (i < parts.length) ? parts[i].trim() : "";
    }

    public void SetWaitMode(String Mode) {
        App.SetWaitMode(Mode);
    }

    public void MsgSend(int MsgNum) {
        ClsPacket pk = new ClsPacket();
        pk.AddHeader("St", "Msg" + MsgNum);
        pk.AddHeader("Dvr", DvrNumStr);
        pk.AddHeaderFront("Ty", "Ev");
        PacketSendSequenced(pk);
    }

    /** Asks the base to ring back when reverse calls are set, else dials the base. */
    public void CallBase() {
        // Either setting makes the base ring the unit instead of the unit dialling.
        if (App.Settings.LocRevBaseNumber || App.Settings.ForceRevBaseNumber) {
            ClsPacket pk = new ClsPacket();
            pk.AddHeader("info", "Dial:Base");
            pk.AddHeaderFront("Car", CarNumStr);
            pk.AddHeaderFront("Ty", "Qu");
            PacketSend(pk);
            return;
        }
        CustomerDial(App.Settings.BaseNumber);
    }

    /** Answers the base's voice request and rings it. */
    public void doVoice() {
        ClsPacket pk = new ClsPacket();
        pk.AddHeader("res", "Yes");
        pk.AddHeaderFront("Ty", "Rp");
        PacketSend(pk);
        CustomerDial(App.Settings.BaseNumber);
    }

    public void CustomerDial(String Number) {
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Number));
        call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without CALL_PHONE, the dialer opens with the number filled in and the user presses
        // call.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            call.setAction(Intent.ACTION_DIAL);
        startActivity(call);
    }

    /** While on, the unit logs itself off if the base has not answered within a minute. */
    public void SetLogOffTimer(boolean Yes) {
        // Counted down by Tick. Calling with true restarts the 60-tick countdown, and false
        // cancels it.
        LogOffCount = Yes ? LOGOFF_SECS : 0;
    }
}
