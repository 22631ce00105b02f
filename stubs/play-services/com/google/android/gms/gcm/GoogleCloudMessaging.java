/*
 * Stand-in for play-services-gcm's GoogleCloudMessaging, which no registry here serves. There is
 * no GCM connection server to reach: send() writes each upstream message to the log (tag "GCM").
 * Only the members the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        Log.i("GCM", "upstream message " + msgId + " to " + to + ": " + data);
    }
}
