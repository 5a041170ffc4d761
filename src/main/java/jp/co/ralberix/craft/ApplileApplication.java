package jp.co.ralberix.craft;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

/**
 * Holds process-wide static state shared by activities and services.
 */
public class ApplileApplication extends Application {

    /**
     * Incremented before each system notification, so the first id is 1. It resets to 0 when the
     * process restarts.
     */
    public static int notificationCountId = 0;

    private static ApiModules apiModules;
    /**
     * Set by activities on resume and pause. The push listener reads it to choose between an
     * in-app alert and a system notification.
     */
    private static boolean activityVisible;
    private static boolean firstLaunch;
    static GoogleApiClient googleApiClient;
    private static Date lastPause;

    public ApplileApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both URLs are set before any service or activity is started from here.
        ApplileApi.baseApiUrl = getResources().getString(R.string.strAPIURLBase);
        ApplileApi.snsApplicationArn = getResources().getString(R.string.sns_application_arn);
        // Each new process starts as not first launch until setFirstLaunch is called.
        ApplileApplication.firstLaunch = false;

        // register to GCM, connect Google services and start splash screen with the result
        callRegistrationIntentService();

        // initiate API modules
        apiModules = new ApiModules();
    }

    // check if app is visible, used to set notification
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    // first time application launch
    public static void setFirstLaunch() {
        ApplileApplication.firstLaunch = true;
    }

    // check if it is first application launch
    public static boolean isFirstLaunch() {
        return ApplileApplication.firstLaunch;
    }

    // store pause time, only if none is stored yet
    public static void setPauseTime(Date pauseTime) {
        // Only the earliest pause since the last refresh is kept, so the elapsed time counts from
        // it.
        if (lastPause == null) {
            lastPause = pauseTime;
        }
    }

    // time elapsed since last pause, refresh required once at least two full hours have passed
    public static boolean requireApiUpdate() {
        if (lastPause != null) {
            Date currentTime = new Date();
            long millisDiff = currentTime.getTime() - lastPause.getTime();
            // For example, 7,500,000 ms gives hours 2 and mins 5, which requires a refresh. 1h59m
            // gives hours 1, so it returns false.
            int hours = (int) (millisDiff / (60 * 60 * 1000));
            int mins = (int) (millisDiff / (60 * 1000)) % 60;
            Log.v("APPLILE", "### Application last API refresh since (h:m)" + hours + ":" + mins);
            if (hours > 1) {
                Log.v("APPLILE", "### Calling API (refresh required)");
                // Clearing lets the next pause start a new interval.
                lastPause = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Always starts SplashActivity. Its "action" extra names the next screen: MainActivity,
     * ApplicationFailureActivity with "restart" for no network, or without it for no Play
     * Services.
     */
    private void callRegistrationIntentService() {
        Intent i = new Intent();

        // check if Google Play Services is active
        if (checkPlayServices()) {
            Log.v("APPLILE", "### Google Play Services active");
            // check if internet connection is available
            if (Helper.isNetworkAvailable(this.getApplicationContext())) {
                // if we have internet connection, register into GCM
                Intent intent = new Intent(this, ApplileGcmRegistrationIntentService.class);
                startService(intent);

                // initialize Google API client, only if API is available
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addApi(AppIndex.API)
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                                Log.v("APPLILE", "### Failed to connect to Google services");
                            }
                        })
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(@Nullable Bundle bundle) {
                                Log.v("APPLILE", "### Connected to Google services");
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                Log.v("APPLILE", "### Suspended Google services");
                            }
                        })
                        .build();
                // Connection is asynchronous and its outcome is only logged. googleApiClient stays
                // null when Play Services or the network is missing.
                googleApiClient.connect();

                // result - valid connection
                i.putExtra("action", "MainActivity");
            } else {
                Log.v("APPLILE", "### No Internet connection found.");
                // result - no network found
                i.putExtra("action", "ApplicationFailureActivity");
                i.putExtra("restart", true);
            }
        } else {
            Log.v("APPLILE", "### Google Play Services inactive");
            // result - no google play service found
            i.putExtra("action", "ApplicationFailureActivity");
        }

        // starting application - show result for Internet connection check
        i.setClassName("jp.co.ralberix.craft", "jp.co.ralberix.craft.SplashActivity");
        // NEW_TASK is required to start an activity from an Application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        boolean gmsAvailable = true;

        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            gmsAvailable = false;
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // google play error the user can resolve
                Log.v("APPLILE", "### Google Play Services is not installed. Please install");
            } else {
                // google play service not supported
                Log.v("APPLILE", "### Google Play Services is not support on this device");
            }
        }

        return gmsAvailable;
    }

    /**
     * Assigned at the end of onCreate, so it is null before then.
     */
    public static ApiModules getApiModules() {
        return apiModules;
    }

}
