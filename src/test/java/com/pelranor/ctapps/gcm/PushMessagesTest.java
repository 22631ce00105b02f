/*
 * One test runs registration end to end and checks that the upstream register and unregister
 * messages carry the same stored token. The other feeds a received message to
 * PelranorGcmListenerService and checks the notification it posts. Upstream messages are read back
 * from log entries under the "GCM" tag.
 */
package com.pelranor.ctapps.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pelranor.ctapps.pelranor.DriverLoginActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import utility.PelranorGcmUtil;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * Reads the most recent entry under the "GCM" tag, and throws IndexOutOfBoundsException when
     * nothing was logged.
     */
    private static String lastUpstreamMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GCM");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void registersWithATokenAndUnregistersWithTheSameToken() {
        Application app = RuntimeEnvironment.getApplication();
        PelranorGcmUtil.registerClient("3", app);
        // registerClient is expected to start RegistrationIntentService rather than do the work
        // itself.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // Robolectric records started services without running them, so the test builds the
        // service and calls the protected onHandleIntent directly, which this package allows.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().get().onHandleIntent(registration);

        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("registrationToken", null);
        assertTrue(token.startsWith("104729384756:"));
        String register = lastUpstreamMessage();
        // The message must go to the sender's address at gcm.googleapis.com, and the identifier
        // "3" passed to registerClient must arrive as driver_3.
        assertTrue(register, register.contains("to 104729384756@gcm.googleapis.com")
                && register.contains("action=register_client") && register.contains("registration_token=" + token)
                && register.contains("string_identifier=driver_3"));

        PelranorGcmUtil.unregisterClient(app, token);
        String unregister = lastUpstreamMessage();
        assertTrue(unregister, unregister.contains("action=unregister_client") && unregister.contains("registration_token=" + token));
    }

    @Test
    public void aReceivedMessageBecomesANotificationThatOpensTheDriverLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent message = new Intent().putExtra("from", "104729384756").putExtra("default", "Bus SB-101 is 10 minutes late");
        // startCommand delivers the intent as a received message whose "default" extra is the text
        // to show.
        Robolectric.buildService(PelranorGcmListenerService.class, message).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Bus SB-101 is 10 minutes late", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping must open the driver login, which is checked by resolving the saved intent as
        // the system would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DriverLoginActivity.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }
}
