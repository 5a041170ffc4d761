// Stand-in for Google Play services (not the real library): with no index here, each action the
// app starts or ends is logged under the tag AppIndexApi.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndexApi {

    public void start(GoogleApiClient client, Action action) {
        Log.i("AppIndexApi", "start " + action);
    }

    public void end(GoogleApiClient client, Action action) {
        Log.i("AppIndexApi", "end " + action);
    }
}
