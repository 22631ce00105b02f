/*
 * Runs one driver's live tracking session for a bus. On creation it reads trackId, driverId and
 * busName from the intent and registers a static callback on LocationService that writes each new
 * latitude, longitude and local time into text views. It then starts that service with the
 * trackId. The Stop button stops the service and posts the driver and tracking ids to the stop
 * endpoint. On a success status it calls the static stop listener, if one is set, and finishes.
 */
package com.pelranor.ctapps.pelranor;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelranor.ctapps.services.LocationService;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import models.ResponseData;

public class DriverStartTrackActivity extends AppCompatActivity {
    private TextView mLatitudeTextView;
    private TextView mLongitudeTextView;
    /**
     * Updated only by the service callback; it keeps the last reported location.
     */
    private Location mCurrentLocation;
    private String mLastUpdateTime;
    private TextView mLastUpdateTimeTextView;
    /**
     * Both ids come from intent extras. A missing int key reads as 0, and a missing extras bundle
     * throws in onCreate.
     */
    private int driverId;
    private int trackingId;
    private String busName;
    private String stopTrackUrl;

    /**
     * Static, so it can be set before this activity exists and stays set until it is replaced or
     * cleared. It is invoked only after the server confirms the stop.
     */
    private static OnStopTrackingListener mOnStopTrackingListener;

    public static void setOnStopTrackingListener(OnStopTrackingListener listen) {
        mOnStopTrackingListener = listen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_start_track);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getExtras() must be non-null here, so the launching intent must carry extras.
        trackingId = getIntent().getExtras().getInt("trackId");
        driverId = getIntent().getExtras().getInt("driverId");
        busName = getIntent().getExtras().getString("busName");

        mLatitudeTextView = (TextView)findViewById(R.id.txtCurrentLatitude);
        mLongitudeTextView = (TextView)findViewById(R.id.txtCurrentLongitude);
        mLastUpdateTimeTextView = (TextView)findViewById(R.id.txtUpdatedTime);
        TextView txtBusName = (TextView)findViewById(R.id.txtCurrentBusName);
        txtBusName.setText(busName);
        Button btnStopTracking = (Button)findViewById(R.id.buttonStopTracking);
        btnStopTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is stopped before the server call, so location updates end even if
                // the stop request fails.
                Intent businessService = new Intent(v.getContext(), LocationService.class);
                stopService(businessService);
                stopTracking();
            }
        });

        // The service receives only trackId. driverId is used only when stopping.
        Intent businessService = new Intent(this, LocationService.class);
        businessService.putExtra("trackId", trackingId);
        // The callback is registered before startService, so it is in place for updates that
        // arrive right after the service starts.
        LocationService.setOnOnLocationTrackListener(new LocationService.OnLocationTrackListener() {
            @Override
            public void onLocationUpdateCallback(Location currentLocation) {
                mCurrentLocation = currentLocation;
                mLatitudeTextView.setText("Current Latitude: " + String.valueOf(mCurrentLocation.getLatitude()));
                mLongitudeTextView.setText("Current Longitude: " + String.valueOf(mCurrentLocation.getLongitude()));
                // The shown time is the local clock when the callback runs, formatted with the
                // default locale's time style.
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                mLastUpdateTimeTextView.setText("Logged Time: " + String.valueOf(mLastUpdateTime));
            }
        });
        startService(businessService);
    }

    private void stopTracking() {
        stopTrackUrl = getString(R.string.apiUrl) + "driver/tracking/stop";
        StringRequest jsonRequest =
                new StringRequest(Request.Method.POST, stopTrackUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    GsonBuilder gsonBuilder = new GsonBuilder();
                                    Gson gson = gsonBuilder.create();
                                    ResponseData responseData = gson.fromJson(response, ResponseData.class);
                                    // This message shows whatever the status, so a failure message
                                    // from the server also reaches the driver.
                                    Toast toast = Toast.makeText(getApplicationContext(), responseData.getMessage(), Toast.LENGTH_SHORT);
                                    toast.show();
                                    // On a false status the activity stays open even though the
                                    // service was already stopped.
                                    if(responseData.isStatus()) {
                                        Toast.makeText(DriverStartTrackActivity.this, responseData.getMessage(), Toast.LENGTH_SHORT).show();
                                        // The listener runs before finish(), while this activity
                                        // still exists.
                                        if (mOnStopTrackingListener != null) {
                                            mOnStopTrackingListener.stopTrackingCallback();
                                        }
                                        DriverStartTrackActivity.this.finish();
                                    }
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                Map<String, String> postMapParams = new HashMap<String, String>();
                                postMapParams.put("driver_id", String.valueOf(driverId));
                                postMapParams.put("tracking_id", String.valueOf(trackingId));
                                return postMapParams;
                            }
                        };
                // The request is queued with the tag "Driver".
                PelranorApplication.getInstance().addToRequestQueue(jsonRequest, "Driver");
    }

    /**
     * Implemented by the code that calls setOnStopTrackingListener. It is notified once the server
     * confirms the stop.
     */
    public interface OnStopTrackingListener {
        void stopTrackingCallback();
    }
}
