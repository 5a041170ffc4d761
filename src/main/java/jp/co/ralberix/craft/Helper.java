/*
 * Static helpers shared across the app: parsing date strings and shifting UTC to local time in the
 * yyyy-MM-dd HH:mm:ss format, turning a JSONArray into a list of strings, checking for an active
 * network connection, and compiling a JavaScript-style /pattern/flags regex string into a Java
 * Pattern.
 */
package jp.co.ralberix.craft;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Toolbox class to handle some useful methods
 */
class Helper {

    /**
     * Parses in the device's default time zone and returns null instead of throwing on any bad
     * input.
     */
    static Date convertStringtoTime(String date) {
        Date date1 = null;
        try {
            //parse
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            date1 = df.parse(date);

        } catch (Exception e) { }
        return date1;
    }

    /**
     * Adds the default zone's current offset to the parsed time and reformats it; with an offset
     * of +9 hours, 03:00:00 becomes 12:00:00 on the same day. Input that cannot be parsed is
     * returned unchanged.
     */
    static String convertTimeUTCtoLocal(String date) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date localTime = new Date();
            Date startDate = df.parse(date);
            Date jstDate = new Date(startDate.getTime() + TimeZone.getDefault().getOffset(localTime.getTime()));
            date = df.format(jstDate);
        } catch (Exception e) {
            Log.v("APPLILE", "Exception in convertTimeUTCtoLocal: " + e.getMessage());
        }
        return date;
    }

    /**
     * Each element is stored in its toString form. A null array gives an empty list, and an
     * element that fails ends the copy early, returning what was gathered so far.
     */
    static ArrayList<Object> jsonArrayToArrayList(JSONArray jsonArray) {
        ArrayList<Object> arr = new ArrayList<>();
        if (jsonArray != null) {
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                try {
                    arr.add(jsonArray.get(i).toString());
                } catch (JSONException e) {
                    Log.v("APPLILE", "Exception in jsonArrayToArrayList: " + e.getMessage());
                    return arr;
                }
            }
        }
        return arr;
    }

    /**
     * Returns false when there is no active network or the active network is not connected.
     */
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Expects the /body/flags form. For "/abc/i", the leading slash is dropped and the flags after
     * the last slash are read. The end index is one less because the body string is one character
     * shorter, giving "abc" with CASE_INSENSITIVE. Only i and m are mapped; other flags are
     * ignored.
     */
    static Pattern parseJsRegexPattern(String fromPattern) {
        String finalPattern = fromPattern;
        int modifierFlags = 0;
        if (fromPattern.startsWith("/")) {
            finalPattern = fromPattern.substring(1);
        }
        String modifiers = fromPattern.substring(fromPattern.lastIndexOf("/") + 1);
        finalPattern = finalPattern.substring(0, fromPattern.lastIndexOf("/") - 1);
        if (modifiers.contains("i")) {
            modifierFlags |= Pattern.CASE_INSENSITIVE;
        }
        if (modifiers.contains("m")) {
            modifierFlags |= Pattern.MULTILINE;
        }
        return Pattern.compile(finalPattern, modifierFlags);
    }

}
