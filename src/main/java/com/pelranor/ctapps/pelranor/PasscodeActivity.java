/*
 * Asks a driver for a passcode and posts it, with the driver id from default shared preferences,
 * to the authenticate endpoint. On success it fetches the tracking record for the track id passed
 * in the launching intent. The bus name from that record, plus the driver and track ids, go to
 * DriverStartTrackActivity, and this screen finishes. The progress layout appears when the button
 * is pressed and is hidden on each failure path or just before leaving. A 403 from either request
 * has its error JSON reduced by trimMessage and shown as a toast.
 */
package com.pelranor.ctapps.pelranor;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import models.ResponseData;
import models.Tracking;

import org.json.JSONException;
import org.json.JSONObject;

public class PasscodeActivity extends AppCompatActivity {

    private EditText txtPasscode;
    private LinearLayout progessBarLayout;

    /**
     * Both URLs are built in onCreate from the apiUrl string resource. trackingUrl embeds trackId,
     * so it stays fixed for the life of the activity.
     */
    private String passcodeUrl;
    private String trackingUrl;
    /**
     * Read from the "userId" preference, defaulting to 0 when absent, and sent as-is in the
     * passcode request.
     */
    private int driverId;
    private int trackId;
    /**
     * Filled by getTrackingDetails; only the bus name is read from it.
     */
    private Tracking trackingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        passcodeUrl = getString(R.string.apiUrl) + "driver/passcode/authenticate";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        driverId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("userId", 0);
        Bundle extras = getIntent().getExtras();
        // The launching intent is expected to carry extras. A missing "trackId" gives 0 and so a
        // tracking URL ending in /0.
        trackId = extras.getInt("trackId", 0);
        trackingUrl = getString(R.string.apiUrl) + "driver/tracking/" + trackId;

        txtPasscode = (EditText) findViewById(R.id.txtDriverPasscode);
        progessBarLayout = (LinearLayout) findViewById(R.id.layoutProgressBar);

        Button btnContinueTracking = (Button) findViewById(R.id.btnContinueTracking);
        btnContinueTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress is shown before the request is queued, and each callback path below
                // must hide it again.
                showProgress(true);
                attemptAuthenticate();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sends driver_id and passcode as form parameters from getParams. Volley calls that while
     * building the request body, so the passcode text is read then, not when the button was
     * tapped.
     */
    private void attemptAuthenticate() {
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, passcodeUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            GsonBuilder gsonbuilder = new GsonBuilder();
                            Gson gson = gsonbuilder.create();
                            ResponseData responseData = gson.fromJson(response, ResponseData.class);
                            View focusView = null;
                            boolean cancel = false;
                            // Clears any earlier error so a retry does not keep showing the old
                            // message.
                            txtPasscode.setError(null);
                            // A false status means the passcode was rejected: its message becomes
                            // the field error and the field takes focus. A true status chains to
                            // the tracking request and leaves the progress layout visible until
                            // that request settles.
                            if (!responseData.isStatus()) {
                                showProgress(false);
                                txtPasscode.setError(responseData.getMessage());
                                focusView = txtPasscode;
                                cancel = true;
                            } else {
                                getTrackingDetails();
                            }

                            if (cancel) {
                                focusView.requestFocus();
                            }
                        } catch (Exception ex) {
                            showProgress(false);
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                showProgress(false);
                String toastString;
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    // Only 403 is handled. Other status codes, and errors with no response body
                    // such as timeouts, end with the progress hidden and nothing shown.
                    switch (networkResponse.statusCode) {
                        case 403:
                            toastString = new String(networkResponse.data);
                            toastString = trimMessage(toastString, "error");
                            if (toastString != null) displayMessage(toastString);
                            break;
                    }

                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Creating parameters
                Map<String, String> postMapParams = new HashMap<String, String>();

                //Adding parameters
                postMapParams.put("driver_id", String.valueOf(driverId));
                postMapParams.put("passcode", txtPasscode.getText().toString());

                //returning parameters
                return postMapParams;
            }
        };
        // Access the RequestQueue through singleton class.
        PelranorApplication.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * Runs only after a successful passcode check. finish removes this screen after starting the
     * next one, so Back does not return to the passcode prompt.
     */
    private void getTrackingDetails() {
        StringRequest jsonRequest = new StringRequest(Request.Method.GET, trackingUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            GsonBuilder gsonbuilder = new GsonBuilder();
                            Gson gson = gsonbuilder.create();
                            trackingData = gson.fromJson(response, Tracking.class);
                            showProgress(false);
                            Intent trackingStartIntent = new Intent(PasscodeActivity.this, DriverStartTrackActivity.class);
                            // Any exception from parsing or from reading the bus name is caught
                            // below, and the activity stays open with the progress hidden.
                            trackingStartIntent.putExtra("busName", trackingData.getBus().getBusName());
                            trackingStartIntent.putExtra("driverId", driverId);
                            trackingStartIntent.putExtra("trackId", trackId);
                            PasscodeActivity.this.startActivity(trackingStartIntent);
                            PasscodeActivity.this.finish();
                        } catch (Exception ex) {
                            showProgress(false);
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                showProgress(false);
                String toastString;
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    switch (networkResponse.statusCode) {
                        case 403:
                            toastString = new String(networkResponse.data);
                            toastString = trimMessage(toastString, "error");
                            if (toastString != null) displayMessage(toastString);
                            break;
                    }

                }

            }
        });
        // Access the RequestQueue through singleton class.
        PelranorApplication.getInstance().addToRequestQueue(jsonRequest);
    }

    private void showProgress(boolean isProgress)
    {
        if(isProgress)
        {
            // VISIBLE and GONE rather than INVISIBLE, so the hidden layout stops taking space.
            progessBarLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            progessBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Expects a body shaped like {key: {message: {status, message}}}. For example,
     * {"error":{"message":{"status":false,"message":"Invalid"}}} yields "Invalid". A true status,
     * a missing key or a non-JSON body returns null, so callers show no toast.
     */
    private String trimMessage(String json, String key){
        String trimmedString = null;

        try{
            JSONObject obj = new JSONObject(json);
            obj = obj.getJSONObject(key);
            obj = obj.getJSONObject("message");
            boolean status = obj.getBoolean("status");
            if (!status)
                trimmedString = obj.getString("message");
        } catch(JSONException e){
            e.printStackTrace();
            return null;
        }

        return trimmedString;
    }

    public void displayMessage(String toastString){
        // Uses the application context with a long duration.
        Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG).show();
    }

}
