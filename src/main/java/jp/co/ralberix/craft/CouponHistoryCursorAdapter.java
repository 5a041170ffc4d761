/*
 * Fills the shared history row layout from a cursor with a coupon title and a validity line built
 * from start_time and end_time; rows with an empty url drop that line.
 */
package jp.co.ralberix.craft;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class CouponHistoryCursorAdapter extends CursorAdapter {

    CouponHistoryCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The row is not attached here; the ListView adds it.
        return LayoutInflater.from(context).inflate(R.layout.layout_history_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView titleTextView = (TextView) view.findViewById(R.id.history_item_title);
        TextView timeTextView = (TextView) view.findViewById(R.id.history_item_time);
        // Recycled rows are bound again, so every text and the visibility are set on each call;
        // the cursor must hold title, start_time, end_time and url, and a start_time of "10:00"
        // with an end_time of "18:00" reads "10:00 〜 18:00".
        titleTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        // Validity of the coupon
        timeTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("start_time")) + " 〜 "
                + cursor.getString(cursor.getColumnIndexOrThrow("end_time")));
        // The empty-list row has no url and shows just its message
        timeTextView.setVisibility(cursor.getString(cursor.getColumnIndexOrThrow("url")).equals("") ? View.GONE : View.VISIBLE);
    }
}
