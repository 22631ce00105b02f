/*
 * Stand-in for play-services-gcm's GcmListenerService, which no registry here serves. A
 * downstream message reaches it as the extras of the intent that starts it ("from" names the
 * sender) and is handed to onMessageReceived. Only the members the app calls.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
