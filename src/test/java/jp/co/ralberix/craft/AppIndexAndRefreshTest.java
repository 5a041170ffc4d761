package jp.co.ralberix.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** App indexing and deep links, and the refresh after a long pause. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppIndexAndRefreshTest {

    private static final long TWO_HOURS = 2 * 60 * 60 * 1000L;

    @Rule
    public final AppHost host = new AppHost(false);
    private Application app;

    @Test
    public void wordsIndexedOnStartEndedOnStopAndDeepLinkOpensItsUrl() {
        app = host.boot(true, true);
        // Each expected entry is the action, the ViewAction type, the quoted title and an
        // android-app URI ending in the page URL.
        String home = " http://schema.org/ViewAction \"ホーム\" android-app://jp.co.ralberix.craft/craft/https://shop.example.com/";
        String cart = " http://schema.org/ViewAction \"カート\" android-app://jp.co.ralberix.craft/craft/https://shop.example.com/cart";
        // Sets compare without order, so the two pages may be logged either way round.
        assertEquals(Set.of("start" + home, "start" + cart), indexLog());

        // Stopping the screen adds one end entry per page, and the start entries stay.
        host.leave();
        assertEquals(Set.of("start" + home, "start" + cart, "end" + home, "end" + cart), indexLog());

        host.send(new Intent(Intent.ACTION_VIEW, Uri.parse("craft://https://shop.example.com/cart")));
        assertEquals("https://shop.example.com/cart", host.loadedUrl());
    }

    @Test
    public void resumingAfterTwoHoursRegistersAgain() throws Exception {
        app = host.boot(true, true);
        host.leave();
        // The pause is backdated to exactly two hours and a fourth push waits on the server, so
        // returning should trigger a refresh.
        pausedTwoHoursAgoWithNewPushOnServer();

        host.returnToApp();

        assertEquals(4, new DbPushNotification(app).selectAllAsArrayList().size());
    }

    @Test
    public void refreshWithoutNetworkOffersRetry() throws Exception {
        app = host.boot(true, true);
        host.leave();
        pausedTwoHoursAgoWithNewPushOnServer();
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        host.returnToApp();
        // Offline, the refresh shows no_internet and stores nothing, so the count stays at the
        // sample data's three.
        assertEquals(app.getString(R.string.no_internet), shadowOf(host.dialog()).getMessage());
        assertEquals(3, new DbPushNotification(app).selectAllAsArrayList().size());

        shadowOf(connectivityManager).setActiveNetworkInfo(network);
        // With the saved network restored, the positive button retries and the fourth push is
        // stored.
        host.press(host.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, new DbPushNotification(app).selectAllAsArrayList().size());
    }

    @Test
    public void refreshNeedsTwoFullHoursSinceTheFirstPause() throws Exception {
        ApplileApplication.setPauseTime(new Date(System.currentTimeMillis() - TWO_HOURS + 60000));
        // The test expects this older time not to replace the first pause, which is a minute short
        // of two hours, so no update is due yet.
        ApplileApplication.setPauseTime(new Date(System.currentTimeMillis() - TWO_HOURS - 60000));
        assertFalse(ApplileApplication.requireApiUpdate());

        AppHost.setStatic(ApplileApplication.class, "lastPause", new Date(System.currentTimeMillis() - TWO_HOURS));
        // Exactly two hours is enough. The second call then returns false, so an update is
        // reported once per pause.
        assertTrue(ApplileApplication.requireApiUpdate());
        assertFalse(ApplileApplication.requireApiUpdate());
    }

    private void pausedTwoHoursAgoWithNewPushOnServer() throws Exception {
        AppHost.setStatic(ApplileApplication.class, "lastPause", new Date(System.currentTimeMillis() - TWO_HOURS));
        host.data.getJSONArray("push").put(new JSONObject().put("id", 4).put("subject", "年末年始の営業")
                .put("url", "https://shop.example.com/news/4").put("time", "2026-12-17 06:00:00").put("status", 0));
    }

    private Set<String> indexLog() {
        Set<String> messages = new HashSet<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppIndexApi")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
