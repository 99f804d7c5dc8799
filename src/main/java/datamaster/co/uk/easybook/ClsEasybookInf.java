/*
 * Gives activities one object for talking to the ComPipe service. BindMe binds to the service and
 * registers the caller's receiver, and the connection callback stores the service in BoundPipe
 * once binding completes. Calls then forward to BoundPipe or its mgps object. Many of them wrap
 * that access in try/catch, so before connection or after a drop they return a fallback such as 0,
 * false, "" or a status word. Status updates add ClsPacket headers, share the last status through
 * PrevStat and use the sequenced send. UnBindMe undoes BindMe using the context and receiver saved
 * there.
 */
package datamaster.co.uk.easybook;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class ClsEasybookInf
{
	/**
	 * Holds the last status sent; most StatusUpdate overloads reuse it when given an empty status.
	 */
	private String PrevStat;
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected.
	 */
	private ComPipe BoundPipe;
	/**
	 * Set in BindMe to the context's simple class name and used only in log lines.
	 */
	private String TAG;
	/**
	 * CurContext and CurRx are saved by BindMe so UnBindMe can unbind and unregister on the same
	 * context.
	 */
	private Context CurContext;
	private BroadcastReceiver CurRx;

	/**
	 * Needs a connected service, because BoundPipe is used here with no guard.
	 */
	public void exec( )
	{
		BoundPipe.setup();
	}

    public void StartGPS( )
    {
        if (BoundPipe != null)
        BoundPipe.PushStartGPS();
    }

	/**
	 * Any exception is swallowed, including the one from a null BoundPipe, so calling this before
	 * binding does nothing.
	 */
	public void ForceAReconnect( )
	{
		try
		{
			BoundPipe.DoForceReconnect();
		}
		catch(Exception e)
		{
				//Catch a non existant service die error
		}
	}

	public void XSetupCar( String CarNumR )
	{
		BoundPipe.CarNumStr = CarNumR;
	}

	/**
	 * Code 1 returns the GPS status, 2 the network status, 4 CurrentNet and 5 CurrentCID. Any
	 * other code, including 3, returns SatStatus. If the read fails, for example before binding,
	 * the result is "Connecting".
	 */
	public String CheckGPSStat(int StatType)
	{
		try
		{
            if (StatType == 1)
			return BoundPipe.mgps.StatusGPS;
            if (StatType == 2)
                return BoundPipe.mgps.StatusNetwork;
            if (StatType == 4)
                return BoundPipe.CurrentNet;
            if (StatType == 5)
                return BoundPipe.CurrentCID;

            return BoundPipe.mgps.SatStatus;
        }
		catch(Exception e)
		{
				//Catch a non existant service die error
		}
		return "Connecting";
	}

	public boolean AmIMobile()
	{
		try
		{
			return BoundPipe.AmIMobile();
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Returns the charged distance from the tracker, or 0 when the service or tracker can't be
	 * reached; GetTripCharTime falls back to 0 the same way.
	 */
	public float GetTripCharDist()
	{
		try
		{
			return BoundPipe.mgps.GetChargedDistance();
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public long GetTripCharTime()
	{
		try
		{
			return BoundPipe.mgps.ChargedTripTime;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	/**
	 * Falls back to 0.0 when the tracker can't be read; TripReset likewise does nothing in that
	 * case.
	 */
	public float TripGetDist()
	{
		try
		{
			return BoundPipe.mgps.GetDistanceTravelled();
		}
		catch(Exception e)
		{
				//Catch non gps connnect error
		}
		return 0.0f;
	}

	public void TripReset()
	{
		try
		{
			BoundPipe.mgps.ResetTrip( );
		}
		catch(Exception e)
		{
				//Cath non gps connct error
		}
	}

	/**
	 * Gets the drop's coordinates through GetCDL, with index 0 feeding the latitude and index 1
	 * the longitude, and parses each with VALF.
	 */
	public float GetDistanceTo( String DropText )
	{
		double DLat = 0;
		double DLon = 0;

		try
		{
			DLat = VALF(BoundPipe.GetCDL(DropText,0));
			DLon = VALF(BoundPipe.GetCDL(DropText,1));
			// A longitude of 0 returns -1; this also covers unparseable text, because VALF maps it
			// to 0.
			if (DLon == 0) return -1.0f;
		}
		catch(Exception e)
		{
			// If the lookup throws, the coordinates stay 0 and the distance call still runs; -2
			// means that call itself failed.
			Log.i("Easybook","GetDist Err " + e.toString());
		}

		try
		{
			return BoundPipe.mgps.GetDistanceTo(DLat, DLon);
		}
		catch(Exception e)
		{
			Log.i("Easybook","GetDist Err " + e.toString());
		}
		return -2.0f;
	}

	/**
	 * Returns the tracker's speed, or 0.0 if it can't be read.
	 */
	public float GPSSpeed( )
	{
		try {
			return BoundPipe.mgps.Speed;
		}
		catch (Exception e)
		{
		}
		return 0.0f;
	}

	/**
	 * Sets the tracker's pause flag; nothing happens when the tracker is unavailable.
	 */
	public void WaitingTimePause( boolean Pause )
	{
		try
		{
			BoundPipe.mgps.WaitingTimePaused = Pause;
		}
		catch(Exception e)
		{

		}
	}

	public boolean IsWaitingPaused( )
	{
		try
		{
			return BoundPipe.mgps.WaitingTimePaused;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Returns false when the tracker can't be asked; ChargeWaitingTime and SetWaitMode ignore
	 * failures the same way.
	 */
	public boolean IsWaitingTime( ) {
		try
		{
			return BoundPipe.mgps.IsChargingWaiting();
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public void ChargeWaitingTime(  )
	{
		try
		{
			BoundPipe.mgps.ChargeWaiting();
		}
		catch(Exception e)
		{

		}
	}

	public void SetWaitMode( String Mode )
	{
		try
		{
			BoundPipe.SetWaitMode( Mode );
		}
		catch(Exception e)
		{

		}
	}

	/**
	 * Returns "??" when the tracker info can't be read.
	 */
	public String GPSGetInfo()
	{
		try {
			return BoundPipe.mgps.GetInfo();
		}
		catch (Exception e)
		{
		}
		return "??";
	}

	/**
	 * Has no try/catch, so both the service and its tracker must exist.
	 */
	public boolean IsGPSGood() {
		return BoundPipe.mgps.GPSGood;
	}

	/**
	 * Returns "Offline" when the provider can't be read.
	 */
	public String CheckGPS()
	{
		try
		{
			return BoundPipe.mgps.CurProvider;
		}
		catch(Exception e)
		{
				//Catch a non existant service die error
		}
		return "Offline";
	}

	/**
	 * GPSLat and GPSLon return an empty string when the position can't be read.
	 */
	public String GPSLat()
	{
		try
		{
			return BoundPipe.mgps.Latitude;
		}
		catch(Exception e)
		{
				//Catch non existant gps error
		}
		return "";
	}

	public String GPSLon()
	{
		try
		{
			return BoundPipe.mgps.Longitude;
		}
		catch(Exception e)
		{
				//Catch non existant gps error
		}
		return "";
	}

	public void CheckHost()
	{
		BoundPipe.SendKey();
	}

	/**
	 * Returns a constant and does not use the service.
	 */
	public String GetQuickData( )
	{
		return "Hello From Code";
	}

	/**
	 * Shutdown request failures are ignored.
	 */
	public void ReqShutDown( )
	{
		try
		{
			BoundPipe.ShutDownPlease();
		}
		catch(Exception e)
		{

		}
	}

	/**
	 * Adds status, area and driver number headers to a packet the caller built, then puts Ty=Ev at
	 * the front. An empty St is replaced by PrevStat: after a "Busy" update, St "" sends St=Busy
	 * again.
	 */
	public void StatusUpdatePacket( String St, String Ar, ClsPacket PK)
	{
		Log.i("Easybook","ME:SU***** STATUS UPDATE "+St);

		if ("".equals(St)) St = PrevStat;
		PrevStat = St;
		PK.AddHeader("St",St);
		PK.AddHeader("Ar",Ar);
		PK.AddHeader("Dvr", BoundPipe.DvrNumStr);
		PK.AddHeaderFront("Ty","Ev");
		BoundPipe.PacketSendSequenced(PK);
	}

	/**
	 * Like StatusUpdatePacket, but builds a new packet and adds the job ID as JID.
	 */
	public void StatusUpdate( String St, String Ar, String JobID)
	{
		Log.i("Easybook","ME:SU***** STATUS UPDATE "+St);

		if ("".equals(St)) St = PrevStat;
		PrevStat = St;
		ClsPacket PK = new ClsPacket();
		PK.AddHeader("St",St);
		PK.AddHeader("Ar",Ar);
		PK.AddHeader("JID", JobID);
		PK.AddHeader("Dvr", BoundPipe.DvrNumStr);
		PK.AddHeaderFront("Ty","Ev");
		BoundPipe.PacketSendSequenced(PK);
	}

	/**
	 * Adds one header chosen by the caller, such as Header "X" with Data "1", between the area and
	 * driver headers.
	 */
	public void StatusUpdateEx( String St, String Ar, String Header, String Data)
	{
		Log.i("Easybook","ME:SU***** STATUS UPDATE "+St);

		if ("".equals(St)) St = PrevStat;
		PrevStat = St;
		ClsPacket PK = new ClsPacket();
		PK.AddHeader("St",St);
		PK.AddHeader("Ar",Ar);
		PK.AddHeader(Header, Data);
		PK.AddHeader("Dvr", BoundPipe.DvrNumStr);
		PK.AddHeaderFront("Ty","Ev");
		BoundPipe.PacketSendSequenced(PK);
	}

	/**
	 * Sends only status, area and driver, with the same empty-status reuse.
	 */
	public void StatusUpdate( String St, String Ar)
	{
		Log.i("Easybook","ME:SU***** STATUS UPDATE "+St);

		if ("".equals(St)) St = PrevStat;
		PrevStat = St;
		ClsPacket PK = new ClsPacket();
		PK.AddHeader("St",St);
		PK.AddHeader("Ar",Ar);
		PK.AddHeader("Dvr", BoundPipe.DvrNumStr);
		PK.AddHeaderFront("Ty","Ev");
		BoundPipe.PacketSendSequenced(PK);
	}

	/**
	 * Unlike the other overloads, this one does not check for empty: an empty St is sent as given
	 * and also becomes PrevStat.
	 */
	public void StatusUpdate( String St )
	{
		Log.i("Easybook","ME:SU***** STATUS UPDATE "+St);

		PrevStat = St;
		ClsPacket PK = new ClsPacket();
		PK.AddHeader("St",St);
		PK.AddHeader("Dvr", BoundPipe.DvrNumStr);
		PK.AddHeaderFront("Ty","Ev");
		BoundPipe.PacketSendSequenced(PK);
	}

	/**
	 * Info requests and replies use the plain PacketSend rather than the sequenced path.
	 */
	public void RequestInfo( String infoCode )
	{
		ClsPacket PK = new ClsPacket();
		PK.AddHeader("Type",infoCode);
		PK.AddHeaderFront("Ty","RINFO");
		BoundPipe.PacketSend(PK);
	}

	public void SendInfo( String Code, String Data )
	{
		ClsPacket PK = new ClsPacket();
		PK.AddHeader("Type",Code);
		PK.AddHeader("Data",Data);
		PK.AddHeaderFront("Ty","INFO");
		BoundPipe.PacketSend(PK);
	}

	/**
	 * The Car header is added to the front before Ty, so Ty is the last header placed at the
	 * front.
	 */
	public void QuickSend( String QD )
	{
		ClsPacket PK = new ClsPacket();
		PK.AddHeader("info",QD);
		PK.AddHeaderFront("Car",BoundPipe.CarNumStr);
		PK.AddHeaderFront("Ty","Qu");
		BoundPipe.PacketSend(PK);
	}

	public void ResponceSend( String QD )
	{
		ClsPacket PK = new ClsPacket();
		PK.AddHeader("res",QD);
		PK.AddHeaderFront("Ty","Rp");
		BoundPipe.PacketSend(PK);
	}

	/**
	 * Any failure is ignored, including one from an unbound service.
	 */
	public void MakeRequest( String QD )
	{
		try {
			ClsPacket PK = new ClsPacket();
			PK.AddHeader("req", QD);
			PK.AddHeaderFront("Ty", "Rq");
			BoundPipe.PacketSend(PK);
		}catch(Exception e){}
	}

	/**
	 * Sends the request "Car" plus Num, e.g. "Car12", then locks the service's car number to
	 * VAL(Num), which is 0 when Num isn't an integer.
	 */
	public void LockRequestCarNum( String Num )
	{
		ClsPacket PK = new ClsPacket();
		PK.AddHeader("req","Car" + Num);
		PK.AddHeaderFront("Ty","Rq");
		BoundPipe.PacketSend(PK);
		BoundPipe.CarNumLock = VAL(Num);
	}

	/**
	 * Works the same way for the driver number, sending e.g. "Dvr7".
	 */
	public void LockRequestDvrNum( String Num )
	{
		ClsPacket PK = new ClsPacket();
		PK.AddHeader("req","Dvr" + Num);
		PK.AddHeaderFront("Ty","Rq");
		BoundPipe.PacketSend(PK);
		BoundPipe.DvrNumLock = VAL(Num);
	}

	/**
	 * Sets the driver lock without sending any request.
	 */
	public void LockDvrNum(String Num)
	{
		BoundPipe.DvrNumLock = VAL(Num);
	}

	/**
	 * Trims the text and parses it, so " 42 " gives 42. Null or bad input such as "4a" gives 0.
	 */
	public int VAL( String Val)
	{
		try
		{
			Val = Val.trim();
			return Integer.parseInt(Val);
		}
		catch(Exception e)
		{
		return 0;
		}
	}

	/**
	 * Parses the same way as VAL, so " 51.5 " gives 51.5, and falls back to 0.0.
	 */
	public float VALF( String Val)
	{
		try
		{
			Val = Val.trim();
			return Float.parseFloat(Val);
		}
		catch(Exception e)
		{
			return 0.0f;
		}
	}

	/**
	 * Adds the driver number and puts the given type code at the front as Ty before the plain
	 * send.
	 */
	public void SendPacket( String Code, ClsPacket PK )
	{
		PK.AddHeader("Dvr", BoundPipe.DvrNumStr);
		PK.AddHeaderFront("Ty",Code);
		BoundPipe.PacketSend(PK);
	}

	/**
	 * A null packet or an unbound service is logged and the packet is dropped.
	 */
	public void SendRawPacket( ClsPacket PK )
	{
        if (PK == null)
        {
            Log.e("Easybook","RAWPACK IS NULL");
            return;
        }
        if (BoundPipe == null)
        {
            Log.e("Easybook","BoundPipe IS NULL");
            return;
        }
		BoundPipe.PacketSend(PK);
	}

	/**
	 * This method and the forwarders below it dereference BoundPipe with no guard, so they need a
	 * connected service.
	 */
	public void MsgSend( int MsgNum )
	{
		BoundPipe.MsgSend( MsgNum );
	}

	public void CallBase( )
	{
		BoundPipe.CallBase();
	}

    public void doVoice( )
    {
        BoundPipe.doVoice();
    }

    public void CallCustomer( String Number )
    {
        BoundPipe.CustomerDial(Number);
    }

    public void SetLogOffTimer( boolean Yes )
    {
        BoundPipe.SetLogOffTimer(Yes);
    }

	/**
	 * BindMe and UnBindMe share this object, because unbinding needs the same connection instance
	 * that was bound.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected( ComponentName className, IBinder service )
		{
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. Because we have bound to a explicit service that we
			// know is running in our own process, we can cast its IBinder to a concrete class
			// and directly access it.
			ComPipe.LocalBinder mLocalBinder = (ComPipe.LocalBinder)service;
			// Now to grab my service
			BoundPipe = mLocalBinder.getService();
        }

        public void onServiceDisconnected( ComponentName className )
		{
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
			BoundPipe = null;

        }
    };

    /**
     * Binding is asynchronous, so BoundPipe is still null when this returns, and calls made before
     * onServiceConnected take their fallback paths. BIND_AUTO_CREATE creates the service if it
     * isn't running.
     */
    public void BindMe( Context mContext, BroadcastReceiver brx )
	{
		CurContext = mContext;
		CurRx = brx;

		TAG = mContext.getClass().getSimpleName();
		Log.i("BINDME!!", "ME:Bind "+TAG+" To Sevice");
		// Bind To Service
        mContext.bindService( new Intent( mContext, ComPipe.class ), mConnection, Context.BIND_AUTO_CREATE );
		// Setup reception of Messages
		IntentFilter filter = new IntentFilter("DATAUPDATE");
		// The caller's single receiver gets every action added below.
		filter.addAction("DMEMETERON");
		filter.addAction("DMEMETEROF");
		filter.addAction("GPSUPDATE");
		filter.addAction("DMHEAD");
		filter.addAction("KEYPAD");
		filter.addAction("EVENT");
		filter.addAction("DMZONE");
		filter.addAction("DMCOMD");
		filter.addAction("DMSETUPDATE");
		filter.addAction("TIMERPOLLUPDATE");
		filter.addAction("TIMERTICKUPDATE");
		filter.addAction("DMSIGNATURE");
		filter.addAction("DMDatakey");
		filter.addAction("DMBOUND");

		// On TIRAMISU and later the receiver is registered as not exported, so other apps can't
		// deliver these actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			mContext.registerReceiver(brx, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			mContext.registerReceiver(brx, filter);
	}

	/**
	 * Sets quiet before asking for shutdown, and needs a connected service.
	 */
	public void ShushMe()
	{
		BoundPipe.quiet = true;
		BoundPipe.ShutDownPlease();
	}

	/**
	 * Each step has its own try, so a failed unbind does not skip removing the receiver. This
	 * covers BindMe never having run, or an unbind already done.
	 */
	public void UnBindMe()
	{
		Log.i("BINDME!!", "ME:UnBind "+TAG);
		// Unbind From Service
		try {
			CurContext.unbindService(mConnection);
		}
		catch(Exception e)
		{
			Log.e("BINDME!!", "ME:FAILED TO UNBIND ME !!!!!!!");
		}
		try
		{
			// Remove The Broadcast receiveier
			CurContext.unregisterReceiver( CurRx );
		}
		catch(Exception e)
		{
			Log.e("BINDME!!", "ME:FAILED TO Unregister Receiver !!!!!!!");
		}
	}

	/**
	 * Shows a dialog titled "New Message" with a single OK button. Its listener sends a YES quick
	 * reply for BUTTON1 and a NO for BUTTON2.
	 */
	public void ShowBox(Context context, String Message)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which==DialogInterface.BUTTON1) QuickSend("YES");
                if (which==DialogInterface.BUTTON2) QuickSend("NO");
            }
        };

        alertDialog.setTitle("New Message");
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.setMessage(Message);
        alertDialog.setButton3("OK",dialogClickListener);
        alertDialog.show();
    }
}
