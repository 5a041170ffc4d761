/*
 * Shows a non-cancelable error dialog chosen by the launch intent: with a "restart" extra it shows
 * the cannot-run message, otherwise the Google Play error message. The dialog is rebuilt on every
 * resume and dismissed on pause, stop and destroy. The close button and the back key both end the
 * whole process.
 */
package jp.co.ralberix.craft;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ApplicationFailureActivity extends AppCompatActivity {

    private AlertDialog alertDialog;
    /**
     * Static, so the message chosen in onCreate is reused each time onResume builds a new dialog.
     */
    private static String dialogMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_failure);
        // no network connection
        if (getIntent().hasExtra("restart")) {
            dialogMessage = getString(R.string.cannot_run);
            showRestartAlert();
        }
        // no google play service
        else {
            dialogMessage = getString(R.string.google_play_error);
            showRestartAlert();
        }
    }

    @Override
    protected void onPause() {
        // Marks the app as hidden, so push messages arriving now go to the notification bar
        // instead of MainActivity.
        ApplileApplication.activityPaused();
        super.onPause();
        closeDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ApplileApplication.activityResumed();
        // Dismisses the dialog built in onCreate before making another, so only one dialog is on
        // screen after the first resume.
        closeDialog();
        showRestartAlert();
    }

    @Override
    protected void onDestroy() {
        closeDialog();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        terminateApplication();
    }

    // show error dialog, closing it terminates the application
    private void showRestartAlert() {
        // Built as non-cancelable, so tapping outside cannot dismiss it and the close button is
        // its only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("エラー")
                .setMessage(dialogMessage)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        terminateApplication();
                    }
                })
                .setCancelable(false);
        alertDialog = builder.create();
        // show alert
        alertDialog.show();
    }

    // close/cancel existing error dialog
    private void closeDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private void terminateApplication() {
        closeDialog();
        this.finish();
        // Kills the process after finish, so the next launch recreates the Application and reruns
        // its Play Services and network checks.
        System.exit(0);
    }

}
