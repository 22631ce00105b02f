package com.pelranor.ctapps.gcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import utility.PelranorGcmUtil;

public class PelranorGcmListenerService extends GcmListenerService {

    private static final String TAG = "GcmListenerService";
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        Log.d(TAG, data.toString());
        // Shows the payload's "default" entry as a notification; a missing key passes null as the
        // text.
        PelranorGcmUtil.generateNotification(data.getString("default"), getApplicationContext(), 0);
    }

}
