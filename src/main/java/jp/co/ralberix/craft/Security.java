/*
 * Builds the device hash and the per-request API key, both as SHA-512 hex strings. getUniqueId
 * must run before getApiKey: it stores the hash of ANDROID_ID plus the app name in
 * ApplileApi.deviceHash. getApiKey then hashes a time string together with that hash and the class
 * key.
 */
package jp.co.ralberix.craft;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Security {
    private static final String key = "API_SECRET_PLACEHOLDER";


    /**
     * Set identification hash for server calls
     *
     */
    @SuppressLint("HardwareIds")
    static void getUniqueId(String strAppName, ContentResolver contentResolver) {
        // Computes the hash only while deviceHash is empty, so later calls keep the first value.
        if(ApplileApi.deviceHash.equals("")) {
            try {
                ApplileApi.deviceHash = getSHA512(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) + strAppName);
                Log.v("APPLILE", "#### Device hash: " + ApplileApi.deviceHash);
            } catch (Exception e) {
                Log.v("APPLILE", "Exception in getUniqueId: " + e.getMessage());

            }
        }
    }

    /**
     * Generate the X-api-key for server calls
     */
    static String getApiKey(String time) {
        // Input order is time, then device hash, then key; changing the order changes every key.
        return getSHA512(time + ApplileApi.deviceHash + key);
    }
    /**
     * Hashing the value with sha512
     */
    private static String getSHA512(String strMessage)
    {
        String strOut = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // getBytes uses the platform default charset.
            byte[] messageDigest = md.digest(strMessage.getBytes());

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded
                // pair: byte 0x0a gives 266, "10a", then "0a". The 64 digest bytes give 128
                // characters.
                hexString.append(Integer.toString((aMessageDigest & 0xff) + 0x100, 16).substring(1));
            }
            strOut = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Stays null if the SHA-512 algorithm is not available.
        return strOut;
    }

}
