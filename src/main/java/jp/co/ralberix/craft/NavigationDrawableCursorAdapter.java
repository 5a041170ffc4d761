/*
 * Binds rows from a cursor to one of two drawer layouts, chosen by the row's "type" column: "1"
 * gives a header row and any other value gives a page item that shows the "title" column.
 */
package jp.co.ralberix.craft;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class NavigationDrawableCursorAdapter extends CursorAdapter {

    NavigationDrawableCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

    }

    /**
     * Type "1" maps to view type 0 and every other value to 1; these are the two values that
     * getViewTypeCount allows for.
     */
    private int getItemViewType(Cursor cursor) {
        String type = cursor.getString(cursor.getColumnIndex("type"));
        if (type.equals("1")) {
            return 0; //category
        }
        return 1; //page item
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // CursorAdapter's getItem returns the cursor moved to that position, which is why the cast
        // works.
        return this.getItemViewType((Cursor)item);
    }

    @Override
    public int getViewTypeCount() {
        return 2; //Number of layouts
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        String type = cursor.getString(cursor.getColumnIndex("type"));
        if (type.equals("1")) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_navigation_drawable_header, parent, false);
            // The tag records which layout was inflated, so bindView can tell without reading
            // "type" again.
            view.setTag("header");
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.layout_navigation_drawable_item, parent, false);
            view.setTag("item");
        }



        return view;

    }

    @Override
    public void bindView(View view, Context context,  Cursor cursor) {

        // Header views get no data bound; only item views have their title set.
        if (view.getTag().toString().equals("item")) {
            String subject = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            TextView subjectTextView = (TextView) view.findViewById(R.id.navigation_drawable_item_title);
            subjectTextView.setText(subject);
        }
    }
}
