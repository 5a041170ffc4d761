package jp.co.ralberix.craft;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @action HTTP Backend API connection controller class.
 */
class ApplileApi {

    // Global objects used in other classes
    static String snsApplicationArn;
    static String baseApiUrl;
    static String deviceHash;
    static String deviceGCMToken;
    static String deviceEndpoint;
    static ArrayList<Pattern> autocompleteRegexArrayList;
    static ArrayList<DrawableMenuGroup> drawableMenuGroup;
    /**
     * Raised while a registration attempt is running or about to run. It is read and written from
     * worker threads and the main looper.
     */
    private static boolean reattemptingConnection = false;
    /**
     * Number of retries already scheduled for the current failure sequence. It is reset to 0 on
     * success, when retries stop, or through resetReattemptConnectionCount.
     */
    private static int reattemptConnectionCount = 0;
    /**
     * This starting value matters only together with the empty server time, which always forces a
     * fetch first.
     */
    private static Date lastKeyRequestTime = new Date();
    /**
     * Device time minus server time, in milliseconds, set on each successful server time fetch.
     */
    private static long serverRequestTimeOffset = 0;
    private static String serverTime;

    // Static variables
    static {
        // Fields start empty rather than null, so the equals checks and string concatenation below
        // work before anything is assigned.
        serverTime = "";
        snsApplicationArn = "";
        baseApiUrl = "";
        deviceHash = "";
        deviceGCMToken = "";
        deviceEndpoint = "";
    }

