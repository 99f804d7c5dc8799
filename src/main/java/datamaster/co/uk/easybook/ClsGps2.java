/*
 * Tracks the device position from the network and GPS providers. Each provider's latest fix is
 * kept in its own fields and then copied into the shared current-position fields, with GPS taking
 * over once it reports. Start registers both listeners and seeds the position from cached
 * last-known fixes, and Stop removes the listeners. Every GPS fix also feeds a trip meter that
 * sums distance and keeps apart the distance run while waiting is charged. Tick refreshes the
 * display strings and adds charged waiting seconds, using wait rules read from the application
 * object.
 */
package datamaster.co.uk.easybook;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public class ClsGps2 {

    public String Latitude;
    public String Longitude;

    public double LatitudeF;
    public double LongitudeF;

    public float Bearing;
    public float Speed;
    public float Accuracy;
    public String Provider;

    public int SatCount;

    public enum SigState {
        NoDevice,
        SecurityLocked,
        Disabled,
        Unknown,
        Ready,
        NoSats,
        NoLock,
        Locked,
  }

    public SigState GPSStatus;
    public SigState NETStatus;

    public String NETLongitude;
    public String NETLatitude;
    public double NETLatitudeF;
    public double NETLongitudeF;
    public float NETBearing;
    public float NETSpeed;
    public float NETAccurate;

    public String GPSLongitude;
    public String GPSLatitude;
    public double GPSLatitudeF;
    public double GPSLongitudeF;
    public float GPSBearing;
    public float GPSSpeed;
    public float GPSAccurate;


    public int Satellites=-1;
    public int UsedSatellites=-1;

    /**
     * Prov records which source last set the current position: 0 for none or a cached fix, 1 for
     * network, 2 for GPS. Only ClearData, called from the constructors, puts it back to 0, so
     * after the first GPS fix network fixes no longer move the current position.
     */
    private int Prov;

    final LocationManager locationManager;

    public boolean GPSEnabled;
    public boolean NETEnabled;

    // State text for the screens, refreshed by Tick.
    public String StatusGPS = "Unknown";
    public String StatusNetwork = "Unknown";
    public String SatStatus = "No Sats";
    public String CurProvider = "Non";
    public boolean GPSGood;

    // ====== Trip meter: distance from GPS fixes, waiting time from Tick ====== //
    public long ChargedTripTime;
    public boolean WaitingTimePaused;
    private APPEasybook App;
    /**
     * TripMetres is all distance since ResetTrip, and ChargedMetres leaves out the legs covered
     * while IsChargingWaiting was true. TripSpeed is the last raw GPS speed in metres per second.
     */
    private float TripMetres, ChargedMetres, TripSpeed;
    private double TripLat, TripLon;
    private boolean TripHasFix, ManualWaiting;
    /**
     * -1 means not set: StoppedSince is -1 while moving, and LastTick is -1 until the first Tick.
     */
    private long StoppedSince = -1, LastTick = -1;
    /**
     * STOPPED_SPEED is in metres per second, and MPH_PER_MPS converts m/s to mph for comparison
     * with the application's mph threshold.
     */
    private static final float METRES_PER_MILE = 1609.344f, STOPPED_SPEED = 0.5f, MPH_PER_MPS = 2.23694f;


    /**
     * Built this way, App stays null, so IsChargingWaiting always returns false and all trip
     * distance counts as charged.
     */
    ClsGps2(LocationManager locationM) {
        locationManager = locationM;
        ClearData();
    }

    ClsGps2(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The wait mode is read from the application, where APPEasybook.SetWaitMode puts it.
        App = (APPEasybook) context.getApplicationContext();

        ClearData();

    }

    /**
     * Returns the current position to empty with Prov 0 and Provider "Non", which is the state
     * GetDistanceTo treats as having no position.
     */
    private void ClearData() {

        Latitude = "";
        Longitude = "";
        LatitudeF = 0;
        LongitudeF = 0;

        GPSStatus = SigState.Unknown;
        NETStatus = SigState.Unknown;

        NETLongitude = "";
        NETLatitude = "";

        GPSLongitude = "";
        GPSLatitude = "";

        Provider = "Non";
        Prov = 0;

        Accuracy = 0;
        SatCount = 0;
    }

    public String SigText(SigState state) {

        String result;

        switch (state) {
            case NoDevice:
                result = "No Device";
                break;
            case SecurityLocked:
                result = "Security Locked";
                break;
            case Disabled:
                result = "Disabled";
                break;
            case Unknown:
                result = "Unknown";
                break;
            case Ready:
                result = "Ready";
                break;
            case NoSats:
                result = "Unknown";
                break;
            case NoLock:
                result = "Searching";
                break;
            case Locked:
                result = "Locked";
                break;
            default:
                result = "Unknown";
                break;
        }
        return result;
    }


    public void Start() {

        Log.i("ClsGPS", "STARTING GPS2");

        // Network updates are requested at most every 5000 ms, and GPS updates as often as the
        // provider delivers them. A SecurityException marks that source SecurityLocked instead of
        // failing Start.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            NETEnabled = true;
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, locationListenerN);
            } catch (SecurityException e) {
                NETEnabled = false;
                NETStatus = SigState.SecurityLocked;
            }
        } else {
            NETEnabled = false;
            NETStatus = SigState.Disabled;
            Log.e("ClsGPS", "No NET Location");

        }

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            GPSEnabled = true;
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerG);
            } catch (SecurityException e) {
                GPSEnabled = false;
                GPSStatus = SigState.SecurityLocked;
            }
        } else {
            GPSEnabled = false;
            GPSStatus = SigState.Disabled;
            Log.e("ClsGPS", "No GPS");
        }

        // Seeds the current position from cached fixes, so GetDistanceTo and GetInfo have a value
        // before the first live update arrives.
        getLastKnownLoaction(false);
    }


    /**
     * The flag is passed as getProviders' enabledOnly argument, so Start's false also consults
     * disabled providers. The newest cached fix across providers wins: a network fix at time 1000
     * and a GPS fix at 3000 leave the GPS one. Provider becomes "Last" but Prov stays 0.
     */
    private void getLastKnownLoaction(boolean bAllowInvalid) {
        List<String> allProvList = locationManager.getProviders(bAllowInvalid);
        Location bestResult = null;
        Location tempResult = null;
        long bestTimesofar = 0;
        long ChkTime = 0;
        long ZeroLimiter = 0;
        String CdLat = "";
        String CdLong = "";
        String NewProv = "";

        for (String prov : allProvList) {
            try {
                tempResult = locationManager.getLastKnownLocation(prov);
            } catch (SecurityException e) {
                tempResult = null;
            }
            if (tempResult != null) {
                ChkTime = tempResult.getTime();
                // A bestTimesofar of 0 means nothing has been chosen yet, so the first non-null
                // fix is always taken. Later fixes replace it only when they are newer than the
                // chosen one.
                if ((ChkTime > bestTimesofar) || (bestTimesofar == ZeroLimiter)) {
                    bestResult = tempResult;
                    bestTimesofar = ChkTime;
                    CdLat = String.format("%.4f", tempResult.getLatitude());
                    CdLong = String.format("%.4f", tempResult.getLongitude());
                    NewProv = prov;

                    // A cached fix whose four-decimal text equals the current network position is
                    // not copied into the current fields.
                    if (!CdLat.contentEquals(NETLatitude) || !CdLong.contentEquals(NETLongitude)) {
                        Log.e("ClsGPS", "Better Last Prov=" + NewProv + " Lat=" + CdLat);
                        Latitude = CdLat;
                        Longitude = CdLong;
                        LatitudeF = bestResult.getLatitude();
                        LongitudeF = bestResult.getLongitude();

                        NETAccurate = bestResult.getAccuracy();

                        Bearing = 0;
                        Speed = 0;
                        Accuracy = bestResult.getAccuracy();
                        SatCount = 0;

                        Provider = "Last";
                    }


                }
            }
        }
    }


    /**
     * Removing both listeners also stops the trip meter, since it only advances on GPS fixes.
     */
    public void Stop() {
        Log.i("ClsGPS", "STOPPING GPS2");

        locationManager.removeUpdates(locationListenerN);
        locationManager.removeUpdates(locationListenerG);
        GPSStatus = SigState.Unknown;
        NETStatus = SigState.Unknown;

    }



    private void Update() {
        Log.i("ClsGPS", "Location Update");
    }



    /**
     * Copies the network fix into the current fields, with SatCount 0 because network fixes carry
     * no satellite count here.
     */
    private void SetNetLoc() {

        Latitude = NETLatitude;
        Longitude = NETLongitude;
        LatitudeF = NETLatitudeF;
        LongitudeF = NETLongitudeF;

        Bearing = NETBearing;
        Speed = NETSpeed;
        Accuracy = NETAccurate;
        SatCount = 0;

        Provider = "NET";
        Prov = 1;
        Update();
    }


    private void SetGpsLoc() {

        Latitude = GPSLatitude;
        Longitude = GPSLongitude;
        LatitudeF = GPSLatitudeF;
        LongitudeF = GPSLongitudeF;

        Bearing = GPSBearing;
        Speed = GPSSpeed;
        Accuracy = GPSAccurate;
        // SatCount takes UsedSatellites, which starts at -1 and then holds the last GPS fix's
        // satellite count. Network and cached fixes set SatCount to 0 instead.
        SatCount = UsedSatellites;

        Provider = "GPS";
        Prov = 2;
        Update();
    }

    // Network Location Listener
    LocationListener locationListenerN = new LocationListener() {
        // Runs on each network fix. Positions are compared as four-decimal strings (0.0001 degree,
        // about 11 m of latitude), so a smaller move returns early and leaves every field,
        // including NETStatus, untouched.
        public void onLocationChanged(Location location) {

            String NLat = "";
            String NLong = "";
            double nLat;
            double nLong;

            nLat = location.getLatitude();
            nLong = location.getLongitude();
            NLat = String.format("%.4f", nLat);
            NLong = String.format("%.4f", nLong);

            if ((NLat.contentEquals(NETLatitude)) && (NLong.contentEquals(NETLongitude)))  {
                // No change in location
                return;
            }

            NETLatitude = NLat;
            NETLongitude = NLong;
            NETLatitudeF = nLat;
            NETLongitudeF = nLong;

            NETBearing = location.getBearing();
            NETSpeed = location.getSpeed();
            NETAccurate = location.getAccuracy();

            // The NET fields always take the new fix, but the current position follows it only
            // while GPS has never set it.
            if (Prov != 2) {
                SetNetLoc();
            }
            NETStatus = SigState.Locked;
        }

        public void onProviderDisabled(String provider) {
            NETEnabled = false;
            NETStatus = SigState.Disabled;
            Log.i("ClsGPS", "NET DISABLED !! " + provider);

        }

        public void onProviderEnabled(String provider) {
            NETEnabled = true;
            NETStatus = SigState.Ready;
            Log.i("ClsGPS", "NET ENABLED " + provider);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    Log.i("ClsGPS","NET Out Of Service");
                    NETStatus = SigState.NoLock;
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.i("ClsGPS", "NET Unavailable " + provider);
                    NETStatus = SigState.NoLock;
                    break;
                case LocationProvider.AVAILABLE:
                    NETStatus = SigState.Locked;
                    Log.i("ClsGPS", "NET Available " + provider);
                    break;
            }
        }
    };


    // GPS Location Listener
    LocationListener locationListenerG = new LocationListener() {
        // Each GPS fix goes to TripFix first, so trip distance and stop detection see every fix,
        // even the ones the four-decimal check below discards.
        public void onLocationChanged(Location location) {

        String GLat = "";
        String GLong = "";
        double lat;
        double longi;
        int Sat;

        TripFix(location);

        Bundle localBundle = location.getExtras();
        // UsedSatellites is set before the change check, so the count updates even when the
        // position does not. A fix with no extras gives 0.
        Sat = (localBundle != null) ? localBundle.getInt("satellites") : 0;
        UsedSatellites = Sat;

        lat = location.getLatitude();
        longi = location.getLongitude();
        GLat = String.format("%.4f", lat);
        GLong = String.format("%.4f", longi);

        if ((GLat.contentEquals(GPSLatitude)) && (GLong.contentEquals(GPSLongitude)))  {
            // No change in location
            return;
        }

        GPSLatitude = GLat;
        GPSLongitude = GLong;
        GPSLatitudeF = lat;
        GPSLongitudeF = longi;


        GPSBearing = location.getBearing();
        GPSSpeed = location.getSpeed();
        GPSAccurate = location.getAccuracy();

        // A changed GPS fix always becomes the current position and sets Prov to 2.
        SetGpsLoc();
        GPSStatus = SigState.Locked;
    }

    public void onProviderDisabled(String provider) {
        GPSEnabled = false;
        GPSStatus = SigState.Disabled;
        Log.e("ClsGPS", "GPS DISABLED !! " + provider);
    }

    public void onProviderEnabled(String provider) {
        GPSEnabled = true;
        GPSStatus = SigState.Ready;
        Log.i("ClsGPS", "GPS ENABLED " + provider);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    switch (status) {
        case LocationProvider.OUT_OF_SERVICE:
            Log.i("ClsGPS", "GPS Out Of Service");
            GPSStatus = SigState.NoLock;
            break;

        case LocationProvider.TEMPORARILY_UNAVAILABLE:
            Log.i("ClsGPS", "GPS Unavailable " + provider);
            GPSStatus = SigState.NoLock;
            break;

        case LocationProvider.AVAILABLE:
            Log.i("ClsGPS", "GPS Available " + provider);
            GPSStatus = SigState.Ready;
            break;

        }
    }
};


    /**
     * Maps a LocationProvider status constant to text, and any other value gives "BAD STATE".
     */
    private String GetStatus(int status) {


        String result = "BAD STATE";
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                result = "Out Of Service";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                result = "Unavailable";
                break;
            case LocationProvider.AVAILABLE:
                result = "Available";
                break;
        }
        return result;
    }



    /** Distance in metres from the current position, or -2 with no position yet. */
    public float GetDistanceTo(double Lat, double Lon) {
        // Cached fixes leave Prov at 0 but set Provider to "Last", so they pass this check, and
        // only the cleared state returns -2.
        if (Prov == 0 && Provider.contentEquals("Non")) return -2.0f;
        float[] res = new float[1];
        Location.distanceBetween(LatitudeF, LongitudeF, Lat, Lon, res);
        return res[0];
    }

    public String GetInfo() {
        return Provider + " " + Latitude + "," + Longitude + " Acc " + Accuracy + "m Sats " + SatCount;
    }

    /** Called once a second: refreshes the state text and counts charged waiting seconds. */
    public void Tick() {
        StatusGPS = SigText(GPSStatus);
        StatusNetwork = SigText(NETStatus);
        SatStatus = (SatCount > 0) ? SatCount + " Sats" : "No Sats";
        CurProvider = Provider;
        // Needs both a GPS-sourced position and a Locked status. A status change to NoLock or
        // Ready turns it false while Prov stays 2.
        GPSGood = (Prov == 2) && (GPSStatus == SigState.Locked);
        long now = SystemClock.elapsedRealtime();
        // Example: LastTick 10000, now 12700 and waiting being charged, so 2700 ms adds 2 seconds
        // and LastTick becomes 12000. The first Tick only records the time, and the remainder is
        // carried even when nothing is charged.
        if (LastTick >= 0 && IsChargingWaiting()) ChargedTripTime += (now - LastTick) / 1000;
        // Whole seconds only: the remainder is carried to the next tick.
        LastTick = (LastTick >= 0) ? now - (now - LastTick) % 1000 : now;
    }

    /** Every GPS fix, before the four-decimal filter: a stopped car still reports its speed. */
    private void TripFix(Location location) {
        // Below 0.5 m/s (about 1.1 mph) counts as stopped. StoppedSince holds the time of the
        // first stopped fix in a run, and any faster fix clears it.
        TripSpeed = location.getSpeed();
        if (TripSpeed < STOPPED_SPEED) {
            if (StoppedSince < 0) StoppedSince = SystemClock.elapsedRealtime();
        } else {
            StoppedSince = -1;
        }
        // Adds the leg from the previous raw fix to this one, while the first fix after ResetTrip
        // only sets the start point. Legs covered while waiting is charged go into TripMetres but
        // not ChargedMetres.
        if (TripHasFix) {
            float[] res = new float[1];
            Location.distanceBetween(TripLat, TripLon, location.getLatitude(), location.getLongitude(), res);
            TripMetres += res[0];
            if (!IsChargingWaiting()) ChargedMetres += res[0];
        }
        TripLat = location.getLatitude();
        TripLon = location.getLongitude();
        TripHasFix = true;
    }

    /** Miles run since ResetTrip. */
    public float GetDistanceTravelled() {
        // Example: 3218.688 m returns 2.0 miles.
        return TripMetres / METRES_PER_MILE;
    }

    /** Miles charged: what was run while waiting was not being charged. */
    public float GetChargedDistance() {
        return ChargedMetres / METRES_PER_MILE;
    }

    /**
     * Follows APPEasybook's wait mode: none, manual (ChargeWaiting turns it on and off), below
     * MeterCHSpeed mph, or stopped for MeterWaitTime seconds.
     */
    public boolean IsChargingWaiting() {
        // The checks run in order and the first that applies decides, so WaitingTimePaused
        // overrides every mode. With MeterCHSpeed 10, a speed of 4 m/s is 8.95 mph, so waiting is
        // charged. With MeterCHSpeed 0 and MeterWaitTime 30, it is charged once 30000 ms have
        // passed since StoppedSince.
        if (App == null || !App.MeterUseWait || WaitingTimePaused) return false;
        if (App.MeterManualWait) return ManualWaiting;
        if (App.MeterCHSpeed > 0) return TripSpeed * MPH_PER_MPS < App.MeterCHSpeed;
        return StoppedSince >= 0 && SystemClock.elapsedRealtime() - StoppedSince >= App.MeterWaitTime * 1000L;
    }

    public void ChargeWaiting() {
        // Flips manual waiting, which only takes effect while the application's wait mode is
        // manual.
        ManualWaiting = !ManualWaiting;
    }

    public void ResetTrip() {
        TripMetres = 0;
        ChargedMetres = 0;
        ChargedTripTime = 0;
        WaitingTimePaused = false;
        ManualWaiting = false;
        TripHasFix = false;
        // Clearing TripHasFix makes the next fix a fresh start point, so no distance is counted
        // from a position taken before the reset. If the last speed was below the stopped
        // threshold, the stop timer restarts at the reset instead of keeping the old stop.
        StoppedSince = (TripSpeed < STOPPED_SPEED) ? SystemClock.elapsedRealtime() : -1;
    }
}
