package jp.co.ralberix.craft;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Receives each GCM push, stores it as unread, then alerts inside the app or posts a system
 * notification.
 */
public class ApplileGcmListenerService extends GcmListenerService {

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        // prepare a looper for this thread, unless an earlier message on it did
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        // deserialize data, set message context for view with notification, url is web page to show in a browser
        String subject = data.getString("subject");
        String url = data.getString("url");
        String strId = data.getString("id");
        String strTime = data.getString("time");
        // A missing or non-numeric "id" throws here, outside the try, so nothing is stored or
        // shown.
        int intId = Integer.valueOf(strId);

        Log.v("APPLILE", "Id Str: "+strId);
        Log.v("APPLILE", "Id: "+intId);
        Log.v("APPLILE", "Message: "+subject);
        Log.v("APPLILE", "Url: "+url);
        Log.v("APPLILE", "Time: "+strTime);

        // insert data into db, server side id is unique
        DbPushNotification dbRow = new DbPushNotification(getApplicationContext());
        // Any insert failure, such as a duplicate server id, skips the alert. The failure is only
        // logged.
        try {
            // store push notification as unread; a duplicate server id makes insert return -1
            // The alert follows only a successful insert, so every shown message has a stored row.
            if (dbRow.insert(intId, subject, url, strTime, 0) > 0) {
                showAlertInMainActivity(intId, subject, url);
            }

        }
        catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.v("APPLILE", "#### onMessageReceived ERROR: "+ sw.toString());
        }
    }

    // Create a showAlert action in order to show notification
    // in the MainActivity only if it is in the foreground, otherwise send a notification in the Task bar.
    private void showAlertInMainActivity (int intId, final String strMessage, String strURL) {

        // check if activity is visible
        if(ApplileApplication.isActivityVisible()) {
            Intent i = new Intent();
            i.putExtra("action", "notification_alert");
            i.putExtra("intId", intId);
            i.putExtra("message", strMessage);
            i.putExtra("url", strURL);
            i.putExtra("isRead", false);
            i.setClassName("jp.co.ralberix.craft", "jp.co.ralberix.craft.MainActivity");
            // NEW_TASK is required when starting from a service context. CLEAR_TOP reuses
            // MainActivity if it is already in the task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getApplicationContext().startActivity(i);
        }
        else {
            sendNotification(intId, strMessage, strURL, false);
        }
    }

    // Push notification to the Android task bar (non-app object)
    private void sendNotification(int intId, String strMessage, String strURL, boolean isRead) {

        // on click on a notification, open MainActivity with the notification data
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("action", "notification_alert");
        intent.putExtra("intId", intId);
        intent.putExtra("message", strMessage);
        intent.putExtra("url", strURL);
        intent.putExtra("isRead", isRead);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification's id is also the request code, so each notification keeps its own extras
        int notificationId = ++ApplileApplication.notificationCountId;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(strMessage)
                .setSmallIcon(R.drawable.pushnotification)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Ids come from a counter that resets with the process. A later notification can therefore
        // replace an earlier one still shown with the same id.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

}
