/*
 * Gets one device location for a caller. It registers listeners on whichever of the GPS and
 * network providers are enabled and starts a 20-second timer. The first update from either
 * listener cancels the timer, passes that location to the callback and unregisters both listeners.
 * If the timer fires first, it unregisters both listeners and passes the newer of the two
 * providers' last known locations, or null when there is none. When neither provider is enabled,
 * it returns without ever calling the callback.
 */
package in.publicposts.www.vrpublicposts.home;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

class LocationHelper {

    /**
     * Removing the other listener as well makes sure a later fix from the second provider cannot
     * reach the callback a second time.
     */
    private final LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            timer.cancel();
            callback.onLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(gpsListener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            timer.cancel();
            callback.onLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(networkListener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            //do nothing
        }

        @Override
        public void onProviderEnabled(String provider) {
            //do nothing
        }

        @Override
        public void onProviderDisabled(String provider) {
            //do nothing
        }
    };
    private LocationManager locationManager;
    private Timer timer;
    private LocationCallback callback;
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;

    /**
     * The caller must already hold location permission; requestLocationUpdates throws a
     * SecurityException without it. An exception from isProviderEnabled is swallowed, leaving that
     * provider's flag as it was.
     */
    void requestLocation(Context context, LocationCallback callback) {
        this.callback = callback;
        if (locationManager == null) locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            //do nothing...
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            //do nothing...
        }

        if (!gpsEnabled && !networkEnabled)
            // no provider available
            return;

        // A minimum time and distance of zero let the first available fix through at once. With no
        // Looper passed, updates are delivered on the calling thread's looper.
        if (gpsEnabled) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0,
                    0, gpsListener);
        }
        if (networkEnabled) {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0,
                    0, networkListener);
        }
        // A request made again replaces the earlier one, whose timeout must not fire as well.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new LocationTimeoutTask(), 20000);
        //wait for 20 seconds for location updates.
    }

    /**
     * Receives exactly one location from a successful request, which may be null when only the
     * timeout ran.
     */
    abstract static class LocationCallback {
        abstract void onLocation(Location location);
    }

    /**
     * Runs on the Timer's own background thread, not the main thread.
     */
    class LocationTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Ends the timer's thread once this only task has run.
            timer.cancel();
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);

            Location networkLocation = null, gpsLocation = null;
            if (gpsEnabled)
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (networkEnabled)
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if (gpsLocation != null && networkLocation != null) {
                // The newer fix wins by timestamp. For example, GPS at 1000 ms and network at 1500
                // ms passes the network fix; equal times also pass the network fix.
                if (gpsLocation.getTime() > networkLocation.getTime())
                    callback.onLocation(gpsLocation);
                else
                    callback.onLocation(networkLocation);
                return;
            }

            if (gpsLocation != null) {
                callback.onLocation(gpsLocation);
                return;
            }
            // Reached with no GPS fix, so the callback receives null when the network has no last
            // known location either.
            callback.onLocation(networkLocation);
        }
    }
}
