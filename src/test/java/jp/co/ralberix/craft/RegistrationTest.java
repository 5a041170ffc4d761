/*
 * Checks that the app registers with the API server at boot using its GCM token and then fetches
 * notifications, surveys and active modules, that a failed registration is retried on a ten-second
 * timer, and that a token refresh registers and syncs again. Failures come from pointing the app
 * at a port whose socket was just closed, then pointing ApplileApi.baseApiUrl back at the working
 * server before the next retry.
 */
package jp.co.ralberix.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.net.InetAddress;
import java.net.ServerSocket;

/** Registration with the API server, its retries, and registering again on a new token. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RegistrationTest {

    @Rule
    public final AppHost host = new AppHost(false);

    @Test
    public void registersWithTokenAndFetchesActiveModulesOnly() throws Exception {
        host.data.getJSONObject("modules").put("coupon", false);
        Application app = host.boot(true, true);

        // The token sent is the one InstanceID gives for the app's sender id and the GCM scope.
        assertEquals(InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null), ApplileApi.deviceGCMToken);
        // The device hash is a 128-character string.
        assertEquals(128, ApplileApi.deviceHash.length());
        assertTrue(ApplileApplication.getApiModules().isModuleActive("survey"));
        assertFalse(ApplileApplication.getApiModules().isModuleActive("coupon"));
        assertEquals(3, new DbPushNotification(app).selectAllAsArrayList().size());
        assertEquals(2, AppHost.count(new DbSurvey(app).selectAll()));
        // With the coupon module off no coupons are fetched, while surveys still are.
        assertEquals(0, AppHost.count(new DbCoupon(app).selectAllValid()));
    }

    @Test
    public void failedRegistrationRetriesEveryTenSecondsUpToFourTimes() throws Exception {
        // Boot and three retries fail and the fourth retry succeeds; with five failures the fourth
        // retry also fails and no fifth comes.
        assertTrue(registeredAfterFailedAttempts(4));
    }

    @Test
    public void retriesStopAfterTheFourth() throws Exception {
        assertFalse(registeredAfterFailedAttempts(5));
    }

    @Test
    public void tokenRefreshRegistersAgain() throws Exception {
        Application app = host.boot(true, true);
        host.data.getJSONArray("push").put(new JSONObject()
                .put("id", 4).put("subject", "年末のご挨拶").put("url", "https://shop.example.com/news/4")
                .put("time", "2026-12-16 00:00:00").put("status", 0));

        // Id 4 was added after boot, so the count rising from 3 to 4 shows the refresh registered
        // and synced again.
        host.send(new Intent(app, ApplileGcmInstanceIDListenerService.class));

        assertEquals(4, new DbPushNotification(app).selectAllAsArrayList().size());
    }

    // The server can't be reached for the given number of attempts, then comes back
    private boolean registeredAfterFailedAttempts(int failures) throws Exception {
        // Port 0 picks a free port, and try-with-resources closes the socket, leaving nothing
        // listening there.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            host.appApiUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/closed";
        }
        Application app = host.boot(true, true);
        // Boot made the first attempt, so failures minus one advances give that many failed
        // attempts; with 4, the attempts at 0, 10, 20 and 30 seconds fail.
        for (int attempt = 1; attempt < failures; attempt++) {
            host.advance(10000);
        }
        // Nothing is stored while the server can't be reached.
        assertEquals(0, new DbPushNotification(app).selectAllAsArrayList().size());
        // Redirects the app's API calls to the working server without a new boot, so only a
        // further retry can succeed.
        ApplileApi.baseApiUrl = host.apiUrl;
        host.advance(10000);
        // True only if a retry came in the next 10 seconds.
        return new DbPushNotification(app).selectAllAsArrayList().size() > 0;
    }
}
