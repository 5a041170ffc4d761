/*
 * Boots the app with the AppHost rule in three setups and checks where it lands. With both boot
 * arguments true, MainActivity loads the home_url string and ApplileApi holds the
 * sns_application_arn string. With the second argument false, ApplicationFailureActivity shows
 * cannot_run; with the first false, it shows google_play_error. Leaving either failure screen must
 * end the process with status 0.
 */
package jp.co.ralberix.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The app's start, and its failures. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {

    @Rule
    public final AppHost host = new AppHost(false);

    @Test
    public void launcherOpensHomePageInMainActivityAndBackLeaves() {
        Application app = host.boot(true, true);

        assertEquals(app.getString(R.string.sns_application_arn), ApplileApi.snsApplicationArn);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(app.getString(R.string.home_url), host.loadedUrl());

        host.back();
        // After back from the home page no activity is on top, so MainActivity was the only one on
        // the stack.
        assertNull(host.top());
    }

    @Test
    public void noNetworkShowsCannotRunAndCloseEndsTheApp() {
        Application app = host.boot(true, false);

        assertTrue(host.top() instanceof ApplicationFailureActivity);
        AlertDialog dialog = host.dialog();
        assertEquals(app.getString(R.string.cannot_run), shadowOf(dialog).getMessage());
        // The cannot-run dialog is closed through its negative button.
        assertEquals(0, AppHost.exitStatus(() -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
    }

    @Test
    public void noPlayServicesShowsErrorAndBackEndsTheApp() {
        Application app = host.boot(false, true);

        assertTrue(host.top() instanceof ApplicationFailureActivity);
        assertEquals(app.getString(R.string.google_play_error), shadowOf(host.dialog()).getMessage());
        // Here the failure screen is left through back on the activity itself, not through a
        // dialog button.
        assertEquals(0, AppHost.exitStatus(() -> host.top().onBackPressed()));
    }
}
