package jp.co.ralberix.craft;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers each configured word with the App Indexing API as a view action on a deep link under
 * the app's own scheme.
 */
class AppIndexAction {
    private Context context;
    private Map<String, String> words;
    private String appBaseUri;

    AppIndexAction(Context context) {
        this.context = context;
        this.words = new HashMap<>();
        getAppBaseUri();
        parseAll();
    }

    // build base uri: android-app://<package>/<scheme>/
    private void getAppBaseUri() {
        appBaseUri = "android-app://";
        appBaseUri += context.getApplicationContext().getPackageName();
        appBaseUri += "/";
        appBaseUri += context.getString(R.string.app_scheme);
        appBaseUri += "/";
    }

    // parse all indexable words from XML configuration
    // fill HashMap with values
    private void parseAll() {
        // fill array with values from config xml
        final TypedArray data = context.getResources().obtainTypedArray(R.array.appIndexingApiArray);

        // parse key-values and store them into HashMap
        for (int i = 0; i < data.length(); i++) {
            int id = data.getResourceId(i, 0);
            // Id 0 is the default returned when the entry is not a resource reference, so such
            // entries are skipped.
            if (id > 0) {
                // get key-value from xml, K in pos[0], V in pos[1]
                String[] kpv = context.getResources().getStringArray(id);
                // Each nested array needs at least two items: title first, then path. A repeated
                // title replaces the earlier path.
                words.put(kpv[0], kpv[1]);
            }
        }
        // The TypedArray must be recycled once read. It is not used after this point.
        data.recycle();
    }

    // start indexing into Google Play Service
    void startIndexing(GoogleApiClient client) {
        // Nothing is indexed when the client is not connected, and the call is not retried later.
        if (client.isConnected()) {
            Log.v("APPLILE", "#### Starting AppIndexApi");
            // go through HashMap and start all indexable items
            for (Map.Entry<String, String> word : words.entrySet()) {
                AppIndex.AppIndexApi.start(ApplileApplication.googleApiClient,
                        Action.newAction(
                                "http://schema.org/ViewAction",
                                word.getKey(),
                                null,
                                Uri.parse(appBaseUri + word.getValue())
                        )
                );
            }
        }
    }

    // end indexing into Google Play Service
    void endIndexing(GoogleApiClient client) {
        if (client.isConnected()) {
            Log.v("APPLILE", "#### Ending AppIndexApi");
            // go through HashMap and end all indexable items
            for (Map.Entry<String, String> word : words.entrySet()) {
                // The action passed to end must be built from the same name and URI as the one
                // given to start.
                AppIndex.AppIndexApi.end(ApplileApplication.googleApiClient,
                        Action.newAction(
                                "http://schema.org/ViewAction",
                                word.getKey(),
                                null,
                                Uri.parse(appBaseUri + word.getValue())
                        )
                );
            }
        }
    }

}
