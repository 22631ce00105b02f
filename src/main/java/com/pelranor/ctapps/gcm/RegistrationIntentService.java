/*
 * Runs off the main thread as an IntentService: onHandleIntent fetches an instance-ID token for
 * the sender, sends a register_client upstream message carrying that token and the caller's
 * identifier, and only then stores the token in default preferences. An IOException from getToken
 * or send is logged and nothing is saved.
 */
package com.pelranor.ctapps.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import utility.PelranorGcmUtil;

/**
 * Gets a push token for the "senderId" extra and registers it upstream with the
 * "stringIdentifier" extra. The token is kept under "registrationToken" for
 * PelranorGcmUtil.unregisterClient.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        // The name labels the service's worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String senderId = intent.getStringExtra("senderId");
        try {
            String token = InstanceID.getInstance(this).getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Bundle data = new Bundle();
            data.putString("action", "register_client");
            data.putString("registration_token", token);
            data.putString("string_identifier", intent.getStringExtra("stringIdentifier"));
            // The message id is the current time in milliseconds, and the destination comes from
            // PelranorGcmUtil.getServerUrl for the same sender.
            GoogleCloudMessaging.getInstance(this).send(PelranorGcmUtil.getServerUrl(senderId), String.valueOf(System.currentTimeMillis()), data);
            // Saved only after send returns, so a failed send leaves any older stored token in
            // place.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("registrationToken", token).apply();
        } catch (IOException e) {
            Log.e(TAG, "Registration failed", e);
        }
    }
}
