/*
 * Listens for instance ID token changes and answers each by starting
 * ApplileGcmRegistrationIntentService, which the Application also starts at launch when the
 * network is up.
 */
package jp.co.ralberix.craft;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class ApplileGcmInstanceIDListenerService extends InstanceIDListenerService {

    public ApplileGcmInstanceIDListenerService() {
        super();
    }

    // re-register to GCM when the token is refreshed
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, ApplileGcmRegistrationIntentService.class);
        startService(intent);
    }

}
