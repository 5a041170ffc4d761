/*
 * Lists saved browser history, most recently visited first, and sends a tapped entry's URL back to
 * MainActivity. onCreate sets up the action bar and calls getBrowserHistory, which queries
 * DbBrowserHistory, swaps in a one-row placeholder cursor when the table is empty, and binds the
 * cursor to the list through BrowserHistoryCursorAdapter. The same cursor field serves the adapter
 * and the click handler, and onDestroy closes it.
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

public class BrowserHistoryActivity extends AppCompatActivity {
    private Context context;
    /**
     * Both the list adapter and the click listener use this cursor, and the listener reads rows
     * from it by position, so it has to stay open while the list is shown.
     */
    private Cursor dbCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_browser_history);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.browser_history);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        getBrowserHistory();
    }

    @Override
    protected void onPause() {
        // The pause is reported to ApplileApplication before the superclass runs, while onResume
        // reports only after super.onResume.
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
        dbCursor.close();
    }

    private void getBrowserHistory() {

        // Loading is skipped once an earlier cursor has been closed, as onDestroy does; on the
        // first call the field is null, so the query runs.
        if (dbCursor != null && dbCursor.isClosed()) {
            return;
        }
        DbBrowserHistory dbBrowserHistory = new DbBrowserHistory(context);
        ListView browserListView = (ListView) findViewById(R.id.browser_history_listview);

        // Get Cursor for full history list
        dbCursor = dbBrowserHistory.selectAll();

        if (dbCursor.getCount() <= 0) {
            dbCursor.close();
            browserListView.setDivider(null);
            // The placeholder keeps the real column order (_id, title, url, last_visit): it holds
            // _id 0, the empty-list message as title, and empty url and last_visit, so the adapter
            // shows a single message row.
            dbCursor = new MatrixCursor(dbBrowserHistory.getTableColumns());
            ((MatrixCursor) dbCursor).addRow(new Object[] { 0, getString(R.string.browser_list_empty), "", "" });
        }

        dbCursor.moveToFirst();

        BrowserHistoryCursorAdapter browserAdapter = new BrowserHistoryCursorAdapter(this, dbCursor, 0);

        if (browserListView != null) {
            browserListView.setAdapter(browserAdapter);
            browserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                   public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                                                       // Move to the correct position from where the enter was clicked
                                                       dbCursor.moveToPosition(pos);

                                                       // Fetch the URL and go back to main activity for MainActivity to load the page
                                                       String url = dbCursor.getString(dbCursor.getColumnIndexOrThrow("url"));
                                                       // Empty URLs are ignored, so tapping the placeholder
                                                       // row does nothing.
                                                       if (url != null && !url.equals("")) {

                                                           // This screen closes itself before MainActivity is
                                                           // started with action browser_load_page and the
                                                           // chosen URL.
                                                           finish();

                                                           Intent intent = new Intent();
                                                           intent.putExtra("action", "browser_load_page");
                                                           intent.putExtra("url", url);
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
