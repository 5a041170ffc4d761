/*
 * Runs the app's main screen: a top toolbar, a bottom toolbar built in code, a navigation drawer
 * and a WebView fragment in the content frame. onCreate sets up the bars, the drawer and the
 * fragment, and fills the drawer list. onPostCreate then passes the launching intent to
 * onNewIntent, which acts on an "action" extra (push, survey, coupon and geofence alerts, page
 * loads, menu and badge refreshes) and on VIEW deep links. Footer and drawer taps go through
 * onOptionsItemSelected and onNavigationItemSelected, which either drive the fragment's WebView or
 * start other activities. Boolean and string resources decide which bars, buttons and entries
 * appear, and the unread count in the local notification table feeds the footer badge.
 */
package jp.co.ralberix.craft;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private AppIndexAction appIndexAction;
    private MainActivityWebViewFragment webViewFragment;
    DrawerLayout drawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Item ids given to the bottom-toolbar entries in createToolbarBottomMenu and matched again in
     * onOptionsItemSelected and in the badge lookups.
     */
    private final int FOOTER_MENU_ITEM_NAV_OPENER = 99;
    private final int FOOTER_MENU_ITEM_BACK = 100;
    private final int FOOTER_MENU_ITEM_HOME = 101;
    private final int FOOTER_MENU_ITEM_PUSH_NOTIFICATIONS = 102;
    private final int FOOTER_MENU_ITEM_FORWARD = 103;
    private final int FOOTER_MENU_ITEM_CART = 104;
    /**
     * Values for the drawer cursor's "_id" column. Server-supplied entries get
     * DRAWABLE_ITEM_SURVEY plus a running counter starting at 1, so they are 206, 207 and so on,
     * and they reach the final else branch of onNavigationItemSelected.
     */
    private final int DRAWABLE_ITEM_HEADER = 199;
    private final int DRAWABLE_ITEM_HOME = 200;
    private final int DRAWABLE_ITEM_NOTIFICATIONS = 201;
    private final int DRAWABLE_ITEM_CART = 202;
    private final int DRAWABLE_ITEM_BROWSER_HISTORY = 203;
    private final int DRAWABLE_ITEM_COUPON = 204;
    private final int DRAWABLE_ITEM_SURVEY = 205;

    Toolbar toolbar;
    Toolbar toolbarBottom;
    /**
     * Holds the activity itself, set in onCreate. It is used for dialogs and database helpers, and
     * it is cast back to Activity for the permission request.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before anything else because AppIndexAction, the dialogs and the database helpers
        // read this field.
        this.context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must come before initTopBar, which clears the title through getSupportActionBar, and
        // before initNavigationMenu, whose drawer toggle binds to this toolbar.
        setSupportActionBar(toolbar);
        initTopBar();
        initNavigationMenu();

        // Load initial Fragment which would contain the WebView
        webViewFragment = new MainActivityWebViewFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, webViewFragment).commit();

        // Builds the drawer from whatever server menu data ApplileApi holds right now; the
        // "update_drawable_menu" action rebuilds it later.
        updateDrawableCustomMenu();
        appIndexAction = new AppIndexAction(this.context);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.v("APPLILE", "### onNewIntent called");

        // Handle Push notification
        if (intent.hasExtra("action")) {
            // For a push alert, the positive button marks the notification read locally, refreshes
            // the badge and reports the read to the server, but only if the intent says it is not
            // read yet. It then loads the notification's url in any case.
            if(intent.getStringExtra("action").equals("notification_alert")){
                showAlertDialog("メッセージ",intent.getStringExtra("message"),"読む","後で", new DialogInterface.OnClickListener() {

                    // Callback
                    public void onClick(DialogInterface dialog, int id) {
                        // A missing "isRead" extra defaults to false, so such an intent is treated
                        // as unread and is marked.
                        if (!intent.getBooleanExtra("isRead", false)) {
                            DbPushNotification dbPushNotification = new DbPushNotification(context);
                            if (dbPushNotification.setAsRead(intent.getExtras().getInt("intId"))) {
                                Log.v("APPLILE", "Push notification with Server ID :" + intent.getExtras().getInt("intId") + " is marked as read locally");
                            }
                            updatePushNotificationsBadge();
                            ApplileApi.mobilePushSetread(intent.getExtras().getInt("intId"), getApplicationContext());
                        }
                        webViewFragment.webViewLoadUrl(intent.getStringExtra("url"));
                    }
                });
            } else if(intent.getStringExtra("action").equals("survey_alert")){
                showAlertDialog("アンケート",intent.getStringExtra("message"),"答える","後で", new DialogInterface.OnClickListener() {

                    // Callback
                    public void onClick(DialogInterface dialog, int id) {
                        // The "open" extra picks the target. A positive value opens the given
                        // survey url in SurveyWebViewerActivity, 0 or a missing extra opens the
                        // survey history list, and a negative value does nothing.
                        if (intent.getIntExtra("open",0) > 0){
                            loadSurvey(intent.getStringExtra("url"));
                        } else if (intent.getIntExtra("open",0) == 0) {
                            loadIntent(SurveyHistoryActivity.class);
                        }
                    }
                });
            } else if(intent.getStringExtra("action").equals("coupon_alert")){
                DbCoupon dbCoupon = new DbCoupon(context);
                // The coupon id in "open" is marked read before the dialog appears. A second
                // intent for the same coupon therefore shows no dialog, even if the user pressed
                // the negative button the first time.
                if (!dbCoupon.isRead(intent.getIntExtra("open",0))){
                    dbCoupon.setAsRead(intent.getIntExtra("open",0));
                    showAlertDialog("クーポン",intent.getStringExtra("message"),"開く","後で", new DialogInterface.OnClickListener() {

                        // Callback
                        public void onClick(DialogInterface dialog, int id) {
                            if (intent.getIntExtra("open",0) > 0){
                                loadCoupon(intent.getStringExtra("url"));
                            } else if (intent.getIntExtra("open",0) == 0) {
                                loadIntent(CouponHistoryActivity.class);
                            }
                        }
                    });
                }
            } else if(intent.getStringExtra("action").equals("gpsgeofence_alert")){
                DbGpsGeofence dbGpsGeofence = new DbGpsGeofence(context);
                // The geofence's last-found record is updated as soon as the intent arrives,
                // whatever the user answers in the dialog.
                dbGpsGeofence.updateLastFound(intent.getIntExtra("id", 0));

                showAlertDialog("メッセージ",intent.getStringExtra("message"),"開く","後で", new DialogInterface.OnClickListener() {

                    // Callback
                    public void onClick(DialogInterface dialog, int id) {
                        webViewFragment.webViewLoadUrl(intent.getStringExtra("url"));
                    }
                });
            } else if(intent.getStringExtra("action").equals("browser_load_page")){
                webViewFragment.webViewLoadUrl(intent.getStringExtra("url"));
            } else if (intent.getStringExtra("action").equals("update_drawable_menu")){
                updateDrawableCustomMenu();
            } else if (intent.getStringExtra("action").equals("update_notification_badge")){
                updatePushNotificationsBadge();
                // A badge-refresh intent is also the point where the one-time location permission
                // request is made.
                requestAccessFineLocationPermission();
            }
        }

        // App Indexing actions
        String action = intent.getAction();
        String data = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(action) && data != null){
            Log.v("APPLILE", "### AppIndexing action: " + data);
            String url = data.substring(data.indexOf("://")+3);
            Log.v("APPLILE", "### Loading AppIndexing action URL: " + url);
            webViewFragment.webViewLoadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v("APPLILE", "### MainActivity onResume()");

        // When the application reports that an API update is due, the retry counter is reset and
        // registration runs only if the network check passes. Otherwise only the badge is
        // refreshed.
        ApplileApplication.activityResumed();
        if (ApplileApplication.requireApiUpdate()){
            ApplileApi.resetReattemptConnectionCount();
            // With false, an offline device gets a non-cancelable retry dialog, and this call
            // returns false right away without waiting for it.
            if (checkNetworkStatus(false)){
                ApplileApi.mobileInitialRegister(getApplicationContext());
            }
        } else {
            // Update notifications bar value
            updatePushNotificationsBadge();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Indexing starts and ends in pairs with onStart and onStop, using the shared client held
        // by ApplileApplication.
        if (appIndexAction != null) {
            appIndexAction.startIndexing(ApplileApplication.googleApiClient);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (appIndexAction != null) {
            appIndexAction.endIndexing(ApplileApplication.googleApiClient);
        }
    }

    @Override
    protected void onPause() {
        //Store app pause time
        ApplileApplication.setPauseTime(new Date());
        ApplileApplication.activityPaused();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only otherwise leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Constants.APPLICATION_USER_PERMISSION_ACCESS_FINE_LOCATION: {
                ApplileSharedPreferences applileSharedPreferences = new ApplileSharedPreferences(this.context);
                // The "already asked" flag is stored whatever the user chose, so
                // requestAccessFineLocationPermission never prompts again after a result arrives.
                applileSharedPreferences.setValue(Constants.PREF_HAS_REQUESTED_PERMISSION_ACCESS_FINE_LOCATION, true);
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("APPLILE", "### Permission ACCESS_FINE_LOCATION granted by user");
                    // Only on a grant are the GPS entries fetched from the server; a denial just
                    // returns.
                    ApplileApi.mobileGpsGetall(getApplicationContext(), true);
                }
                return;
            }
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer toggle's indicator with the drawer's restored open or closed state.
        actionBarDrawerToggle.syncState();
        // An intent that creates this activity is handled as a running one handles it, after the
        // WebView fragment has loaded the home page
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // When the footer toolbar exists, the menu parameter is replaced by the footer's own menu,
        // so the items built below go to the bottom bar and its taps are routed into
        // onOptionsItemSelected.
        toolbarBottom = (Toolbar)findViewById(R.id.toolbarBottom);
        if (toolbarBottom != null) {
            toolbarBottom.setContentInsetsAbsolute(0,0);
            menu = toolbarBottom.getMenu();
            toolbarBottom.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem menuItem){
                    onOptionsItemSelected(menuItem);
                    return true;
                }
            });
        }

        // The menu is rebuilt on every prepare call, so it is cleared first to avoid duplicate
        // items.
        menu.clear();
        createToolbarBottomMenu(menu);

        // Set the custom view to PUSH_NOTIFICATIONS item
        if (toolbarBottom != null) {
            int size = menu.size();
            for (int i = 0; i < size; i++) {
                final MenuItem item = menu.getItem(i);
                // Items flagged show-if-room are forced to always show, so none of them fall into
                // an overflow menu on the footer.
                if (((MenuItemImpl) item).requestsActionButton()) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                // An item with an action view does not deliver its own clicks, so the view
                // forwards taps to onOptionsItemSelected by hand.
                if (item.getItemId() == FOOTER_MENU_ITEM_PUSH_NOTIFICATIONS) {
                    View itemView = item.getActionView();
                    itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onOptionsItemSelected(item);
                        }
                    });
                    ImageView footerPushNotificationsImageView = (ImageView) itemView.findViewById(R.id.menu_item_badge_icon);
                    footerPushNotificationsImageView.setImageResource(R.drawable.ic_menu_notifications);

                    // The badge text is hidden until updatePushNotificationsBadge, a few lines
                    // down, sets the real count.
                    toggleMenuItemBadgeVisibility(FOOTER_MENU_ITEM_PUSH_NOTIFICATIONS,TextView.INVISIBLE);
                }
            }

            // Set the minimum height to footer menu
            toolbarBottom.setMinimumHeight(128);

            // Update notifications bar value
            updatePushNotificationsBadge();
        }

        // The content frame fits between the bars. Its bottom margin equals the footer's height,
        // and its top margin is the toolbar's height when the top bar is enabled; otherwise it is
        // 0 and the toolbar is removed from layout. Heights read before the first layout pass are
        // 0.
        FrameLayout layout = (FrameLayout) findViewById(R.id.content_frame);
        if (layout != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            // Override layout and set actual menu height to margin from bottom
            params.width = toolbar.getWidth();
            params.bottomMargin = toolbarBottom.getHeight();
            params.topMargin = 0;
            // Leave room for the top bar when it is shown
            if (isTopBarEnabled()) {
                params.topMargin = toolbar.getHeight();
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
            layout.setLayoutParams(params);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_menu, menu);
        // The search action is shown only when the web_page_search string is non-empty, and that
        // string is also the url it loads.
        if (menu.hasVisibleItems()) {
            menu.findItem(R.id.action_search).setVisible(getResources().getString(R.string.web_page_search).length() > 0);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            webViewFragment.webViewLoadUrl(getResources().getString(R.string.web_page_search));

        } else if(id == FOOTER_MENU_ITEM_NAV_OPENER){
            if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        } else if(id == FOOTER_MENU_ITEM_BACK){
            webViewFragment.webViewPreviousPage();

        } else if(id == FOOTER_MENU_ITEM_HOME){
            webViewFragment.webViewTopPage();

        } else if (id == FOOTER_MENU_ITEM_PUSH_NOTIFICATIONS){
            loadIntent(PushNotificationHistoryActivity.class);

        } else if (id == FOOTER_MENU_ITEM_CART){
            webViewFragment.webViewLoadUrl(getResources().getString(R.string.web_page_cart));

        } else if(id == FOOTER_MENU_ITEM_FORWARD){
            webViewFragment.webViewForwardPage();
        }
        // Every id, handled here or not, still goes on to the superclass result.
        return super.onOptionsItemSelected(item);
    }
    /**
     * The params argument carries the row's url column. Custom server entries and the header row
     * (id 199, empty params) reach the else branch. An empty url loads nothing, but the drawer
     * still closes.
     */
    private void onNavigationItemSelected(int id, String params) {
        if (id == DRAWABLE_ITEM_HOME){
            webViewFragment.webViewTopPage();
        } else if (id == DRAWABLE_ITEM_NOTIFICATIONS) {
            loadIntent(PushNotificationHistoryActivity.class);
        } else if (id == DRAWABLE_ITEM_CART) {
            webViewFragment.webViewLoadUrl(getResources().getString(R.string.web_page_cart));
        } else if (id == DRAWABLE_ITEM_COUPON) {
            loadIntent(CouponHistoryActivity.class);
        } else if (id == DRAWABLE_ITEM_BROWSER_HISTORY) {
            loadIntent(BrowserHistoryActivity.class);
        } else if (id == DRAWABLE_ITEM_SURVEY){
            loadIntent(SurveyHistoryActivity.class);
        } else {
            if (!params.equals("")) {
                webViewFragment.webViewLoadUrl(params);
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @TargetApi(23)
    private void requestAccessFineLocationPermission() {
        ApplileSharedPreferences applileSharedPreferences = new ApplileSharedPreferences(this.context);
        // The flag is written as false only the first time. The read uses true as its default, so
        // the prompt runs only while the flag is false, on API 23 or later, and while the
        // permission is not yet granted.
        applileSharedPreferences.setValueIfNotExists(Constants.PREF_HAS_REQUESTED_PERMISSION_ACCESS_FINE_LOCATION, false);
        if (!applileSharedPreferences.get().getBoolean(Constants.PREF_HAS_REQUESTED_PERMISSION_ACCESS_FINE_LOCATION, true) && Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Android M Permission check
                try {
                    Log.v("APPLILE", "### Requesting permission for ACCESS_FINE_LOCATION");
                    // The result comes back to onRequestPermissionsResult under the same request
                    // code. There it sets the flag so the prompt does not repeat.
                    ActivityCompat.requestPermissions((Activity) this.context,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            Constants.APPLICATION_USER_PERMISSION_ACCESS_FINE_LOCATION);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v("APPLILE", "### Failed to execute requestPermission for ACCESS_FINE_LOCATION " + e.getMessage());
                }
            }
        }
    }

    private void loadIntent(Class theClass) {
        Intent intent = new Intent(this, theClass);
        startActivity(intent);
    }

    private void loadSurvey(String url) {
        Intent intent = new Intent(this, SurveyWebViewerActivity.class);
        intent.putExtra("surveyUrl",url);
        startActivity(intent);
    }

    private void loadCoupon(String url) {
        Intent intent = new Intent(this, CouponWebViewerActivity.class);
        intent.putExtra("couponUrl",url);
        startActivity(intent);
    }

    /**
     * The order of adds is the footer's left-to-right order: optional drawer opener, back, home,
     * notifications, optional cart, forward. The notifications entry uses a badge layout as its
     * action view instead of an icon.
     */
    private void createToolbarBottomMenu(Menu menu) {
        // Footer menu
        if (isNavMenuButtonAtBottom()) {
            MenuItem footer_menu_item_navmenu = menu.add(0, FOOTER_MENU_ITEM_NAV_OPENER, 0, "");
            footer_menu_item_navmenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            footer_menu_item_navmenu.setIcon(R.drawable.ic_hamburger);
        }

        MenuItem footer_menu_item_back = menu.add(0, FOOTER_MENU_ITEM_BACK, 0, "");
        footer_menu_item_back.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        footer_menu_item_back.setIcon(R.drawable.ic_menu_back);

        MenuItem footer_menu_item_home = menu.add(0, FOOTER_MENU_ITEM_HOME, 0, "");
        footer_menu_item_home.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        footer_menu_item_home.setIcon(R.drawable.ic_menu_home);

        MenuItem footer_menu_item_notifications = menu.add(0, FOOTER_MENU_ITEM_PUSH_NOTIFICATIONS, 0, "");
        footer_menu_item_notifications.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        footer_menu_item_notifications.setActionView(R.layout.menu_item_with_badge);

        if (isCartPageEnabled()) {
            MenuItem footer_menu_item_cart = menu.add(0, FOOTER_MENU_ITEM_CART, 0, "");
            footer_menu_item_cart.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            footer_menu_item_cart.setIcon(R.drawable.ic_menu_cart);
        }

        MenuItem footer_menu_item_forward = menu.add(0, FOOTER_MENU_ITEM_FORWARD, 0, "");
        footer_menu_item_forward.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        footer_menu_item_forward.setIcon(R.drawable.ic_menu_forward);
    }

    /**
     * The negative button only dismisses the dialog; the given callback is tied to the positive
     * button alone. show() builds and displays the dialog.
     */
    private void showAlertDialog(String title, String message, String labelOK, String labelCancel, DialogInterface.OnClickListener callback){
        Log.v("APPLILE", "### showAlertDialog called");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(labelOK, callback)
                .setNegativeButton(labelCancel,
                        new DialogInterface.OnClickListener() {
                            // Callback
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.create();
        builder.show();
    }
    /**
     * Turns the unread count into text for the badge; for example, 0 becomes "0", which hides the
     * badge text.
     */
    private void updatePushNotificationsBadge() {
        DbPushNotification dbPushNotification = new DbPushNotification(context);
        updateMenuItemBadgeValue(FOOTER_MENU_ITEM_PUSH_NOTIFICATIONS, String.valueOf(dbPushNotification.getUnreadNotificationsCount()));
    }

    private void updateDrawableCustomMenu(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            ListView navigationDrawerListView = (ListView)findViewById(R.id.activity_main_drawer_listview);

            // prepare MatrixCursor
            final MatrixCursor navigationCursor;
            // The rows have the columns _id, type ("1" for the header, "2" for an entry), title
            // and params (a url or ""). The "_id" column is required by the cursor adapter.
            String[] columnNames = new String[] { "_id", "type", "title", "params" };

            // create matrix cursor
            navigationCursor = new MatrixCursor(columnNames);
            // add data to matrix cursor
            navigationCursor.addRow(new Object[] { DRAWABLE_ITEM_HEADER, "1", "PART_HEADER", "" });

            // Custom items
            int value = 1;
            navigationCursor.addRow(new Object[] { DRAWABLE_ITEM_HOME, "2", getString(R.string.home), "" });
            navigationCursor.addRow(new Object[] { DRAWABLE_ITEM_NOTIFICATIONS, "2", getString(R.string.notification), "" });

            if (isCartPageEnabled()) {
                navigationCursor.addRow(new Object[]{DRAWABLE_ITEM_CART, "2", getString(R.string.cart), ""});
            }

            try {
                // With no server groups, only browser history follows the fixed entries. Otherwise
                // each group's items are added in order, and after the first group come browser
                // history plus coupon and survey when those modules are active. For example, with
                // groups of two items and one item, the order is home, notifications, [cart],
                // A(206), B(207), history, [coupon], [survey], C(208).
                if (ApplileApi.drawableMenuGroup == null){
                    navigationCursor.addRow(new Object[] {  DRAWABLE_ITEM_BROWSER_HISTORY, "2", getString(R.string.browser_history), "" });
                } else {
                    for (int j = 0; j < ApplileApi.drawableMenuGroup.size(); j++) {
                        for (int i = 0; i < ApplileApi.drawableMenuGroup.get(j).getItems().size(); i++) {
                            // Each item is parsed from its string form as JSON and must have
                            // "subject" and "url" keys. A missing key throws JSONException, which
                            // is caught below.
                            JSONObject customItem = new JSONObject(ApplileApi.drawableMenuGroup.get(j).getItems().get(i).toString());
                            String customItemTitle = customItem.getString("subject");
                            String customItemUrl = customItem.getString("url");
                            navigationCursor.addRow(new Object[]{DRAWABLE_ITEM_SURVEY + value, "2", customItemTitle, customItemUrl});
                            value++;
                        }
                        // Add Browser History Item
                        if (j == 0) {
                            navigationCursor.addRow(new Object[]{ DRAWABLE_ITEM_BROWSER_HISTORY, "2", getString(R.string.browser_history), ""});
                            if (ApplileApplication.getApiModules().isModuleActive("coupon")){
                                navigationCursor.addRow(new Object[]{DRAWABLE_ITEM_COUPON, "2", getString(R.string.coupon), ""});
                            }

                            if (ApplileApplication.getApiModules().isModuleActive("survey")){
                                navigationCursor.addRow(new Object[]{DRAWABLE_ITEM_SURVEY, "2", getString(R.string.survey), ""});
                            }
                        }

                    }
                }
            }catch (Exception e){
                // On any failure, the rows added so far stay in the cursor and the rest are
                // skipped.
                Log.v("APPLILE", "updateDrawableCustomMenu exception : "+e.getMessage());
            }

            // create and assign adapter to ListView
            NavigationDrawableCursorAdapter navigationDrawableCursorAdapter = new NavigationDrawableCursorAdapter(this,
                    navigationCursor, 0);
            navigationDrawableCursorAdapter.notifyDataSetChanged();
            navigationDrawerListView.setAdapter(navigationDrawableCursorAdapter);


            // register onClickListener
            navigationDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int pos, long id) {
                    // The list position is used directly as the cursor row, since the adapter
                    // shows the rows in cursor order. The row's _id and url are then passed on.
                    navigationCursor.moveToPosition(pos);
                    Log.v("APPLILE", "onItemClick "
                            + navigationCursor.getString(navigationCursor
                            .getColumnIndexOrThrow("title")));
                    onNavigationItemSelected(navigationCursor.getInt(navigationCursor
                        .getColumnIndexOrThrow("_id")), navigationCursor.getString(navigationCursor
                        .getColumnIndexOrThrow("params")));
                }
            });
            navigationCursor.close();
        }
    }

    private boolean isTopBarEnabled(){
        return getResources().getBoolean(R.bool.top_bar_enabled);
    }
    private boolean isMenuButtonTop(){
        return getResources().getBoolean(R.bool.menu_button_top);
    }
    private boolean isTopBarTitleEnabled() {
        // A non-empty top_bar_title string shows the text title; an empty one shows the icon
        // instead, so exactly one of the two is visible.
        return getResources().getString(R.string.top_bar_title).length() > 0;
    }
    private boolean isTopBarIconEnabled() {
        return !isTopBarTitleEnabled();
    }

    private boolean isCartPageEnabled() {
        return getResources().getString(R.string.web_page_cart).length() > 0;
    }

    private void initTopBar() {
        TextView appTitle = (TextView)findViewById(R.id.app_title);
        if (appTitle != null) {
            appTitle.setVisibility(isTopBarTitleEnabled() ? View.VISIBLE : View.GONE);
        }
        ImageView topBarIcon = (ImageView)findViewById(R.id.top_bar_icon);
        if (topBarIcon != null) {
            topBarIcon.setVisibility(isTopBarIconEnabled() ? View.VISIBLE : View.GONE);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setTitle("");
        }
    }

    private boolean isNavMenuButtonAtBottom(){
        // The drawer opener goes in the footer when the top bar is off or menu_button_top is
        // false. Otherwise the toolbar's navigation icon opens the drawer, so exactly one opener
        // is set up.
        return !isTopBarEnabled() || !isMenuButtonTop();
    }


    private void initNavigationMenu(){
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // The default hamburger indicator is turned off; a custom icon and a click listener are
        // supplied only when the opener sits in the top bar.
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        if (!isNavMenuButtonAtBottom()) {
            Drawable navigationMenuIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_menu, getTheme());
            actionBarDrawerToggle.setHomeAsUpIndicator(navigationMenuIcon);
            actionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            });
        }
    }
    /**
     * Searches the footer menu linearly by item id, returning null when there is no footer or no
     * match.
     */
    private MenuItem getBadgeMenuItemById(int resourceItemId) {
        if (toolbarBottom != null) {
            Menu menu = toolbarBottom.getMenu();
            int count = menu.size();
            for (int i = 0; i < count; i++) {
                if (menu.getItem(i).getItemId() == resourceItemId) {
                    return menu.getItem(i);
                }
            }
        }
        return null;
    }
    private void updateMenuItemBadgeValue(int resourceItemId, String textValue) {
        if (toolbarBottom != null) {
            MenuItem item = getBadgeMenuItemById(resourceItemId);
            if (item != null) {
                TextView text = (TextView) item.getActionView().findViewById(R.id.menu_item_badge_text);
                text.setText(textValue);
                // A count of "0" hides the text with INVISIBLE, which keeps its space in the
                // layout; any other value shows it.
                if (!textValue.equals("0")) {
                    text.setVisibility(TextView.VISIBLE);
                } else {
                    text.setVisibility(TextView.INVISIBLE);
                }
            }
        }
    }
    private void toggleMenuItemBadgeVisibility(int resourceItemId, int visibility) {
        if (toolbarBottom != null) {
            MenuItem item = getBadgeMenuItemById(resourceItemId);
            if (item != null) {
                TextView text = (TextView) item.getActionView().findViewById(R.id.menu_item_badge_text);
                text.setVisibility(visibility);
            }
        }
    }

    /**
     * Returns true when online. When offline, it shows a retry dialog and returns false at once.
     * In the non-dismissible form the dialog cannot be cancelled and has no close button, and
     * retry checks again with dismissible set to true, so a second offline dialog can be closed.
     * In the dismissible form, retry registers directly without checking.
     */
    private boolean checkNetworkStatus(boolean dismissible){
        if (!Helper.isNetworkAvailable(context)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context)
                    .setTitle("エラー")
                    .setMessage(R.string.no_internet)
                    .setPositiveButton(R.string.retry_connection,
                            new DialogInterface.OnClickListener() {
                                // Callback
                                public void onClick(DialogInterface dialog, int id) {
                                    if (dismissible) {
                                        ApplileApi.mobileInitialRegister(context);
                                    } else if (checkNetworkStatus(true)) {
                                        ApplileApi.mobileInitialRegister(context);
                                    }
                                }
                            });
            if (dismissible) {
                builder.setNegativeButton(R.string.close,
                        new DialogInterface.OnClickListener() {
                            // Callback
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
            } else {
                builder.setCancelable(false);
            }
            builder.create();
            builder.show();
            return false;
        } else {
            return true;
        }
    }

}
