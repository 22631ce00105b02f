/*
 * Splash screen that checks Google Play Services, waits three seconds, then asks the API to
 * authenticate the stored user and routes by the result. A true status sends role 1 to the parent
 * home and every other role to the driver home. A false status, an unparsable reply or a network
 * error all lead to the general home screen. The delayed task reads the stored id and email,
 * queues the request and finishes the activity; the response callbacks then start the next screen.
 */
package com.pelranor.ctapps.pelranor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import models.ResponseData;

import utility.ErrorHandler;

/**
 * Entry screen that chooses the first real screen from a server check of the saved login.
 */
public class SplashActivity extends FragmentActivity {

    // Splash screen timer
    private static final int SPLASH_DISPLAY_TIME = 3000;
    private static final String TAG = "SplashActivity";
    /**
     * Request code used by both the Play Services error dialog and the direct result call on
     * success.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1972;
    /**
     * Default preferences; assigned inside the delayed task and read again by the success callback
     * for the role.
     */
    private SharedPreferences preferences;
    private int userId;
    private String email;

    /**
     * Built in authenticateUser.
     */
    private String authenticateUrl = "";
    /**
     * Posts the delayed routing task; onDestroy clears it.
     */
    private final Handler splashHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        checkPlayServices();

        splashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stored values are read only when the delay ends. A missing id becomes 0 and a
                // missing email an empty string, both sent as they are.
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                userId = preferences.getInt("userId", 0);
                email = preferences.getString("email", "");
                authenticateUser();
                // Finishes right after queueing, so the splash leaves the back stack while the
                // request is in flight. The callbacks still start the next screen from this
                // activity's context.
                finish();
            }
        }, SPLASH_DISPLAY_TIME);
    }

    @Override
    protected void onDestroy() {
        // a splash left before its delay ends opens nothing
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * POSTs the stored email and user id as form fields and starts the screen that matches the
     * reply.
     */
    private void authenticateUser() {

        authenticateUrl = getString(R.string.apiUrl) + "user/authenticate";
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, authenticateUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Process the json
                try {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    ResponseData responseData = gson.fromJson(response, ResponseData.class);
                    if (responseData.isStatus()) {
                        // The role comes from local preferences, not from the response.
                        int role = preferences.getInt("role", 0);
                        if (role == 1) {
                            Intent parentHomeIntent = new Intent(SplashActivity.this, ParentHomeActivity.class);
                            startActivity(parentHomeIntent);
                        } else {
                            Intent driverHomeIntent = new Intent(SplashActivity.this, DriverHomeActivity.class);
                            startActivity(driverHomeIntent);
                        }
                    } else {
                        Intent homeIntent = new Intent(SplashActivity.this, HomeActivity.class);
                        startActivity(homeIntent);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    Intent homeIntent = new Intent(SplashActivity.this, HomeActivity.class);
                    startActivity(homeIntent);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();

                volleyError.printStackTrace();
                NetworkResponse response = volleyError.networkResponse;
                if (response != null && response.data != null) {
                    switch (response.statusCode) {
                        case 403: {
                            String errorMsg = ErrorHandler.trimMessage(new String(response.data),"error");
                            if (errorMsg != null) {
                                ErrorHandler.displayMessage(errorMsg, getApplicationContext());
                            }
                        }
                        break;
                        case 500: {
                            String errorMsg = ErrorHandler.trimMessage(new String(response.data),"error");
                            if (errorMsg != null) {
                                ErrorHandler.displayMessage(errorMsg, getApplicationContext());
                            }
                        }
                        break;
                    }

                }

                // After a 403 or 500 message is shown, and for any other failure, the user still
                // goes to the general home screen.
                Intent homeIntent = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(homeIntent);

            }
        }) {

            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> loginMapParams = new HashMap<String,String>();
                loginMapParams.put("email",  email);
                loginMapParams.put("user_id",  String.valueOf(userId));
                return loginMapParams;
            }
        };

        // Adding request to request queue
        PelranorApplication.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * On success it calls onActivityResult directly with RESULT_OK. If the error can be resolved
     * and the dialog is shown, nothing else happens here. Otherwise it logs a warning and toasts
     * the platform's error text.
     */
    private void checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            onActivityResult(REQUEST_GOOGLE_PLAY_SERVICES, Activity.RESULT_OK, null);
        } else if (!googleAPI.isUserResolvableError(result)
                || !googleAPI.showErrorDialogFragment(this, result, REQUEST_GOOGLE_PLAY_SERVICES)) {
            String errorString = GoogleApiAvailability.getInstance().getErrorString(result);
            Log.w(TAG, "Google Play Services is required and not supported on this device.");
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
        }
    }

}
