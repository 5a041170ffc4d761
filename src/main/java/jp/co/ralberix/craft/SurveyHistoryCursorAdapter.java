/*
 * Fills the shared history row layout with just a title from the cursor's title column.
 */
package jp.co.ralberix.craft;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class SurveyHistoryCursorAdapter extends CursorAdapter {

    SurveyHistoryCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The time line is hidden once per inflated row. bindView never touches it, so recycled
        // rows keep it hidden.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_history_item, parent, false);
        // Surveys have no time to show
        view.findViewById(R.id.history_item_time).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView titleTextView = (TextView) view.findViewById(R.id.history_item_title);
        // Only the title column is read, so this cursor need not carry url or times.
        titleTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
    }
}
