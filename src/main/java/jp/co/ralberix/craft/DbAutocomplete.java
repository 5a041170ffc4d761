package jp.co.ralberix.craft;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Given a 'site' table and a 'field' table:
 *   Keep a record of site (domain+) and related field relationships and the user input for auto-complete functionality for all sites.
 *   This helps avoiding the user refilling up text fields in form everytime if already previously filled up for the same site.
 */
class DbAutocomplete {

    private final String[] siteTableColumns = { "_id", "url" };
    private final String[] fieldTableColumns = { "_id", "site_id", "hash", "field_value" };

    private SQLiteDatabase applileDb;

    /**
     * 0 until setUrl or getAllFieldsFromUrl runs. It is -1 if inserting the site row failed,
     * because SQLiteDatabase.insert returns -1 on error.
     */
    private long siteId;

    DbAutocomplete(Context context) {
        ApplileDbHelper applileDbHelper = ApplileDbHelper.getInstance(context);
        applileDb = applileDbHelper.getWritableDatabase();
    }

    // Set the current site ID to be fetched/stored with regards to this URL in the methods within this class
    public void setUrl(String siteUrl) {

        // Creates the site row if the URL is new, so calling this always writes for an unseen URL.
        siteId = getSiteId(siteUrl);

    }

    /**
     * Returns the primary ID for the row with the given URL.
     *
     * @param siteUrl The site URL.
     * @return The rows primary key id, in most cases.
     */
    private long getSiteId(String siteUrl) {

        // Return for the id of the site (item) with the specified URL equal
        Cursor cursor = applileDb.query("autocompletesite", siteTableColumns, "url = ?", new String[] { siteUrl }, null, null, "_id");

        long rowId;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        // No registration with that URL was found. Create it
        else {
            ContentValues values = new ContentValues();
            values.put("url", siteUrl);
            // Get-or-create: a new URL gets a fresh row, and its new id, or -1 on failure, is
            // returned.
            rowId = applileDb.insert("autocompletesite", null, values);
        }

        cursor.close();
        return rowId;
    }

    /**
     * Inserts an entry to the database if it is not already there, and updates it if it is already added.
     *
     * @param hashContent A hash of the field ID content.
     * @param valueContent The value content.
     */
    void insertOrUpdate(String hashContent, String valueContent) {
        // Skip when there is no valid site ID, e.g. when inserting the site failed
        if (siteId > 0) {
            // The hash lookup is not limited by site_id. A hash stored under any site counts as
            // existing, and update() changes every row with that hash.
            Cursor cursor = applileDb.query("autocompletefield", fieldTableColumns, "hash = ?", new String[] { hashContent }, null, null, "_id");

            // Update existing entry
            if (cursor.getCount() > 0) {
                update(hashContent, valueContent);
            }

            // Insert new entry
            else {
                insert(hashContent, valueContent);
            }
            cursor.close();
        }
    }

    // Update table row
    private int update(String hashContent, String valueContent) {

        // Don't store this data
        if (valueContent.equals("")) {
            // An empty value never overwrites a stored one. insert() has no such check, so a new
            // field may be stored empty.
            return 0;
        }

        ContentValues values = new ContentValues();
        values.put("field_value", valueContent);
        return applileDb.update("autocompletefield", values, "hash = ?", new String[] { hashContent });

    }

    // Insert new table row
    private long insert(String hashContent, String valueContent) {
        ContentValues values = new ContentValues();
        values.put("site_id", siteId);
        values.put("hash", hashContent);
        values.put("field_value", valueContent);
        return applileDb.insert("autocompletefield", null, values);
    }

    // Fetch all autocomplete data for the provided site URL
    JSONArray getAllFieldsFromUrl(String siteUrl) {

        JSONArray jsonFieldsArray = new JSONArray();

        // Get the ID of the site record
        if (siteId <= 0) {
            // siteUrl is used only when no site is set yet. Otherwise the site from the last
            // setUrl call is queried and siteUrl is ignored.
            siteId = getSiteId(siteUrl);
        }

        Cursor cursor = applileDb.query("autocompletefield", fieldTableColumns, "site_id = ?", new String[] { String.valueOf(siteId) }, null, null, "_id");

        // If a record was found with that ID, fetch it and add to the array
        if (cursor.getCount() > 0) {
            try {
                int i = 0;
                while (cursor.moveToNext()) {

                    JSONObject jsonField = new JSONObject();
                    jsonField.put("id", cursor.getString(cursor.getColumnIndexOrThrow("hash")));
                    jsonField.put("value", cursor.getString(cursor.getColumnIndexOrThrow("field_value")));
                    jsonFieldsArray.put(i, jsonField);
                    i++;
                }
            } catch (Exception e) {
                // On a JSON or cursor error, the fields collected so far are still returned.
                Log.v("APPLILE", "Exception in getAllFieldsFromUrl: " + e.getMessage());
            }
            finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        // Empty array when the site has no stored fields.
        return jsonFieldsArray;

    }

}
