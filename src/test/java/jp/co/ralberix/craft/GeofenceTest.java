/*
 * Checks that geofences from the server are stored locally, registered with location services once
 * fine location is granted, and turned into alerts when a fence reports an event. Events are
 * simulated by filling a GeofencingEvent intent and sending it through the PendingIntent location
 * services holds for that fence id. With MainActivity in front an alert is a dialog; otherwise a
 * notification is posted, and tapping it opens the dialog. Repeat alerts depend on the fence's
 * last_found time, which the tests rewrite in SQL to place the last alert a set number of hours
 * back.
 */
package jp.co.ralberix.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Geofences from the server, and their alerts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GeofenceTest {

    @Rule
    public final AppHost host = new AppHost(false);
    private Application app;

    @Test
    public void fencesStoredAndRegisteredOnceLocationIsGranted() throws Exception {
        app = host.boot(true, true);
        // Both server fences are stored at boot although nothing is registered until permission is
        // granted.
        assertEquals(2, new DbGpsGeofence(app).getAllGeofences().size());
        assertTrue(LocationServices.GeofencingApi.getRegisteredGeofences().isEmpty());

        // Changing the server data before the grant shows the grant fetches the fences again
        // instead of registering the stored copies.
        host.data.getJSONArray("gps").getJSONObject(0).put("subject", "東京駅前店 リニューアル");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 0 with a granted result plays the user's answer to the app's location
        // prompt.
        host.main().onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();

        List<GpsGeofenceData> fences = new DbGpsGeofence(app).getAllGeofences();
        assertEquals(2, fences.size());
        assertEquals("東京駅前店 リニューアル", fences.get(0).getSubject());
        // Request ids are the fence ids as strings.
        assertEquals(Set.of("1", "2"), LocationServices.GeofencingApi.getRegisteredGeofences().keySet());
    }

    @Test
    public void enterShowsDialogThatLoadsUrlElseNotificationAndOtherEventsAreIgnored() throws Exception {
        // Set before boot so the app starts with location already granted.
        host.locationGranted = true;
        app = host.boot(true, true);

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1");
        // With MainActivity in front, entering fence 1 shows its message as a dialog.
        assertEquals("東京駅前店へようこそ", shadowOf(host.dialog()).getMessage());
        host.press(host.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://shop.example.com/stores/tokyo", host.loadedUrl());
        // Confirming also stamps last_found, which starts the frequency window.
        assertFalse(new DbGpsGeofence(app).getAllGeofences().get(0).getLastFound().isEmpty());

        // found again within its frequency
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Neither a repeat enter inside the window nor an exit of fence 2 opens a dialog.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1");
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "2");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // From here the app is in the background, so alerts arrive as notifications.
        host.leave();
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, "2");
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // Moving fence 1's last_found 49 hours back, two whole days, passes its one-day frequency,
        // so its next enter alerts again.
        lastFoundHoursAgo(49);
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1");
        // Two notifications, from fence 2's dwell and fence 1's enter; the first posted is fence
        // 2's.
        assertEquals(2, shadowOf(notificationManager).getAllNotifications().size());
        Notification umeda = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("梅田店へようこそ", shadowOf(umeda).getContentText());

        // An event carrying an error code and no transition posts nothing.
        LocationServices.GeofencingApi.getRegisteredGeofences().get("2")
                .send(app, 0, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
        host.settle();
        assertEquals(2, shadowOf(notificationManager).getAllNotifications().size());

        // Tapping the notification brings MainActivity back and shows the same message as a
        // dialog.
        umeda.contentIntent.send();
        host.settle();
        assertEquals("梅田店へようこそ", shadowOf(host.dialog()).getMessage());
    }

    @Test
    public void fenceAlertsAgainOnlyAfterMoreWholeDaysThanItsFrequency() throws Exception {
        host.locationGranted = true;
        app = host.boot(true, true);
        // Counted after boot so only alerts from the transitions below are counted.
        int dialogs = ShadowDialog.getShownDialogs().size();

        // 47 hours is one whole day, not more than the one-day frequency, so no dialog; 49 hours
        // is two whole days and one dialog follows.
        lastFoundHoursAgo(47);
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        lastFoundHoursAgo(49);
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1");
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    // fence 1 (frequency 1 day) was last found the given hours ago
    private void lastFoundHoursAgo(int hours) {
        // Same "yyyy-MM-dd HH:mm:ss" form as last_found, with Locale.US so digits stay ASCII; the
        // L suffix does the multiplication in long.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - hours * 3600000L));
        // Fence 1 is row _id 1; the update goes straight to the database, so only last_found
        // changes.
        ApplileDbHelper.getInstance(app).getWritableDatabase()
                .execSQL("UPDATE gpsgeofenceentry SET last_found = ? WHERE _id = ?", new Object[] {time, 1});
    }

    // location services report a transition of a registered fence
    private void transition(int transition, String id) throws Exception {
        Location location = new Location("gps");
        location.setLatitude(35.6812);
        location.setLongitude(139.7671);
        // Holds the extras a GeofencingEvent is built from: the transition type, the fence ids
        // that triggered it and the location.
        Intent event = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(List.of(id)))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        // Fires the PendingIntent registered for this id, as location services would; settle runs
        // the work it starts before the caller asserts.
        LocationServices.GeofencingApi.getRegisteredGeofences().get(id).send(app, 0, event);
        host.settle();
    }
}
