package jp.co.ralberix.craft;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Hands links that the WebView can't open to the apps that take them.
 */
class InteractActivity {

    private Activity activity;

    InteractActivity(Activity activity) {
        this.activity = activity;
    }

    // open the link in the app that takes it
    void sendDirectUrl(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.v("APPLILE", "### No application found for " + url);
        }
    }

    // start an intent:// link, or open the market page of its package when no app takes it
    void sendWithFilterUrl(String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                activity.startActivity(intent);
            } else if (intent.getPackage() != null) {
                sendDirectUrl("market://details?id=" + intent.getPackage());
            }
        } catch (Exception e) {
            Log.v("APPLILE", "### Cannot open " + url + ": " + e.getMessage());
        }
    }

}
