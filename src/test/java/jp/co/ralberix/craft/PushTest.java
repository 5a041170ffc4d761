/*
 * Checks notifications end to end: the sync that copies the server's list into the local database
 * and reconciles read state both ways, the unread badge, incoming GCM messages, taps on
 * notifications and links, and the history screen. Messages arrive as intents sent to
 * ApplileGcmListenerService, and a sync starts from an intent sent to
 * ApplileGcmInstanceIDListenerService. Whether a message becomes a dialog or a notification
 * depends on MainActivity being in front, which host.leave and host.returnToApp switch. Local
 * state is read through DbPushNotification, whose list is newest first.
 */
package jp.co.ralberix.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Push notification sync, receiving, reading and history. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PushTest {

    @Rule
    public final AppHost host = new AppHost(false);
    private Application app;

    @Test
    public void syncStoresNotificationsShowsUnreadCountAndAsksLocationOnce() {
        app = host.boot(true, true);

        // The three server notifications are stored newest first, and two are unread, so the badge
        // shows 2.
        assertEquals(List.of(3, 2, 1), localIds());
        assertEquals("2", host.badge());
        // The location prompt shows up as a started intent whose action ends in
        // REQUEST_PERMISSIONS.
        assertTrue(permissionRequests() > 0);

        // Cleared so only prompts after the user's denial are counted.
        host.external.clear();
        host.main().onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A later sync must not ask again once the user has answered.
        host.send(new Intent(app, ApplileGcmInstanceIDListenerService.class));
        assertEquals(0, permissionRequests());
    }

    @Test
    public void syncInsertsNewDeletesGoneAndReconcilesReadState() throws Exception {
        app = host.boot(true, true);
        JSONArray push = host.data.getJSONArray("push");
        // On the server the first entry is id 1: removing it and adding 4 leaves ids 2, 3, 4,
        // while id 3 is marked read only locally.
        push.remove(0);
        push.put(serverPush(4));
        new DbPushNotification(app).setAsRead(3);

        host.send(new Intent(app, ApplileGcmInstanceIDListenerService.class));

        // Id 1, gone from the server, is deleted and id 4 inserted, still newest first.
        assertEquals(List.of(4, 3, 2), localIds());
        // Server index 1 is id 3, so the local read state was sent up; the badge of 2 counts ids 4
        // and 2.
        assertEquals(1, push.getJSONObject(1).getInt("status"));
        assertEquals("2", host.badge());

        // Server index 0 is id 2; marking it read there makes the next sync mark it read locally,
        // at position 2 of 4, 3, 2, leaving one unread.
        push.getJSONObject(0).put("status", 1);
        host.send(new Intent(app, ApplileGcmInstanceIDListenerService.class));

        assertEquals(1, new DbPushNotification(app).selectAllAsArrayList().get(2).getIs_read());
        assertEquals("1", host.badge());
    }

    @Test
    public void pushShowsDialogWhenVisibleElseNotificationAndRepeatIsIgnored() throws Exception {
        app = host.boot(true, true);

        // While MainActivity is in front a message is stored, counted as unread and shown at once
        // as a dialog.
        host.send(gcm(5, "本日限定セール"));
        assertEquals(List.of(5, 3, 2, 1), localIds());
        assertEquals("本日限定セール", shadowOf(host.dialog()).getMessage());
        assertEquals("3", host.badge());

        host.leave();
        // In the background each message becomes a notification; the first posted is for id 6.
        host.send(gcm(6, "明日の営業時間"));
        host.send(gcm(7, "年末年始の営業"));
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(2, notifications.size());
        assertEquals("明日の営業時間", shadowOf(notifications.get(0)).getContentText());

        // Tapping the notification opens the app on that message.
        notifications.get(0).contentIntent.send();
        host.settle();
        assertEquals("明日の営業時間", shadowOf(host.dialog()).getMessage());

        int dialogs = ShadowDialog.getShownDialogs().size();
        // Id 6 is already stored, so a repeat shows no dialog and posts no notification.
        host.send(gcm(6, "明日の営業時間"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(2, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void notificationTapAndLinkIntoAClosedAppAreHandledByANewMainActivity() throws Exception {
        app = host.boot(true, true);
        host.leave();
        host.send(gcm(6, "明日の営業時間"));
        host.returnToApp();
        MainActivity first = host.main();
        // Going back finishes that MainActivity, so the app has none open.
        host.back();

        // The tap has to start a fresh MainActivity, which still shows the message.
        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent.send();
        host.settle();
        assertNotSame(first, host.main());
        assertEquals("明日の営業時間", shadowOf(host.dialog()).getMessage());

        host.back();
        host.send(new Intent(Intent.ACTION_VIEW, Uri.parse("craft://https://shop.example.com/cart")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals("https://shop.example.com/cart", host.loadedUrl());
    }

    @Test
    public void readingMarksReadHereAndOnServerAndLoadsItsUrl() throws Exception {
        app = host.boot(true, true);
        // Id 5 is added to the server first so its read status can be set there.
        host.data.getJSONArray("push").put(serverPush(5));
        host.send(gcm(5, "本日限定セール"));

        // Confirming the dialog marks id 5 read locally and on the server, where it is index 3,
        // lowers the badge from 3 to 2 and loads the message's URL.
        host.press(host.dialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(1, new DbPushNotification(app).selectAllAsArrayList().get(0).getIs_read());
        assertEquals(1, host.data.getJSONArray("push").getJSONObject(3).getInt("status"));
        assertEquals("2", host.badge());
        assertEquals("https://shop.example.com/news/5", host.loadedUrl());
    }

    @Test
    public void historyListsNewestFirstAndTapOpensTheMessage() {
        app = host.boot(true, true);
        openHistoryFromFooter();

        ListView list = host.top().findViewById(R.id.push_notification_history_listview);
        // Rows show the stored subjects, newest first.
        assertEquals(List.of("送料無料キャンペーン", "新商品のお知らせ", "冬のセールが始まりました"), AppHost.titles(list));

        // Row 1 is the second newest; tapping returns to MainActivity and shows its message.
        shadowOf(list).performItemClick(1);
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("新商品のお知らせ", shadowOf(host.dialog()).getMessage());
    }

    @Test
    public void emptyHistoryShowsItsMessageRow() throws Exception {
        // An empty server list gives an empty history, shown as one row holding the empty-list
        // message.
        host.data.put("push", new JSONArray());
        app = host.boot(true, true);
        openHistoryFromFooter();

        ListView list = host.top().findViewById(R.id.push_notification_history_listview);
        assertEquals(List.of(app.getString(R.string.push_notifications_list_empty)), AppHost.titles(list));
        // That row is no message, so tapping it leaves the history screen in front.
        shadowOf(list).performItemClick(0);
        host.settle();
        assertTrue(host.top() instanceof PushNotificationHistoryActivity);
    }

    private void openHistoryFromFooter() {
        Toolbar footer = host.main().findViewById(R.id.toolbarBottom);
        // Item 102 carries an action view, so the test clicks that view as a user would.
        footer.getMenu().findItem(102).getActionView().performClick();
        host.settle();
    }

    private List<Integer> localIds() {
        List<Integer> ids = new ArrayList<>();
        for (PushNotification pushNotification : new DbPushNotification(app).selectAllAsArrayList()) {
            ids.add(pushNotification.getId());
        }
        return ids;
    }

    private int permissionRequests() {
        int requests = 0;
        for (Intent intent : host.external) {
            // Counts the permission requests among the intents the app started.
            requests += intent.getAction().endsWith("REQUEST_PERMISSIONS") ? 1 : 0;
        }
        return requests;
    }

    private JSONObject serverPush(int id) throws Exception {
        // The hour is "0" plus the id, so it stays two digits and grows with the id only for ids 0
        // to 9; status 0 is unread and 1 read.
        return new JSONObject().put("id", id).put("subject", "お知らせ " + id)
                .put("url", "https://shop.example.com/news/" + id).put("time", "2026-12-17 0" + id + ":00:00").put("status", 0);
    }

    private Intent gcm(int id, String subject) {
        // Carries the same fields as serverPush, as string extras; the id decides whether a
        // message counts as already received.
        return new Intent(app, ApplileGcmListenerService.class).putExtra("from", "000000000000")
                .putExtra("id", String.valueOf(id)).putExtra("subject", subject)
                .putExtra("url", "https://shop.example.com/news/" + id).putExtra("time", "2026-12-17 0" + id + ":00:00");
    }
}
