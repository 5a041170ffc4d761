/*
 * Shows the coupons whose validity window includes the current time, highest _id first, and opens
 * a tapped coupon's URL in CouponWebViewerActivity. getCouponHistory loads the rows through
 * DbCoupon.selectAllValid, replaces an empty result with a one-row placeholder cursor, and binds
 * it through CouponHistoryCursorAdapter. The click listener reads from that same cursor, which
 * onDestroy closes.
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

public class CouponHistoryActivity extends AppCompatActivity {

    private Context context;
    private Cursor dbCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_coupon_history);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle("クーポン");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        getCouponHistory();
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
        dbCursor.close();
    }

    private void getCouponHistory() {

        // Returns without querying once a previous cursor has been closed; on first use dbCursor
        // is null, so loading goes ahead.
        if (dbCursor != null && dbCursor.isClosed()) {
            return;
        }
        DbCoupon dbCoupon = new DbCoupon(context);
        ListView couponListView = (ListView) findViewById(R.id.coupon_history_listview);

        // Get Cursor for full coupon list
        dbCursor = dbCoupon.selectAllValid();

        if (dbCursor.getCount() <= 0) {
            dbCursor.close();
            couponListView.setDivider(null);
            // The placeholder row follows the six coupon columns (_id, title, url, start_time,
            // end_time, status): _id 0, the empty-list message as title, and empty strings for the
            // rest. Its url is therefore "", so a tap on it is ignored by the check in the click
            // listener.
            dbCursor = new MatrixCursor(dbCoupon.getTableColumns());
            ((MatrixCursor) dbCursor).addRow(new Object[] { 0, getString(R.string.coupon_list_empty), "", "", "", "" });
        }

        dbCursor.moveToFirst();

        CouponHistoryCursorAdapter couponAdapter = new CouponHistoryCursorAdapter(this, dbCursor, 0);

        if (couponListView != null) {
            couponListView.setAdapter(couponAdapter);
            couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                                // Move to the correct position from where the enter was clicked
                                dbCursor.moveToPosition(pos);

                                // Fetch the URL and open it in the coupon web viewer
                                String couponUrl = dbCursor.getString(dbCursor.getColumnIndexOrThrow("url"));
                                // Only a non-empty URL opens the viewer; unlike the browser
                                // history screen, this activity stays open underneath it.
                                if (couponUrl != null && !couponUrl.equals("")) {

                                    // Using intents to pass info to the webViewer activity
                                    Intent intent = new Intent();
                                    // The viewer receives the address under the extra key
                                    // couponUrl.
                                    intent.putExtra("couponUrl", couponUrl);
                                    intent.setClassName("jp.co.ralberix.craft", "jp.co.ralberix.craft.CouponWebViewerActivity");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            }
                        }
            );
        }
    }
}
