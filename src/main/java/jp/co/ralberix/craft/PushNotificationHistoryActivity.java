/*
 * Lists stored push notifications, or a single placeholder row when there are none. Tapping a row
 * with a non-empty URL closes this screen and opens MainActivity with that notification's id,
 * subject, URL and read flag as extras. Pause and resume are reported to ApplileApplication. The
 * cursor stays open while the screen lives, because both the adapter and the click handler read
 * it, and onDestroy closes it.
 */
package jp.co.ralberix.craft;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class PushNotificationHistoryActivity extends AppCompatActivity {
    private Context context;
    private Cursor dbCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_push_notification_history);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("お知らせ");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        getPushNotificationHistory();

    }

    @Override
    protected void onPause() {
        ApplileApplication.activityPaused();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplileApplication.activityResumed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor that the adapter and click handler have been reading.
        dbCursor.close();
    }

    private void getPushNotificationHistory() {
        // Runs when there is no cursor yet or the current one is still open.
        if (dbCursor == null || !dbCursor.isClosed()) {
            DbPushNotification dbPushNotification = new DbPushNotification(context);
            ListView pushNotificationListView = (ListView) findViewById(R.id.push_notification_history_listview);
            dbCursor = dbPushNotification.selectAll();
            // An empty result is swapped for a one-row MatrixCursor holding the empty-list
            // message, so the list is never blank; the row's values must follow the column order
            // from getTableColumns.
            if (dbCursor.getCount() <= 0) { //List is empty
                dbCursor.close();
                // Hides dividers, which only matter when real rows are shown.
                pushNotificationListView.setDivider(null);
                //insert default entry
                dbCursor = new MatrixCursor(dbPushNotification.getTableColumns());
                ((MatrixCursor) dbCursor).addRow( new Object[] { 0, 0, getString(R.string.push_notifications_list_empty),"", "", "1" });
            }

            // Puts the cursor on its first row before the adapter takes it.
            dbCursor.moveToFirst();
            PushNotificationHistoryCursorAdapter pushNotificationAdapter = new PushNotificationHistoryCursorAdapter(this, dbCursor, 0);
            if (pushNotificationListView != null) {
                pushNotificationListView.setAdapter(pushNotificationAdapter);
                pushNotificationListView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    final View view, int pos, long id) {
                                // The list position equals the cursor row, since the adapter is
                                // backed by this same cursor.
                                dbCursor.moveToPosition(pos);
                                String url = dbCursor.getString(dbCursor.getColumnIndexOrThrow("url"));
                                if (url != null && !url.equals("")) {
                                    // An empty URL, or a missing one, leaves the screen open and
                                    // does nothing.
                                    finish();

                                    Intent intent = new Intent();
                                    intent.putExtra("action", "notification_alert");
                                    intent.putExtra("intId", dbCursor.getInt(dbCursor.getColumnIndexOrThrow("id_server_side")));
                                    intent.putExtra("message", dbCursor.getString(dbCursor.getColumnIndexOrThrow("subject")));
                                    intent.putExtra("url", dbCursor.getString(dbCursor.getColumnIndexOrThrow("url")));
                                    // A non-zero is_read becomes true.
                                    intent.putExtra("isRead", dbCursor.getInt(dbCursor.getColumnIndexOrThrow("is_read")) != 0);

                                    // Targets MainActivity by explicit package and class name; the
                                    // "action" extra tells it this came from a notification.
                                    intent.setClassName("jp.co.ralberix.craft", "jp.co.ralberix.craft.MainActivity");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            }
                        }
                );
            }
        }
    }

}
