/*
 * Stores geofence definitions in the gpsgeofenceentry table of the shared application database and
 * reads them back. insertOrUpdate is the write entry point: it looks up a row by its exact
 * latitude and longitude strings, then updates that row's details or inserts a new one.
 * getAllGeofences turns every row into a GpsGeofenceData, and updateLastFound stamps one row with
 * the current time. All methods use the single writable handle opened in the constructor.
 */
package jp.co.ralberix.craft;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Class to handle communication with the applile sqlite database
 */
class DbGpsGeofence {

    // Database fields
    private SQLiteDatabase applileDb;
    /**
     * Projection used by both queries; getAllGeofences reads columns by name, so their order here
     * does not matter.
     */
    private final String[] gpsGeofenceTableColumns = {
            "_id",
            "latitude",
            "longitude",
            "subject",
            "url",
            "radius",
            "frequency",
            "last_found"};

    DbGpsGeofence(Context context) {
        ApplileDbHelper dbHelper = ApplileDbHelper.getInstance(context);
        // Opened once per instance and kept for every later call; nothing in this class closes it.
        applileDb = dbHelper.getWritableDatabase();
    }

    /**
     * A row counts as the same location only when both coordinate strings match exactly, so "35.0"
     * and "35.00" become two rows. On a match, the coordinates and last_found are left as they
     * are.
     */
    void insertOrUpdate(String latitude, String longitude, String subject, String url, int radius, int frequency) {
        int id = locationExists(latitude, longitude);
        if (id > 0) {
            update(id, subject, url, radius, frequency);
            Log.v("APPLILE", "UPDATING GEOFENCE DATA (id: " + id + "), subject: " + subject);
        } else {
            insert(latitude, longitude, subject, url, radius, frequency);
        }
    }

    /**
     * Overwrites the four mutable columns of the row with this _id and returns the number of rows
     * changed, which is 0 when no row has that id.
     */
    private int update(int id, String subject, String url, int radius, int frequency) {
        ContentValues columnValues = new ContentValues();
        columnValues.put("subject", subject);
        columnValues.put("url", url);
        columnValues.put("radius", radius);
        columnValues.put("frequency", frequency);
        return applileDb.update("gpsgeofenceentry", columnValues, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns the new row id, -1 when SQLiteDatabase.insert reports failure, or 0 when an
     * exception escapes it. last_found starts as an empty string until updateLastFound sets a
     * time.
     */
    private long insert(String latitude, String longitude, String subject, String url, int radius, int frequency) {
        long result = 0;
        ContentValues contentValues = new ContentValues();
        contentValues.put("latitude", latitude);
        contentValues.put("longitude", longitude);
        contentValues.put("subject", subject);
        contentValues.put("url", url);
        contentValues.put("radius", radius);
        contentValues.put("frequency", frequency);
        contentValues.put("last_found", "");
        try {
            result = applileDb.insert("gpsgeofenceentry", null, contentValues);
            if (result > 0) {
                Log.v("APPLILE", "GEOFENCE INSERTED IN DB WITH ID " + result + ", subject: " + subject);
            }
        } catch (SQLiteConstraintException e) {
            Log.v("APPLILE", "GEOFENCE ALREADY IN DB (ID: " + result + "), NO INSERT REQUIRED");
        } catch (Exception e) {
            Log.v("APPLILE", "GEOFENCE NOT SAVED TO DB (ID: " + result + ")");
        }
        return result;

    }

    /**
     * Results are ordered by _id, so when duplicates exist the lowest id wins. 0 means no match,
     * which insertOrUpdate relies on through its id > 0 check.
     */
    private int locationExists(String latitude, String longitude) {
        int id = 0;
        Cursor cursor = applileDb.query("gpsgeofenceentry", gpsGeofenceTableColumns, "latitude = ? AND longitude = ?", new String[]{latitude, longitude}, null, null, "_id");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        }
        cursor.close();
        return id;
    }

    /**
     * Coordinates are written as strings but read here with getDouble, which leaves the conversion
     * to SQLite. If reading any row throws, the loop stops and the rows built so far are returned.
     * An empty table gives an empty list, and the cursor is closed on every path.
     */
    ArrayList<GpsGeofenceData> getAllGeofences() {
        ArrayList<GpsGeofenceData> geofenceDataArrayList = new ArrayList<>();
        Cursor cursor = applileDb.query("gpsgeofenceentry", gpsGeofenceTableColumns, null, null, null, null, null, null);
        if (cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    GpsGeofenceData geofenceData = new GpsGeofenceData(
                            cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                            cursor.getString(cursor.getColumnIndexOrThrow("subject")),
                            cursor.getString(cursor.getColumnIndexOrThrow("url")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("radius")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("frequency")),
                            cursor.getString(cursor.getColumnIndexOrThrow("last_found")));
                    geofenceDataArrayList.add(geofenceData);
                }
            } catch (Exception e) {
                Log.v("APPLILE", "Exception in getAllGeofences: " + e.getMessage());
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return geofenceDataArrayList;
    }

    /**
     * Writes the current device time as yyyy-MM-dd HH:mm:ss in the default time zone, the same
     * pattern Helper.convertStringtoTime parses. Locale.US keeps the digits ASCII whatever the
     * device language is. An unknown id updates nothing and logs nothing.
     */
    void updateLastFound(int id) {
        ContentValues columnValues = new ContentValues();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        columnValues.put("last_found", dateFormat.format(date));
        int result = applileDb.update("gpsgeofenceentry", columnValues, "_id = ?", new String[]{String.valueOf(id)});
        if (result > 0) {
            Log.v("APPLILE", "GEOFENCE LAST_FOUND COLUMN UPDATED (ID:" + id + ")");
        }
    }
}
