/*
 * Persists coupons in the couponentry table, keyed by a caller-supplied _id, and tracks whether
 * each one has been read. insert stores a coupon as unread (status 0), and setAsRead and isRead
 * set and test status 1. selectAllValid returns the coupons currently inside their start/end
 * window for CouponHistoryActivity, and deleteAll empties the table.
 */
package jp.co.ralberix.craft;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

class DbCoupon {

    private final String[] couponTableColumns = { "_id", "title", "url", "start_time", "end_time", "status" };


    private SQLiteDatabase applileDb;

    DbCoupon(Context context) {
        ApplileDbHelper applileDbHelper = ApplileDbHelper.getInstance(context);
        applileDb = applileDbHelper.getWritableDatabase();
    }

    String[] getTableColumns() {
        return couponTableColumns;
    }

    long insert(int id, String title, String url, String startTime, String endTime) {
        // Stays 0 only when an exception escapes the insert; SQLiteDatabase.insert itself returns
        // -1 when the row cannot be added.
        long insertedId = 0;
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", title);
        values.put("url", url);
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        values.put("status", 0);

        try {
            // Will set insertedId to -1 if fails
            insertedId = applileDb.insert("couponentry", null, values);
            if (insertedId > 0) {
                Log.v("APPLILE", "COUPON INSERTED INTO DB WITH ID " + id + ", TITLE " + title);
            }
        }
        catch (SQLiteConstraintException e) {
            Log.v("APPLILE", "COUPON ALREADY IN DB (ID: " + id + "), NO INSERT REQUIRED");
        }
        catch (Exception e) {
            Log.v("APPLILE", "COUPON NOT INSERTED INTO DB (ID: " + id + ")");
        }
        return insertedId;
    }

    void setAsRead(int id) {

        ContentValues values = new ContentValues();
        values.put("status", 1);

        applileDb.update("couponentry", values, "_id = ? ", new String[] { String.valueOf(id) });
    }

    boolean isRead(int id) {

        boolean isRead = false;

        // A row counts as read only if it exists with status 1; an unknown id gives false.
        Cursor cursor = applileDb.query("couponentry", couponTableColumns, "_id = ? AND status = 1", new String[] { String.valueOf(id) }, null, null, "_id");

        if (cursor.getCount() > 0) {
            isRead = true;
        }

        cursor.close();

        return isRead;
    }

    Cursor selectAllValid() {
        // datetime('now') is in UTC, so start_time and end_time are compared as UTC values. Both
        // bounds are strict, and a value datetime() cannot parse yields NULL, which leaves that
        // coupon out.
        return applileDb.query("couponentry", couponTableColumns, "datetime(start_time) < datetime('now') AND datetime(end_time) > datetime('now')", null, null, null, "_id DESC");
    }

    void deleteAll() {
        // Delete all records
        applileDb.execSQL("DELETE FROM couponentry");
    }

}
