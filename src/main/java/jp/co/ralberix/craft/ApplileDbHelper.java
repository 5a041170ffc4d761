/*
 * Defines the app's SQLite database with seven tables: push notifications, browser history,
 * surveys, coupons, autocomplete sites and their fields, and GPS geofences. The static name
 * constants are the column names other classes use in their queries, so renaming one changes both
 * the schema and those queries. getInstance hands out one shared helper bound to the application
 * context. Any version change wipes every table and recreates it empty, so stored data does not
 * survive an upgrade.
 */
package jp.co.ralberix.craft;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApplileDbHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 14;

    /**
     * Joins column definitions inside each CREATE TABLE statement.
     */
    private static final String COMMA_SEP = ",";
    /**
     * Type fragments start with a space so they can follow a column name directly, e.g. "status" +
     * INT_TYPE gives "status INTEGER".
     */
    private static final String INT_TYPE = " INTEGER";
    private static final String TEXT_TYPE = " TEXT";
    /**
     * Earlier name of the push table; onUpgrade drops it so an old database is cleaned up, but
     * onCreate never creates it.
     */
    private static final String PUSH_NOTIF_TABLE_NAME_FORMER = "Push_Notification";
    /**
     * File name handed to SQLiteOpenHelper; this one file holds all seven tables.
     */
    private static final String DATABASE_NAME = "Applile.db";

    static final String PUSH_NOTIF_TABLE_NAME = "pushnotification";
    /**
     * Declared UNIQUE NOT NULL, so a server notification id can be stored only once; the GCM
     * listener shows an alert only when its insert succeeds, so this is what keeps repeated
     * messages from alerting twice.
     */
    static final String PUSH_NOTIF_COLUMN_ID_SERVER_SIDE = "id_server_side";
    static final String PUSH_NOTIF_COLUMN_SUBJECT = "subject";
    static final String PUSH_NOTIF_COLUMN_URL = "url";
    static final String PUSH_NOTIF_COLUMN_SENT_AT = "sent_at";
    /**
     * Named _id, the column name Android cursor adapters require.
     */
    static final String PUSH_NOTIF_COLUMN_ID = "_id";
    /**
     * Stored as INTEGER because SQLite has no boolean type.
     */
    static final String PUSH_NOTIF_IS_READ = "is_read";

    static final String BROWSER_HISTORY_TABLE_NAME = "browserentry";
    static final String BROWSER_HISTORY_COLUMN_NAME_TITLE = "title";
    static final String BROWSER_HISTORY_COLUMN_NAME_URL = "url";
    static final String BROWSER_HISTORY_COLUMN_LAST_VISIT = "last_visit";
    static final String BROWSER_HISTORY_COLUMN_ID = "_id";

    static final String SURVEY_TABLE_NAME = "surveyentry";
    /**
     * Survey and coupon ids are INTEGER PRIMARY KEY without AUTOINCREMENT, so when SQLite assigns
     * an id it may reuse one from a deleted row.
     */
    static final String SURVEY_COLUMN_ID = "_id";
    static final String SURVEY_COLUMN_NAME_TITLE = "title";
    static final String SURVEY_COLUMN_NAME_URL = "url";
    static final String SURVEY_COLUMN_NAME_URL_SUCCESS = "url_success";
    static final String SURVEY_COLUMN_NAME_STATUS = "status";

    static final String COUPON_TABLE_NAME = "couponentry";
    static final String COUPON_COLUMN_ID = "_id";
    static final String COUPON_COLUMN_NAME_TITLE = "title";
    static final String COUPON_COLUMN_NAME_URL = "url";
    /**
     * Start and end times are TEXT, so any ordering or range check on them depends on the string
     * format callers write.
     */
    static final String COUPON_COLUMN_NAME_START_TIME = "start_time";
    static final String COUPON_COLUMN_NAME_END_TIME = "end_time";
    static final String COUPON_COLUMN_NAME_STATUS = "status";

    static final String AUTOCOMPLETE_SITE_TABLE_NAME = "autocompletesite";
    static final String AUTOCOMPLETE_SITE_ID = "_id";
    static final String AUTOCOMPLETE_SITE_URL = "url";

    static final String AUTOCOMPLETE_FIELD_TABLE_NAME= "autocompletefield";
    static final String AUTOCOMPLETE_FIELD_ID = "_id";
    /**
     * Links each field row to an autocompletesite row by its _id.
     */
    static final String AUTOCOMPLETE_FIELD_SITE_ID= "site_id";
    static final String AUTOCOMPLETE_FIELD_VALUE = "field_value";
    /**
     * UNIQUE on its own rather than per site, so one hashed selector holds a single value across
     * all sites.
     */
    static final String AUTOCOMPLETE_FIELD_HASH = "hash";

    static final String GPSGEOFENCE_TABLE_NAME= "gpsgeofenceentry";
    static final String GPSGEOFENCE_COLUMN_NAME_ID = "_id";
    /**
     * Coordinates are TEXT NOT NULL, so they are kept as strings and a row missing either one is
     * rejected.
     */
    static final String GPSGEOFENCE_COLUMN_NAME_LATITUDE = "latitude";
    static final String GPSGEOFENCE_COLUMN_NAME_LONGITUDE = "longitude";
    static final String GPSGEOFENCE_COLUMN_NAME_RADIUS = "radius";
    static final String GPSGEOFENCE_COLUMN_NAME_URL = "url";
    static final String GPSGEOFENCE_COLUMN_NAME_SUBJECT = "subject";
    static final String GPSGEOFENCE_COLUMN_NAME_FREQUENCY = "frequency";
    /**
     * NOT NULL with no default, so every geofence insert must supply a last-found value.
     */
    static final String GPSGEOFENCE_COLUMN_NAME_LAST_FOUND = "last_found";

    /**
     * Shared helper handed out by getInstance, created on the first call.
     */
    private static ApplileDbHelper sInstance;

    /**
     * synchronized so two threads making the first call at once cannot build two helpers.
     */
    public static synchronized ApplileDbHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new ApplileDbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public ApplileDbHelper(Context context) {
        // On first open, SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the
        // file, calling onCreate for a new file and onUpgrade when the file is older.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, and builds every table from scratch.
     */
    public void onCreate(SQLiteDatabase db) {
        String SQL_CREATE_PUSH_NOTIF_TABLE = "CREATE TABLE " + PUSH_NOTIF_TABLE_NAME + " (" +
                PUSH_NOTIF_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP +
                PUSH_NOTIF_COLUMN_ID_SERVER_SIDE + INT_TYPE + " UNIQUE NOT NULL" + COMMA_SEP +
                PUSH_NOTIF_COLUMN_SUBJECT + TEXT_TYPE + COMMA_SEP +
                PUSH_NOTIF_COLUMN_URL + TEXT_TYPE + COMMA_SEP +
                PUSH_NOTIF_COLUMN_SENT_AT + TEXT_TYPE + COMMA_SEP +
                PUSH_NOTIF_IS_READ + INT_TYPE +
                " )";

        String CREATE_SURVEY_TABLE = "CREATE TABLE " + SURVEY_TABLE_NAME + " (" +
                SURVEY_COLUMN_ID + " INTEGER PRIMARY KEY NOT NULL" + COMMA_SEP +
                SURVEY_COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                SURVEY_COLUMN_NAME_URL + TEXT_TYPE + COMMA_SEP +
                SURVEY_COLUMN_NAME_URL_SUCCESS + TEXT_TYPE + COMMA_SEP +
                SURVEY_COLUMN_NAME_STATUS + INT_TYPE +
                " )";


        String CREATE_COUPON_TABLE = "CREATE TABLE " + COUPON_TABLE_NAME + " (" +
                COUPON_COLUMN_ID + " INTEGER PRIMARY KEY NOT NULL" + COMMA_SEP +
                COUPON_COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                COUPON_COLUMN_NAME_URL + TEXT_TYPE + COMMA_SEP +
                COUPON_COLUMN_NAME_START_TIME + TEXT_TYPE + COMMA_SEP +
                COUPON_COLUMN_NAME_END_TIME + TEXT_TYPE + COMMA_SEP +
                COUPON_COLUMN_NAME_STATUS + INT_TYPE +
                " )";

        String CREATE_BROWSER_HISTORY_TABLE = "CREATE TABLE " + BROWSER_HISTORY_TABLE_NAME + " (" +
                BROWSER_HISTORY_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP +
                BROWSER_HISTORY_COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                BROWSER_HISTORY_COLUMN_NAME_URL + TEXT_TYPE + COMMA_SEP +
                BROWSER_HISTORY_COLUMN_LAST_VISIT + TEXT_TYPE +
                " )";

        String AUTOCOMPLETE_SITE_TABLE = "CREATE TABLE " + AUTOCOMPLETE_SITE_TABLE_NAME + " (" +
                AUTOCOMPLETE_SITE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP +
                AUTOCOMPLETE_SITE_URL + TEXT_TYPE +
                " )";

        String AUTOCOMPLETE_FIELD_TABLE = "CREATE TABLE " + AUTOCOMPLETE_FIELD_TABLE_NAME + " (" +
                AUTOCOMPLETE_FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP +
                AUTOCOMPLETE_FIELD_SITE_ID + INT_TYPE + " NOT NULL" + COMMA_SEP +
                AUTOCOMPLETE_FIELD_HASH + TEXT_TYPE + " UNIQUE NOT NULL" + COMMA_SEP + // hashed selector
                AUTOCOMPLETE_FIELD_VALUE + TEXT_TYPE + COMMA_SEP + // text
                "FOREIGN KEY (" + AUTOCOMPLETE_FIELD_SITE_ID + ") REFERENCES " + AUTOCOMPLETE_SITE_TABLE_NAME + "(" + AUTOCOMPLETE_SITE_ID + ")" +
                " )";

        String CREATE_GPSGEOFENCE_TABLE = "CREATE TABLE " + GPSGEOFENCE_TABLE_NAME + " (" +
                GPSGEOFENCE_COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP +
                GPSGEOFENCE_COLUMN_NAME_LATITUDE + TEXT_TYPE + " NOT NULL" + COMMA_SEP +
                GPSGEOFENCE_COLUMN_NAME_LONGITUDE + TEXT_TYPE + " NOT NULL" + COMMA_SEP +
                GPSGEOFENCE_COLUMN_NAME_SUBJECT + TEXT_TYPE + COMMA_SEP +
                GPSGEOFENCE_COLUMN_NAME_URL + TEXT_TYPE + COMMA_SEP +
                GPSGEOFENCE_COLUMN_NAME_FREQUENCY + INT_TYPE + COMMA_SEP +
                GPSGEOFENCE_COLUMN_NAME_RADIUS + INT_TYPE + COMMA_SEP +
                GPSGEOFENCE_COLUMN_NAME_LAST_FOUND + TEXT_TYPE + " NOT NULL" +
            " )";

        db.execSQL(SQL_CREATE_PUSH_NOTIF_TABLE);
        db.execSQL(CREATE_BROWSER_HISTORY_TABLE);
        db.execSQL(CREATE_SURVEY_TABLE);
        db.execSQL(CREATE_COUPON_TABLE);
        // autocompletesite is created before autocompletefield, the table that references it.
        db.execSQL(AUTOCOMPLETE_SITE_TABLE);
        db.execSQL(AUTOCOMPLETE_FIELD_TABLE);
        db.execSQL(CREATE_GPSGEOFENCE_TABLE);

    }

    /**
     * Ignores both version numbers: any upgrade, say from 13 to 14, drops all tables and recreates
     * them empty, losing stored notifications, history, surveys, coupons, autocomplete values and
     * geofences.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + PUSH_NOTIF_TABLE_NAME_FORMER);
        db.execSQL("DROP TABLE IF EXISTS " + PUSH_NOTIF_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + BROWSER_HISTORY_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SURVEY_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + COUPON_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + AUTOCOMPLETE_SITE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + AUTOCOMPLETE_FIELD_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + GPSGEOFENCE_TABLE_NAME);
        onCreate(db);
    }

}
