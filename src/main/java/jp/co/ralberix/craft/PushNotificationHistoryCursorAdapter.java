/*
 * Fills the shared history row layout from a cursor of notifications. The subject is bold while
 * is_read is zero, sent_at is converted from UTC to local time by Helper, and the time line is
 * hidden for a row with an empty url.
 */
package jp.co.ralberix.craft;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class PushNotificationHistoryCursorAdapter extends CursorAdapter {

    PushNotificationHistoryCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.layout_history_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView subjectTextView = (TextView) view.findViewById(R.id.history_item_title);
        TextView timeTextView = (TextView) view.findViewById(R.id.history_item_time);
        // The cursor must carry subject, is_read, sent_at and url, or getColumnIndexOrThrow
        // throws.
        subjectTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("subject")));
        // Unread notifications are shown in bold
        boolean isRead = cursor.getInt(cursor.getColumnIndexOrThrow("is_read")) != 0;
        // The typeface is set for both states because a recycled row may still be bold from the
        // row it showed before. An is_read of 0 gives BOLD, and 1 or any other nonzero value gives
        // NORMAL.
        subjectTextView.setTypeface(null, isRead ? Typeface.NORMAL : Typeface.BOLD);
        // Sent time is stored as UTC
        timeTextView.setText(Helper.convertTimeUTCtoLocal(cursor.getString(cursor.getColumnIndexOrThrow("sent_at"))));
        // The empty-list row has no url and shows just its message
        timeTextView.setVisibility(cursor.getString(cursor.getColumnIndexOrThrow("url")).equals("") ? View.GONE : View.VISIBLE);
    }
}
