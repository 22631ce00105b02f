/*
 * Google Cloud Messaging helpers. registerClient passes a sender id and a "driver_"-prefixed
 * identifier to RegistrationIntentService. unregisterClient sends an upstream unregister request
 * that carries a token, and generateNotification posts a notification that plays the default
 * sound. The GoogleCloudMessaging instance is a shared static field that each unregister call
 * reassigns. A toast reports an upstream send failure.
 */
package utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelranor.ctapps.gcm.RegistrationIntentService;
import com.pelranor.ctapps.pelranor.R;

import java.io.IOException;

public class PelranorGcmUtil {
    /**
     * Log tag, used only by unregisterClient.
     */
    private static String TAG="Unregister";
    private static GoogleCloudMessaging gcm;
    public static final String DRIVER_TAG = "Pelranor Driver";
    public static final String PARENT_TAG = "Pelranor Parent";

    public static String getServerUrl(String senderId) {
        return senderId+"@gcm.googleapis.com";
    }

    public static void showToast(CharSequence text, Context context){
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    public static void generateNotification(String message, Context context, int notificationId) {
        // An implicit intent addressed by action string. Wrapped with request code 1 and no flags,
        // it opens the matching activity when the notification is tapped.
        Intent blankIntent = new Intent("com.pelranor.ctapps.pelranor.DriverLoginActivity");
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, blankIntent, 0);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(false);
        builder.setContentTitle("Pelranor");
        builder.setContentText(message);
        builder.setSmallIcon(getNotificationIcon());
        builder.setContentIntent(pendingIntent);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setOngoing(false);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same notificationId replaces the earlier notification rather than
        // adding another.
        notificationManager.notify(notificationId, builder.build());
    }

    private static int getNotificationIcon() {
        // On Lollipop (API 21) and later it picks the white logo; on older versions it picks the
        // launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_pelranor_logo_white : R.mipmap.ic_launcher;
    }

    public static void registerClient(String userId, Context context) {
        String senderId = context.getString(R.string.gcm_defaultSenderId);
        // The "driver_" prefix means this identifier is never empty, so only an empty senderId can
        // stop the service from starting. For example, userId "42" gives "driver_42".
        String stringId = "driver_" + userId;
        if (!"".equals(senderId) && !"".equals(stringId)) {
            Intent intent = new Intent(context, RegistrationIntentService.class);
            intent.putExtra("senderId", senderId);
            intent.putExtra("stringIdentifier", stringId);
            context.startService(intent);
        }
    }

    public static void unregisterClient(Context context, String token){
        // Fetches the instance on every call and stores it in the shared static field.
        gcm = GoogleCloudMessaging.getInstance(context);
        String senderId = context.getString(R.string.gcm_defaultSenderId);
        if (!"".equals(senderId)) {
            //sending upstream messages
            Bundle data = new Bundle();
            data.putString("action", "unregister_client");
            data.putString("registration_token", token);
            try {
                // The current time in milliseconds serves as the message id.
                gcm.send(getServerUrl(senderId), String.valueOf(System.currentTimeMillis()), data);
            } catch (IOException e) {
                // On IOException the error is logged and a short toast is shown; the send is not
                // retried.
                Log.e(TAG, "Message failed", e);
                showToast("Unregistration FAILED", context);
            }
        }
    }

}
