/*
 * After a 300 ms delay, decides where to go from the launch intent. Without an "action" extra, it
 * only finishes when an activity is visible, and it opens MainActivity on first launch. With one,
 * it opens MainActivity for the value "MainActivity" and ApplicationFailureActivity for any other
 * value, then marks the first launch as done.
 */
package jp.co.ralberix.craft;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadApplication();

            }
        }, 300);
    }

    private void loadApplication() {
        if (!getIntent().hasExtra("action")) {
            // If neither condition holds, this activity stays open and starts nothing.
            if (ApplileApplication.isActivityVisible()) {
                finish();
            } else if (ApplileApplication.isFirstLaunch()) {
                finish();
                Intent intent = new Intent(this, MainActivity.class);
                overridePendingTransition( 0, 0);
                startActivity(intent);
            }
        } else {
            finish();
            if (getIntent().getStringExtra("action").equals("MainActivity")) {
                Intent intent = new Intent(this, MainActivity.class);
                overridePendingTransition(0, 0);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ApplicationFailureActivity.class);
                // Passes a restart request on to the failure screen.
                if (getIntent().hasExtra("restart")) {
                    intent.putExtra("restart", true);
                }
                overridePendingTransition(0, 0);
                startActivity(intent);
            }
            // Reached only on the path with an "action" extra; the path without one never calls
            // it.
            ApplileApplication.setFirstLaunch();
        }
    }
}
