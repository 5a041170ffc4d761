/*
 * Stores surveys in the surveyentry table, reusing the server's id as the local _id. Callers
 * insert surveys one at a time, read them all through a Cursor ordered by _id descending, and can
 * empty the table with deleteAll.
 */
package jp.co.ralberix.craft;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Class to handle communication with the applile sqlite database
 */
class DbSurvey {

    private SQLiteDatabase applileDb;
    private final String[] surveyTableColumns = {
            "_id",
            "title",
            "url",
            "url_success",
            "status"};

    DbSurvey(Context context) {
        ApplileDbHelper dbHelper = ApplileDbHelper.getInstance(context);
        applileDb = dbHelper.getWritableDatabase();
    }

    String[] getTableColumns() {
        return surveyTableColumns;
    }

    /**
     * Returns the row id, -1 when SQLiteDatabase.insert reports failure, or 0 when an exception
     * escapes it.
     */
    long insert(int idServerSide, String title, String url, String urlSuccess, int status) {
        long result = 0;
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", idServerSide);
        contentValues.put("title", title);
        contentValues.put("url", url);
        contentValues.put("url_success", urlSuccess);
        contentValues.put("status", status);
        try {
            result = applileDb.insert("surveyentry", null, contentValues);
            if (result > 0) {
                Log.v("APPLILE", "SURVEY INSERTED INTO DB WITH ID " + idServerSide);
            }
        } catch (SQLiteConstraintException e) {
            Log.v("APPLILE", "SURVEY ALREADY IN DB (ID: " + idServerSide + "), NO INSERT REQUIRED");
        } catch (Exception e) {
            Log.v("APPLILE", "SURVEY NOT INSERTED INTO DB (ID: " + idServerSide + ")");
        }
        return result;
    }

    /**
     * The caller owns the returned cursor and must close it; the highest server id comes first.
     */
    Cursor selectAll() {
        return applileDb.query("surveyentry",
                surveyTableColumns, null, null, null, null, "_id DESC");
    }

    /**
     * Removes every row in one statement; the table itself stays.
     */
    void deleteAll() {
        applileDb.execSQL("DELETE FROM surveyentry");
    }
}
