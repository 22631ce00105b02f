/*
 * Each start command records the track id and registers the service itself for GPS updates. Every
 * fix is passed to the static listener, if one is set, and POSTed with the track id as form
 * parameters to driver/tracking/location. The listener is static because onBind returns null, so
 * screens reach the service only through setOnOnLocationTrackListener.
 */
package com.pelranor.ctapps.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelranor.ctapps.constants.LocationConstants;
import com.pelranor.ctapps.pelranor.PelranorApplication;
import com.pelranor.ctapps.pelranor.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the GPS while a track is open: each fix goes to the listener and is reported to the
 * backend for the track given in the "trackId" extra. Updates end when the service stops.
 */
public class LocationService extends Service implements LocationListener {

    /**
     * Static, so it stays set until it is replaced by another listener or by null.
     */
    private static OnLocationTrackListener mOnLocationTrackListener;
    private LocationManager locationManager;
    private int trackId;

    public static void setOnOnLocationTrackListener(OnLocationTrackListener listener) {
        mOnLocationTrackListener = listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each new start overwrites the id, so later fixes report against the newest track, or
        // against 0 if the extra is missing.
        trackId = intent.getIntExtra("trackId", 0);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // UPDATE_INTERVAL is the minimum time between fixes in milliseconds. A minimum distance of
        // 0 lets fixes through even when the bus hasn't moved.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LocationConstants.UPDATE_INTERVAL, 0, this);
        // If the process is killed, the system restarts the service with this same intent, so the
        // track id and the updates come back.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Null when the service is destroyed without ever getting a start command.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates arrive on the main thread, since no looper was passed. The listener runs before
        // the upload is queued.
        if (mOnLocationTrackListener != null) {
            mOnLocationTrackListener.onLocationUpdateCallback(location);
        }
        reportLocation(location);
    }

    private void reportLocation(final Location location) {
        String locationUrl = getString(R.string.apiUrl) + "driver/tracking/location";
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, locationUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed upload is only logged, and that fix is not sent again.
                        error.printStackTrace();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> postMapParams = new HashMap<String, String>();
                // All values go as text: track 12 at latitude 10.5 and longitude -20.25 gives
                // tracking_id=12, latitude=10.5, longitude=-20.25.
                postMapParams.put("tracking_id", String.valueOf(trackId));
                postMapParams.put("latitude", String.valueOf(location.getLatitude()));
                postMapParams.put("longitude", String.valueOf(location.getLongitude()));
                return postMapParams;
            }
        };
        PelranorApplication.getInstance().addToRequestQueue(jsonRequest, "Location");
    }

    // required by LocationListener before API 30
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public interface OnLocationTrackListener {
        void onLocationUpdateCallback(Location currentLocation);
    }
}