    /**
     * Initializes a new HttpURLConnection for HTTP POST requests
     *
     * @param strRequestUrl The HTTP Request URL to be appended to the Applile API base
     * @return Returns the connection instance, or null if it could not be set up
     */
    private static HttpURLConnection getHttpPostConnection(String strRequestUrl) {

        HttpURLConnection connection = null;

        try {

            // Get URL
            URL url = new URL(ApplileApi.baseApiUrl + strRequestUrl);

            // Open connection
            connection = (HttpURLConnection) url.openConnection();

            // Set Request Parameters
            connection.setConnectTimeout(Constants.CONNECTION_TIMEOUT_MS);
            connection.setReadTimeout(Constants.CONNECTION_TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("User-agent", Constants.APPLICATION_USER_AGENT);
            connection.setDoInput(true);
            // Output must be enabled before a body can be written. The connection itself opens
            // when the output stream is first requested.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

        } catch (Exception e) {
            Log.v("APPLILE", "Exception in HttpURLConnection: " + e.getMessage());
            connection = null;
        }

        return connection;

    }

    /**
     * Performs a HTTP Post request, sending JSONObject as the request, and retrieves the response as String
     *
     * @param strRequestUrl
     * @param objJsonRequest
     * @return Returns the response as String
     */
    private static String getHttpResponseFromJSON(String strRequestUrl, JSONObject objJsonRequest) {

        // The empty string is the only failure value, and every caller treats it as no response.
        String response = "";
        HttpURLConnection connection = null;

        try {

            // Null when the URL or connection cannot be set up. The request is then skipped and an
            // empty string is returned.
            connection = ApplileApi.getHttpPostConnection(strRequestUrl);

            if(connection != null) {

                // Write outputstream
                OutputStream os = connection.getOutputStream();
                // The body is sent as UTF-8 to match the charset declared in the Content-Type
                // header.
                os.write(objJsonRequest.toString().getBytes("UTF-8"));
                os.close();

                // Read response
                InputStream in = new BufferedInputStream(connection.getInputStream());
                // getInputStream throws for HTTP error statuses, so those also end in an empty
                // response.
                response = IOUtils.toString(in, "UTF-8");

                // Close the response stream; the connection is released in finally below
                in.close();

            }

        } catch (Exception e) {

            e.printStackTrace();
            Log.v("APPLILE", "Exception in getHttpResponseFromJSON: " + e.getMessage());

        } finally {

            // Releases the connection whether the request succeeded or failed part way
            if (connection != null) {
                connection.disconnect();
            }

        }

        // Logged on every call. An empty string here covers both a failed request and an empty
        // body.
        Log.v("APPLILE", "#### " + strRequestUrl + " Response: " + response);
        return response;

    }

    /**
     * Resets the reattemptConnectionCount variable
     */
    static void resetReattemptConnectionCount() {
        ApplileApi.reattemptConnectionCount = 0;
    }

    /**
     * Overloading method, replicates: ApplileApi.getApiKey(false);
     *
     * @return Returns true if the connection was successful
     */
    private static boolean getApiKey() {
        return ApplileApi.getApiKey(false);
    }

    /**
     * Performs a getservertime request, the function accepts a boolean flag determining is the response should be cached locally or not
     *
     * @return Returns true if the connection was successful
     */
    private static boolean getApiKey(boolean forceRequest) {

        if(forceRequest) {

            // Force request to not cache
            ApplileApi.mobileInitialGetservertime();

        } else {

            Date currentTime = new Date();

            // Elapsed device time since the server time was fetched. lastKeyRequestTime is on the
            // server's clock, and adding the offset moves it onto the device clock. Example: the
            // server says 10:00:00 while the device reads 10:00:05, so the offset is 5000 ms. At
            // device time 10:00:36 this gives 36000 - 5000 = 31000 ms, which is past 30000 and
            // triggers a new request.
            long lastTimeOffset = (currentTime.getTime() - (ApplileApi.lastKeyRequestTime.getTime() + ApplileApi.serverRequestTimeOffset));

            // An empty server time forces a fetch regardless of its age. Since the server time
            // starts out empty, the first call always fetches.
            if (lastTimeOffset >= Constants.API_KEY_DURATION_DELAY_MS || ApplileApi.serverTime.equals("")) {

                // Server time is older than 30 seconds or missing, request it again
                ApplileApi.mobileInitialGetservertime();

            }

        }

        // True only when a server time is held after the possible refresh. Callers skip their
        // request otherwise.
        return !ApplileApi.serverTime.equals("");

    }

    /**
     * Schedules a connection attempt to SetDeviceUser after 10 seconds, giving up after a few retries
     *
     * @param context Current Application/Activity Context
     */
    private static void reAttemptSetDeviceUser(final Context context) {

        // Lowering the guard here lets the delayed mobileInitialRegister call pass its check.
        // Because it is lowered when the retry is scheduled, a direct call during the 10 second
        // wait also starts its own attempt.
        ApplileApi.reattemptingConnection = false;

        Handler handler = new Handler(Looper.getMainLooper());
        // Posted on the main looper, so the delayed callback still runs after the calling worker
        // thread ends. mobileInitialRegister then starts a new worker of its own.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The count starts at 0 and is checked before it is incremented. Callbacks at
                // counts 0 through 3 retry, and the fifth scheduled callback stops. That allows at
                // most four retries, about 10 seconds apart, after the first attempt, and the
                // count is then reset to 0.
                if(ApplileApi.reattemptConnectionCount > Constants.REATTEMPT_INTENT_MAX_COUNT) {

                    ApplileApi.reattemptConnectionCount = 0;
                    Log.v("APPLILE", "### Stopping reAttemptSetDeviceUser");

                } else {

                    // Increment iterations
                    ApplileApi.reattemptConnectionCount++;

                    // Attempting connection to API
                    ApplileApi.mobileInitialRegister(context);

                }

            }
        }, Constants.CONNECTION_REATTEMPT_DELAY_MS);

    }

    /**
     * @action Synchronizes server and local push notifications: fixes inconsistencies and errors between both datasets.
     *
     * @param objectPushNotification
     * @param context
     * @throws JSONException
     */
    private static void syncPushNotifications(JSONArray objectPushNotification, Context context) throws JSONException {

        // Loads the whole local table once. Every remote item is then compared against all local
        // rows.
        DbPushNotification dbPushNotification = new DbPushNotification(context);
        ArrayList<PushNotification> arrPushNotificationList = dbPushNotification.selectAllAsArrayList();

        Log.v("APPLILE", "SYNCH STARTED ...");

        // With no local rows, every remote item is inserted without comparison.
        if (arrPushNotificationList.size() > 0){

            ArrayList<Integer> arrPushNotificationIdArrayListLocal = new ArrayList<>();
            ArrayList<Integer> arrPushNotificationIdArrayListRemote = new ArrayList<>();

            for (int i=0; i< objectPushNotification.length();i++) {
                boolean found = false;


                for (int j = 0; j < arrPushNotificationList.size(); j++) {

                    // Rows are matched by server-side id. A row read here and unread on the server
                    // is reported through mobilePushSetread, whose OK reply starts mobilePushGetAll
                    // for another sync; a row read on the server is marked read here.
                    if (arrPushNotificationList.get(j).getId() == objectPushNotification.getJSONObject(i).getInt("id")) {

                        found = true;
                        if (arrPushNotificationList.get(j).getIs_read() != objectPushNotification.getJSONObject(i).getInt("status")){

                            Log.v("APPLILE", "LOCAL PUSH NOTIFICATION AND REMOTE PUSH NOTIFICATION IS DIFFERENT FOR THE PUSH_NOTIFICATION_SERVER_SIDE_ID :  " + arrPushNotificationList.get(j).getId());
                            Log.v("APPLILE", "LOCAL PUSH NOTIFICATION WITH SERVER SIDE ID " + arrPushNotificationList.get(j).getId() + " # 'status' attribute found : " + arrPushNotificationList.get(j).getIs_read());
                            Log.v("APPLILE", "REMOTE PUSH NOTIFICATION WITH SERVER SIDE ID " + objectPushNotification.getJSONObject(i).getInt("id") + " # 'status' attribute found : " + objectPushNotification.getJSONObject(i).getInt("status"));
                            if (arrPushNotificationList.get(j).getIs_read() == 1) {
                                ApplileApi.mobilePushSetread(arrPushNotificationList.get(j).getId(), context);
                            } else {
                                dbPushNotification.setAsRead(arrPushNotificationList.get(j).getId());
                            }

                        }
                    }

                    // Local ids are collected only during the first remote item, because the inner
                    // loop visits every local row on that pass. With an empty remote array the
                    // outer loop never runs, so no local rows are deleted.
                    if(i == 0) {
                        arrPushNotificationIdArrayListLocal.add(arrPushNotificationList.get(j).getId());
                    }
                }
                if(!found){
                    // Remote items with no local match are inserted with their remote status.
                    dbPushNotification.insert(objectPushNotification.getJSONObject(i).getInt("id"),objectPushNotification.getJSONObject(i).getString("subject"),objectPushNotification.getJSONObject(i).getString("url"),objectPushNotification.getJSONObject(i).getString("time"),objectPushNotification.getJSONObject(i).getInt("status"));
                }


                arrPushNotificationIdArrayListRemote.add(objectPushNotification.getJSONObject(i).getInt("id"));

            }
            // The local ids left over are absent from the remote list and are deleted. Example:
            // local 1, 2, 3 and remote 2, 3, 4 insert 4 and delete 1.
            arrPushNotificationIdArrayListLocal.removeAll(arrPushNotificationIdArrayListRemote);
            for(int i = 0; i<arrPushNotificationIdArrayListLocal.size();i++) {

                Log.v("APPLILE", "DELETING LOCAL PUSH NOTIFICATION WITH SERVER_ID " + String.valueOf(arrPushNotificationIdArrayListLocal.get(i)));
                dbPushNotification.delete(arrPushNotificationIdArrayListLocal.get(i));
            }
        }
        else {
            Log.v("APPLILE", "LOCAL PUSH NOTIFICATIONS SIZE EQUALS TO 0");
            for (int i=0;i<objectPushNotification.length();i++)
            {
                Log.v("APPLILE","INSERTING REMOTE PUSH NOTIFICATIONS INTO LOCAL PUSH NOTIFICATIONS TABLE");
                dbPushNotification.insert(objectPushNotification.getJSONObject(i).getInt("id"),objectPushNotification.getJSONObject(i).getString("subject"),objectPushNotification.getJSONObject(i).getString("url"),objectPushNotification.getJSONObject(i).getString("time"),objectPushNotification.getJSONObject(i).getInt("status"));
            }
        }

        // Update notification badge in drawable-menu
        Intent uiUpdate = new Intent();
        uiUpdate.putExtra("action", "update_notification_badge");
        uiUpdate.setClassName("jp.co.ralberix.craft", "jp.co.ralberix.craft.MainActivity");
        // NEW_TASK is needed to start an activity from a non-activity context or a background
        // thread. CLEAR_TOP removes activities stacked above an existing MainActivity in its task.
        uiUpdate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Sent after every sync, including one that changed nothing.
        context.startActivity(uiUpdate);

    }

    /**
     * Makes an API request for the servers current time used to help calculate authentication hashes
     */
    private static void mobileInitialGetservertime() {

        // The server time is replaced once, at the end, so other threads never see it empty
        // while it is fetched
        String time = "";

        try {

            // Construct request
            JSONObject jsonReq = new JSONObject();
            jsonReq.put("hash", ApplileApi.deviceHash);

            // Get HTTP Response
            String response = getHttpResponseFromJSON("/mobile/initial/getservertime", jsonReq);

            if(!response.equals("")) {

                // Convert String to Object
                JSONObject objJSONResponse = new JSONObject(response);

                // Check response for existence of partial string 'OK'
                String strSuccess = objJSONResponse.getString("success");
                Log.v("APPLILE", "#### mobileInitialGetservertime Response SUCCESS:" + strSuccess);

                if(strSuccess.contains("OK")) {

                    // Save server time for further requests
                    time = objJSONResponse.getJSONObject("result").getString("time");

                    // Save key request time
                    ApplileApi.lastKeyRequestTime = Helper.convertStringtoTime(time);

                    // Calculate offset with current device time
                    if (ApplileApi.lastKeyRequestTime != null) {
                        Date currentTime = new Date();
                        // Positive when the device clock is ahead of the server. Example: device
                        // 10:00:05 and server 10:00:00 give 5000 ms.
                        ApplileApi.serverRequestTimeOffset = currentTime.getTime() - ApplileApi.lastKeyRequestTime.getTime();
                    }

                }

            }

        } catch (Exception e) {

            // Server time is left empty on any connection or response data problem
            Log.v("APPLILE", "### Couldn't retrieve server time: " + e.getMessage());

        }

        ApplileApi.serverTime = time;

    }

    /**
     * Attempts to register with the REST API, sending the GCM token if available
     *
     * @param context Current Application/Activity Context
     */
    static void mobileInitialRegister(final Context context) {

        // Only one registration attempt passes this guard at a time. Every path through the thread
        // lowers the flag again, either on an OK response or when a retry is scheduled.
        if(!ApplileApi.reattemptingConnection) {

            Log.v("APPLILE", "#### mobileInitialRegister started");
            ApplileApi.reattemptingConnection = true;
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {

                        // Get API Key
                        if(ApplileApi.getApiKey(true)) {

                            // Construct request
                            JSONObject jsonReq = new JSONObject();
                            jsonReq.put("key", Security.getApiKey(ApplileApi.serverTime));

                            // Construct request data object
                            JSONObject jsonData = new JSONObject();
                            jsonData.put("token", ApplileApi.deviceGCMToken);
                            jsonData.put("apparn", ApplileApi.snsApplicationArn);
                            jsonData.put("endpointarn", ApplileApi.deviceEndpoint);

                            // Append data to request object
                            jsonReq.put("data", jsonData);

                            // Get HTTP Response
                            String response = getHttpResponseFromJSON("/mobile/initial/register", jsonReq);

                            if(!response.equals("")) {

                                // Convert String to Object
                                JSONObject objJSONResponse = new JSONObject(response);

                                // Check response for existence of partial string 'OK'
                                String strSuccess = objJSONResponse.getString("success");
                                Log.v("APPLILE", "#### mobileInitialRegister Response SUCCESS:" + strSuccess);

                                if (strSuccess.contains("OK")) {

                                    // Set reattempt connections to false
                                    ApplileApi.reattemptingConnection = false;

                                    // assigns active Module List
                                    JSONObject result = objJSONResponse.getJSONObject("result");
                                    // Every key under result is taken as a module name with a
                                    // Boolean value. A non-Boolean value throws
                                    // ClassCastException, and the outer catch turns that into a
                                    // retry.
                                    for (int i = 0; i < result.names().length(); i++) {
                                        ApplileApplication.getApiModules().setModuleStatus(result.names().getString(i), (Boolean) result.get(objJSONResponse.getJSONObject("result").names().getString(i)));
                                    }

                                    ApplileApi.mobilePushGetAll(context);

                                    // Get menu
                                    if (ApplileApplication.getApiModules().isModuleActive("menu")) {
                                        ApplileApi.mobileMenuGetall(context);
                                    }

                                    // Get surveys
                                    if (ApplileApplication.getApiModules().isModuleActive("survey")) {
                                        ApplileApi.mobileSurveyGetall(context);
                                    }

                                    // Get autocompletes
                                    if (ApplileApplication.getApiModules().isModuleActive("autocomplete")) {
                                        ApplileApi.mobileAutocompleteGetall();
                                    }

                                    // Get coupons
                                    if (ApplileApplication.getApiModules().isModuleActive("coupon")) {
                                        ApplileApi.mobileCouponGetall(context);
                                    }

                                    // Get geofences
                                    if (ApplileApplication.getApiModules().isModuleActive("gps")) {
                                        ApplileApi.mobileGpsGetall(context, false);
                                    }

                                    // Reset reattempt connection counter
                                    ApplileApi.reattemptConnectionCount = 0;

                                } else {

                                    // In case of anything other than 'OK' in the response reattempt to set device user after 10 seconds
                                    Log.v("APPLILE", "#### mobileInitialRegister response does not contain 'OK'... Trying to reconnect ...");
                                    ApplileApi.reAttemptSetDeviceUser(context);

                                }

                            } else {

                                // In case of any connection errors or request/response data problems reattempt to set device user after 10 seconds
                                Log.v("APPLILE", "#### mobileInitialRegister ERROR: Response is null... Trying to reconnect ...");
                                ApplileApi.reAttemptSetDeviceUser(context);

                            }

                        } else {

                            // In case of any connection errors or request/response data problems reattempt to set device user after 10 seconds
                            Log.v("APPLILE", "#### mobileInitialGetservertime ERROR: Response is null... Trying to reconnect ...");
                            ApplileApi.reAttemptSetDeviceUser(context);

                        }

                    } catch (Exception e) {

                        // In case of any connection errors or request/response data problems reattempt to set device user after 10 seconds
                        Log.v("APPLILE", "#### mobileInitialRegister ERROR: " + e.getMessage() + "... Trying to reconnect ...");
                        ApplileApi.reAttemptSetDeviceUser(context);

                    }

                }

            });

            t.start();
        }
    }

    /**
     * Checks with the REST API for any unread push notifications, and syncs the push notifications with the local sqlite3 database
     *
     * @param context
     */
    private static void mobilePushGetAll(final Context context) {

        Log.v("APPLILE", "#### mobilePushGetAll started");
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    // Reuses the cached server time while it is under 30 seconds old.
                    if(ApplileApi.getApiKey()) {

                        // Construct request
                        JSONObject jsonReq = new JSONObject();
                        jsonReq.put("key", Security.getApiKey(ApplileApi.serverTime));

                        // Get HTTP Response
                        String response = getHttpResponseFromJSON("/mobile/push/getall", jsonReq);

                        if (!response.equals("")) {

                            // Convert String to Object
                            JSONObject objJSONResponse = new JSONObject(response);

                            // Check response for existence of partial string 'OK'
                            String strSuccess = objJSONResponse.getString("success");
                            Log.v("APPLILE", "#### mobilePushGetAll Response SUCCESS:" + strSuccess);

                            if (strSuccess.contains("OK")) {

                                // Create object of push notifications array
                                JSONArray objectPushNotification = objJSONResponse.getJSONArray("result");
                                Log.v("APPLILE", "### mobilePushGetAll response: " + objectPushNotification.toString());

                                // Synchronize Push Notifications
                                syncPushNotifications(objectPushNotification, context);

                            }

                        } else {

                            // Empty response, nothing to synchronize
                            Log.v("APPLILE", "#### mobilePushGetAll ERROR: Response is null");

                        }

                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    Log.v("APPLILE", "#### mobilePushGetAll ERROR: " + e.getMessage());

                }

            }

        });

        t.start();

    }

    /**
     * Sets a push notification as read by sending the internal ID to the server
     *
     * @param intMessageId
     * @param context
     */
    static void mobilePushSetread(final Integer intMessageId, final Context context) {

        Log.v("APPLILE", "#### mobilePushSetread started");
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    if(ApplileApi.getApiKey()) {

                        // Construct request
                        JSONObject jsonReq = new JSONObject();
                        jsonReq.put("key", Security.getApiKey(ApplileApi.serverTime));

                        // Construct request data object
                        JSONObject jsonToken = new JSONObject();
                        jsonToken.put("id", intMessageId);

                        // Append data to request object
                        jsonReq.put("data", jsonToken);

                        // Only the data part is logged, the request key stays out of the log
                        Log.v("APPLILE", "#### mobilePushSetread JSON Request: " + jsonToken.toString());

                        // Get HTTP Response
                        String response = getHttpResponseFromJSON("/mobile/push/setread", jsonReq);

                        if (!response.equals("")) {

                            // Convert String to Object
                            JSONObject objJSONResponse = new JSONObject(response);

                            // Check response for existence of partial string 'OK'
                            String strSuccess = objJSONResponse.getString("success");
                            Log.v("APPLILE", "#### mobilePushSetread Response SUCCESS:" + strSuccess);
                            if (strSuccess.contains("OK")) {
                                // A successful read mark triggers a full push resync.
                                mobilePushGetAll(context);
                                Log.v("APPLILE", "Push Notification with ID : " + String.valueOf(intMessageId) + "succuesfully  marked as read on server side");
                            }
                        } else {

                            // Empty response, nothing to do
                            Log.v("APPLILE", "#### mobilePushSetread ERROR: Response is null");

                        }

                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    Log.v("APPLILE", "#### mobilePushSetread ERROR: " + e.getMessage());

                }

            }

        });

        t.start();

    }

    /**
     * Gets menu configuration, processes it and calls the drawable-menu user interface to show content
     *
     * @param context Current Application/Activity Context
     */
    private static void mobileMenuGetall(final Context context) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    if(ApplileApi.getApiKey()) {

                        // Construct request
                        JSONObject jsonReq = new JSONObject();
                        jsonReq.put("key", Security.getApiKey(ApplileApi.serverTime));

                        // Get HTTP Response
                        String response = getHttpResponseFromJSON("/mobile/menu/getall", jsonReq);

                        if (!response.equals("")) {

                            // Convert String to Object
                            JSONObject objJSONResponse = new JSONObject(response);

                            // Check response for existence of partial string 'OK'
                            String strSuccess = objJSONResponse.getString("success");
                            Log.v("APPLILE", "#### mobileMenuGetall Response SUCCESS:" + strSuccess);

                            if (strSuccess.contains("OK")) {

                                // A new list is assigned instead of clearing the old one. Index 0
                                // holds the custom group and index 1 the sns group.
                                ApplileApi.drawableMenuGroup = new ArrayList<>();

                                ApplileApi.drawableMenuGroup.add(new DrawableMenuGroup(Helper.jsonArrayToArrayList(objJSONResponse.getJSONObject("result").getJSONArray("custom"))));
                                ApplileApi.drawableMenuGroup.add(new DrawableMenuGroup(Helper.jsonArrayToArrayList(objJSONResponse.getJSONObject("result").getJSONArray("sns"))));

                                // Update drawable menu user interface
                                Intent uiUpdate = new Intent();
                                uiUpdate.putExtra("action", "update_drawable_menu");
                                uiUpdate.setClassName("jp.co.ralberix.craft", "jp.co.ralberix.craft.MainActivity");
                                // Started from a background thread with a plain context, hence
                                // NEW_TASK.
                                uiUpdate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(uiUpdate);

                            }

                        } else {

                            Log.v("APPLILE", "#### mobileMenuGetall ERROR: Response is null");

                        }

                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    Log.v("APPLILE", "#### mobileMenuGetall ERROR: " + e.getMessage());

                }

            }

        });

        t.start();

    }

    /**
     * Gets survey data and stores it locally inside a  sqlite3 database
     *
     * @param context Current Application/Activity Context
     */
    private static void mobileSurveyGetall(final Context context) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    if(ApplileApi.getApiKey()) {

                        // Construct request
                        JSONObject jsonReq = new JSONObject();
                        jsonReq.put("key", Security.getApiKey(ApplileApi.serverTime));

                        // Get HTTP Response
                        String response = getHttpResponseFromJSON("/mobile/survey/getall", jsonReq);
                        if (!response.equals("")) {

                            // Converts String to JSON Object
                            JSONObject objJSONResponse = new JSONObject(response);

                            // Check response for existence of partial string 'OK'
                            String strSuccess = objJSONResponse.getString("success");
                            Log.v("APPLILE", "#### mobileSurveyGetall Response SUCCESS:" + strSuccess);

                            if (strSuccess.contains("OK")) {

                                // Create a surveys array using the surveys portion of the JSON response
                                DbSurvey dbSurvey = new DbSurvey(context);
                                JSONArray surveyArray = objJSONResponse.getJSONObject("result").getJSONArray("surveys");

                                // Delete old surveys and insert new surveys into the local database
                                dbSurvey.deleteAll();

                                if (surveyArray.length() > 0) {

                                    // Initialize survey popup variables
                                    String surveyOpenUrl = "";
                                    // Popup data is read only when at least one survey exists. A
                                    // missing popup object throws here, before any survey is
                                    // inserted, which leaves the table empty.
                                    int surveyOpenId = objJSONResponse.getJSONObject("result").getJSONObject("popup").getInt("open");

                                    for (int i = 0; i < surveyArray.length(); i++) {

                                        // Replace the [[%deviceid%]] flag in the survey URLs with the actual device hash
                                        String modifiedUrl = surveyArray.getJSONObject(i).getString("url").replace("[[%deviceid%]]", ApplileApi.deviceHash);

                                        // Insert survey into the local sqlite3 table
                                        dbSurvey.insert(surveyArray.getJSONObject(i).getInt("id"), surveyArray.getJSONObject(i).getString("title"), modifiedUrl, surveyArray.getJSONObject(i).getString("url_success"), surveyArray.getJSONObject(i).getInt("status") );

                                        // Initialize survey popup variables
                                        if(surveyOpenId == surveyArray.getJSONObject(i).getInt("id")) {
                                            surveyOpenUrl = modifiedUrl;
                                        }

                                    }

                                    if (objJSONResponse.getJSONObject("result").getJSONObject("popup").getInt("show") == 1) {

                                        // Start a new intent
                                        Intent uiSurveyAlertActivity = new Intent();

                                        // Pass message to intent for creating alert dialog
                                        uiSurveyAlertActivity.putExtra("action", "survey_alert");
                                        uiSurveyAlertActivity.putExtra("message", objJSONResponse.getJSONObject("result").getJSONObject("popup").getString("description"));
                                        uiSurveyAlertActivity.putExtra("open", surveyOpenId);
                                        uiSurveyAlertActivity.putExtra("url", surveyOpenUrl);
                                        uiSurveyAlertActivity.setClassName("jp.co.ralberix.craft", "jp.co.ralberix.craft.MainActivity");

                                        // Started from a background thread, so the activity needs a new task
                                        uiSurveyAlertActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(uiSurveyAlertActivity);

                                    }

                                } else {

                                    // Survey array is empty
                                    ApplileApplication.getApiModules().setModuleStatus("survey", false);
                                    Log.v("APPLILE", "### mobileSurveyGetall Survey array in JSON response is empty");

                                }

                            }

                        } else {

                            // Empty response, no further action
                            Log.v("APPLILE", "### mobileSurveyGetall response is null,no further action will be taken");

                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    Log.v("APPLILE", "#### mobileSurveyGetall ERROR: " + e.getMessage());

                }

            }

        });

        t.start();

    }

    /**
     * Gets the autocomplete regexes which dictate which form fields should automatically be filled with device user/location variables
     */
    private static void mobileAutocompleteGetall() {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    if(ApplileApi.getApiKey()) {

                        // Construct request
                        JSONObject jsonReq = new JSONObject();
                        jsonReq.put("key", Security.getApiKey(ApplileApi.serverTime));

                        // Get HTTP Response
                        String response = getHttpResponseFromJSON("/mobile/autocomplete/getall", jsonReq);

                        if (!response.equals("")) {

                            // Convert String to Object
                            JSONObject objJSONResponse = new JSONObject(response);

                            // Check response for existence of partial string 'OK'
                            String strSuccess = objJSONResponse.getString("success");
                            Log.v("APPLILE", "#### mobileAutocompleteGetall Response SUCCESS:" + strSuccess);

                            if (strSuccess.contains("OK")) {

                                // Created on the first successful response. Later responses reuse
                                // and clear the same list.
                                if (ApplileApi.autocompleteRegexArrayList == null) {
                                    ApplileApi.autocompleteRegexArrayList = new ArrayList<>();
                                }

                                // Clear current list (if any)
                                ApplileApi.autocompleteRegexArrayList.clear();

                                JSONArray jsonArray = objJSONResponse.getJSONArray("result");
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    // Parse and Save regex as Java Pattern
                                    ApplileApi.autocompleteRegexArrayList.add(i, Helper.parseJsRegexPattern(jsonArray.getString(i)));

                                }

                            }

                        } else {

                            // Empty response, keep the current regexes
                            Log.v("APPLILE", "#### mobileAutocompleteGetall ERROR: Response is null");

                        }

                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    Log.v("APPLILE", "#### mobileInitialGetautocompleteregex ERROR: " + e.getMessage());

                }

            }

        });

        t.start();

    }

    /**
     * Gets coupons and stores it locally inside a sqlite3 database
     *
     * @param context Current Application/Activity Context
     */
    private static void mobileCouponGetall(final Context context) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    if(ApplileApi.getApiKey()) {

                        // Construct request
                        JSONObject jsonReq = new JSONObject();
                        jsonReq.put("key", Security.getApiKey(ApplileApi.serverTime));

                        // Get HTTP Response
                        String response = getHttpResponseFromJSON("/mobile/coupon/getall", jsonReq);

                        if (!response.equals("")) {

                            // Convert String to Object
                            JSONObject objJSONResponse = new JSONObject(response);

                            // Check response for existence of partial string 'OK'
                            String strSuccess = objJSONResponse.getString("success");
                            Log.v("APPLILE", "#### mobileCouponGetall Response SUCCESS:" + strSuccess);

                            if (strSuccess.contains("OK")) {

                                // Create a coupons array using the coupons portion of the JSON response
                                DbCoupon dbCoupon = new DbCoupon(context);
                                JSONArray couponArray = objJSONResponse.getJSONObject("result").getJSONArray("coupons");

                                // Delete old coupons and insert new coupons into the local database
                                // Read marks are kept across the refresh, so the popup shows once per coupon
                                ArrayList<Integer> readCouponIds = new ArrayList<>();
                                for (int i = 0; i < couponArray.length(); i++) {
                                    if (dbCoupon.isRead(couponArray.getJSONObject(i).getInt("id"))) {
                                        readCouponIds.add(couponArray.getJSONObject(i).getInt("id"));
                                    }
                                }
                                dbCoupon.deleteAll();

                                if (couponArray.length() > 0) {

                                    // Initialize coupon popup variables
                                    String couponOpenUrl = "";
                                    // A missing popup object throws here, before any coupon is
                                    // inserted.
                                    int couponOpenId = objJSONResponse.getJSONObject("result").getJSONObject("popup").getInt("open");

                                    for (int i = 0; i < couponArray.length(); i++) {

                                        // Coupon URLs are stored unchanged, unlike survey URLs.
                                        dbCoupon.insert(couponArray.getJSONObject(i).getInt("id"), couponArray.getJSONObject(i).getString("title"), couponArray.getJSONObject(i).getString("url"), couponArray.getJSONObject(i).getString("start"), couponArray.getJSONObject(i).getString("end"));
                                        if (readCouponIds.contains(couponArray.getJSONObject(i).getInt("id"))) {
                                            dbCoupon.setAsRead(couponArray.getJSONObject(i).getInt("id"));
                                        }

                                        // Initialize coupon popup variables
                                        if (couponOpenId == couponArray.getJSONObject(i).getInt("id")) {
                                            // If no coupon has the popup's open id, the popup is
                                            // still shown, with an empty URL.
                                            couponOpenUrl = couponArray.getJSONObject(i).getString("url");
                                        }

                                    }

                                    if (objJSONResponse.getJSONObject("result").getJSONObject("popup").getInt("show") == 1) {

                                        // Start a new intent
                                        Intent uiCouponAlertActivity = new Intent();

                                        // Pass message to intent for creating alert dialog
                                        uiCouponAlertActivity.putExtra("action", "coupon_alert");
                                        uiCouponAlertActivity.putExtra("message", objJSONResponse.getJSONObject("result").getJSONObject("popup").getString("description"));
                                        uiCouponAlertActivity.putExtra("open", couponOpenId);
                                        uiCouponAlertActivity.putExtra("url", couponOpenUrl);
                                        uiCouponAlertActivity.setClassName("jp.co.ralberix.craft", "jp.co.ralberix.craft.MainActivity");

                                        // Started from a background thread, so the activity needs a new task
                                        uiCouponAlertActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(uiCouponAlertActivity);

                                    }

                                } else {

                                    // Coupon array is empty
                                    ApplileApplication.getApiModules().setModuleStatus("coupon", false);
                                    Log.v("APPLILE", "### mobileCouponGetall Coupon array in JSON response is empty");

                                }

                            }

                        } else {

                            // Empty response, no further action
                            Log.v("APPLILE", "### mobileCouponGetall response is null, no further action will be taken");

                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    Log.v("APPLILE", "#### mobileCouponGetall ERROR: " + e.getMessage());

                }

            }

        });

        t.start();

    }

    /**
     * Gets GPS geofence data and stores it locally inside a sqlite3 database
     *
     * @param context Current Application/Activity Context
     * @param forceRequest Whether to force a request to the API or not
     */
    static void mobileGpsGetall(final Context context, final boolean forceRequest) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    // forceRequest is passed through, so true always fetches a fresh server time.
                    if(ApplileApi.getApiKey(forceRequest)) {

                        // Construct request
                        JSONObject jsonReq = new JSONObject();
                        jsonReq.put("key", Security.getApiKey(ApplileApi.serverTime));

                        // Get HTTP Response
                        String response = getHttpResponseFromJSON("/mobile/gps/getall", jsonReq);

                        if (!response.equals("")) {

                            // Convert String to Object
                            JSONObject objJSONResponse = new JSONObject(response);

                            // Check response for existence of partial string 'OK'
                            String strSuccess = objJSONResponse.getString("success");
                            Log.v("APPLILE", "#### mobileGpsGetall Response SUCCESS:" + strSuccess);

                            if (strSuccess.contains("OK")) {

                                // Create a geofences array using the geofences portion of the JSON response
                                JSONArray jsonArray = objJSONResponse.getJSONArray("result");

                                // An empty array leaves the existing geofences stored and
                                // registered.
                                if (jsonArray.length() > 0) {

                                    // Insert new geofences into the local database
                                    DbGpsGeofence dbGpsGeofence = new DbGpsGeofence(context);

                                    // Unregister geofences
                                    GpsGeofence gpsGeofence = new GpsGeofence();
                                    // Registrations are cleared before the rows are written and
                                    // restarted from the table afterwards. Geofences are therefore
                                    // unregistered while the loop runs.
                                    gpsGeofence.clearGeofences(context);

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        JSONObject json_data = jsonArray.getJSONObject(i);
                                        dbGpsGeofence.insertOrUpdate(json_data.getString("latitude"), json_data.getString("longitude"), json_data.getString("subject"), json_data.getString("url"), json_data.getInt("radius"), json_data.getInt("frequency"));

                                    }

                                    // Register geofences
                                    GpsGeofence.geofenceArrayList = dbGpsGeofence.getAllGeofences();
                                    gpsGeofence.startGeofences(context);

                                } else {

                                    // Geofence array is empty
                                    Log.v("APPLILE", "#### mobileGpsGetall Geofences array in JSON response is empty");

                                }

                            }

                        } else {

                            // Empty response, keep the current geofences
                            Log.v("APPLILE", "#### mobileGpsGetall ERROR: Response is null");

                        }

                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    Log.v("APPLILE", "#### mobileGpsGetall ERROR: " + e.getMessage());

                }

            }

        });

        t.start();

    }

}
