/*
 * Keeps received push notifications in the pushnotification table and serves them to the rest of
 * the app. Rows are addressed by id_server_side, the server's id, when marking read and deleting,
 * while _id is only the local row id. Reads come back newest first by sent_at, either as a raw
 * Cursor or as a filtered list of PushNotification objects. A separate count query supplies the
 * unread total.
 */
package jp.co.ralberix.craft;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * Class to handle communication with the applile sqlite database
 */
class DbPushNotification {

    // Database fields
    private SQLiteDatabase applileDb;
    /**
     * Projection shared by selectAll and selectAllAsArrayList and exposed through getTableColumns,
     * so the column order here is the order a caller of selectAll sees.
     */
    private final String[] pushNotificationTableColumns = {
            "_id",
            "id_server_side",
            "subject",
            "url",
            "sent_at",
            "is_read"};

    DbPushNotification(Context context) {
        ApplileDbHelper dbHelper = ApplileDbHelper.getInstance(context);
        applileDb = dbHelper.getWritableDatabase();
    }

    /**
     * Returns the array itself, so a caller that changes it also changes the projection used by
     * later queries.
     */
    String[] getTableColumns() {
        return pushNotificationTableColumns;
    }

    /**
     * isRead is stored as given; the rest of the class treats 0 as unread and 1 as read. Returns
     * the row id, -1 on an insert failure, or 0 if an exception escapes.
     */
    long insert(int idServerSide, String subject, String url, String sentAt, int isRead) {
        long result = 0;
        ContentValues contentValues = new ContentValues();
        contentValues.put("id_server_side", idServerSide);
        contentValues.put("subject", subject);
        contentValues.put("url", url);
        contentValues.put("sent_at", sentAt);
        contentValues.put("is_read", isRead);
        try {
            result = applileDb.insert("pushnotification", null, contentValues);
            if (result > 0) {
                Log.v("APPLILE", "PUSH NOTIFICATION SAVED TO DB WITH ID " + idServerSide);
            }
        } catch (SQLiteConstraintException e) {
            Log.v("APPLILE", "PUSH NOTIFICATION ALREADY IN DB (ID: " + idServerSide + "), NO INSERT REQUIRED");
        } catch (Exception e) {
            Log.v("APPLILE", "PUSH NOTIFICATION NOT SAVED TO DB (ID: " + idServerSide + ")");
        }
        return result;
    }

    /**
     * Returns true when at least one row with this server id was marked read.
     */
    boolean setAsRead(int id) {
        ContentValues contentArguments = new ContentValues();
        contentArguments.put("is_read", 1);
        int numberRows = applileDb.update("pushnotification", contentArguments, "id_server_side = ? ", new String[]{Integer.toString(id)});
        return numberRows > 0;
    }

    /**
     * Deletes by server id and returns how many rows were removed.
     */
    int delete(int id) {
        return applileDb.delete("pushnotification", "id_server_side = ? ", new String[]{Integer.toString(id)});
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    Cursor selectAll() {
        return applileDb.query("pushnotification", pushNotificationTableColumns, null, null, null, null, "sent_at DESC");
    }

    /**
     * Rows with an empty subject are left out of the list. Any exception ends the loop, and the
     * list built so far is returned; the cursor is closed on every path.
     */
    ArrayList<PushNotification> selectAllAsArrayList() {
        ArrayList<PushNotification> pushNotifications = new ArrayList<>();
        Cursor cursor = applileDb.query("pushnotification", pushNotificationTableColumns, null, null, null, null, "sent_at DESC");
        if (cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    PushNotification pushNotification = new PushNotification(
                            cursor.getInt(cursor.getColumnIndexOrThrow("id_server_side")),
                            cursor.getString(cursor.getColumnIndexOrThrow("subject")),
                            cursor.getString(cursor.getColumnIndexOrThrow("url")),
                            cursor.getString(cursor.getColumnIndexOrThrow("sent_at")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("is_read")));
                    if (!(pushNotification.getSubject()).equals("")) {
                        pushNotifications.add(pushNotification);
                        Log.v("APPLILE", "\nID_PUSH_NOTIFICATION :" + pushNotification.getId() + "\nID_SERVER_SIDE :" + pushNotification.getId() + "\nSUBJECT :" + pushNotification.getSubject() + "\nURL :" + pushNotification.getUrl() + "\nSENT_AT" + pushNotification.getSent_at() + "\nIS_READ" + pushNotification.getIs_read());
                    }
                }
            } catch (Exception e) {
                Log.v("APPLILE", "Exception in getAllNotifications: " + e.getMessage());
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return pushNotifications;
    }

    /**
     * Counts rows whose is_read is 0, so rows marked by setAsRead drop out of the count.
     */
    int getUnreadNotificationsCount() {
        Cursor cursor = applileDb.query("pushnotification", new String[]{"_id"}, "is_read = ?", new String[]{"0"}, null, null, null);
        int counter = cursor.getCount();
        cursor.close();
        return counter;
    }

}
