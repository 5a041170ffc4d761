package jp.co.ralberix.craft;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Sets the device hash, gets this install's GCM token and registers the device with the API server.
 */
public class ApplileGcmRegistrationIntentService extends IntentService {

    public ApplileGcmRegistrationIntentService() {
        super(ApplileGcmRegistrationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Device hash used by every API key and survey URL
        Security.getUniqueId(getString(R.string.app_name), getContentResolver());

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            ApplileApi.deviceGCMToken = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.v("APPLILE", "#### GCM token: " + ApplileApi.deviceGCMToken);
        } catch (Exception e) {
            // Registration goes on without a token
            Log.v("APPLILE", "#### Failed to get GCM token: " + e.getMessage());
        }

        ApplileApi.mobileInitialRegister(getApplicationContext());
    }

}
