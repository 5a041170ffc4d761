/*
 * Stores visited pages in the browserentry table, one row per URL, and returns them newest first.
 * insertOrUpdate looks up the URL with exists, then either refreshes that row's title and visit
 * time or inserts a new row. selectAll feeds BrowserHistoryActivity, and getTableColumns gives its
 * empty-list placeholder the same columns.
 */
package jp.co.ralberix.craft;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DbBrowserHistory {

    private final String[] browserTableColumns = { "_id", "title", "url", "last_visit" };

    private SQLiteDatabase applileDb;

    DbBrowserHistory(Context context) {
        ApplileDbHelper applileDbHelper = ApplileDbHelper.getInstance(context);
        applileDb = applileDbHelper.getWritableDatabase();
    }

    String[] getTableColumns() {
        return browserTableColumns;
    }

    Cursor selectAll() {
        // Sorting last_visit as text gives time order because insertOrUpdate writes it in a
        // fixed-width pattern with the largest unit first.
        return applileDb.query("browserentry", browserTableColumns, null, null, null, null, "last_visit DESC");
    }

    // If already a record with the same URL exists, update it, otherwise insert a new record
    void insertOrUpdate(String title, String url) {
        // Check if already exists
        int id = exists(url);
        // Locale.US keeps the digits ASCII whatever the device locale, so stored timestamps stay
        // comparable as text.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        String dateNow = dateFormat.format(date);

        if (id > 0) {
            update(id, title, dateNow);
        }
        else {
            insert(title, url, dateNow);
        }
    }

    private long insert(String title, String url, String dateNow) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("last_visit", dateNow);
        return applileDb.insert("browserentry", null, values);
    }

    /**
     * The URL is never rewritten here; only the title and last-visit time of the matched row
     * change.
     */
    private int update(int id, String title, String dateNow) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("last_visit", dateNow);
        return applileDb.update("browserentry", values, "_id = ?", new String[] {String.valueOf(id)});
    }

    // Returns the primary ID for the row with the given URL
    private int exists(String url) {
        // Return for the id of the entry with the specified URL equal
        Cursor cursor = applileDb.query("browserentry", browserTableColumns, "url = ? ", new String[] {url}, null, null, "_id");
        // 0 means no match; otherwise exists returns the _id of the first row with this URL,
        // ordered by _id.
        int rowId = 0;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        }

        cursor.close();
        return rowId;
    }


}
