package jp.co.ralberix.craft;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationServices;

import apistub.ApiServer;

/**
 * Plays Android's part for the app under Robolectric: the device (Play services package, network),
 * the API server stand-in, the launcher, and each activity and service that the app starts, handed
 * on as Android would (intents that reach a running MainActivity go to its onNewIntent).
 */
class AppHost extends ExternalResource {

    JSONObject data;
    ApiServer apiServer;
    String apiUrl;
    final List<Intent> external = new ArrayList<>();
    /** The API base URL that the app is pointed at, and whether the user granted location. */
    String appApiUrl;
    boolean locationGranted;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> covered = new HashSet<>();
    private final boolean verbose;
    private Application app;
    private String lastUrl;
    private String lastPage;
    private String lastBadge;
    private int dialogsShown;

    /** verbose: prints the screens, dialogs, WebView URLs and unread badge as they change. */
    AppHost(boolean verbose) {
        this.verbose = verbose;
    }

    /** Starts the API server stand-in with the sample data, which a test may change before boot. */
    @Override
    protected void before() throws Exception {
        data = ApiServer.load(new File("stubs/api/sample-data.json"));
        apiServer = new ApiServer(data);
        apiUrl = "http://127.0.0.1:" + apiServer.start(0);
        appApiUrl = apiUrl;
        resetStatics();
    }

    @Override
    protected void after() {
        settle();
        for (int i = stack.size() - 1; i >= 0; i--) {
            finish(stack.get(i));
        }
        apiServer.stop();
    }

    /** Sets up the device, creates the app from its manifest and launches it as the launcher does. */
    Application boot(boolean playServices, boolean network) {
        // Before the app exists, the device is set up through the system's own context
        Context system = ActivityThread.currentActivityThread().getSystemContext();
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(system.getPackageManager()).installPackage(gms);
        }
        if (!network) {
            shadowOf((ConnectivityManager) system.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        app = RuntimeEnvironment.getApplication();
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The app's base URL setting points at the API server stand-in
        ApplileApi.baseApiUrl = appApiUrl;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launcher's screen opens first, then the one the app starts; both open while the
        // registration service still runs, and the splash screens wait 300 ms
        open(launcher);
        dispatch(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        dispatch(false);
        settle();
        return app;
    }

    /** Runs the main looper's due tasks, the app's worker threads and all that they start. */
    void settle() {
        long deadline = System.currentTimeMillis() + 30000;
        boolean quiet = false;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = dispatch(true);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                String name = thread.getName();
                busy |= thread.isAlive() && (name.startsWith("Thread-") || name.equals("GcmListenerService"));
            }
            if (!busy && quiet) {
                report();
                return;
            }
            quiet = !busy;
            sleep(busy ? 5 : 20);
        }
        throw new AssertionError("the app did not settle");
    }

    /** Lets the given time pass on the main looper's clock. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Draws the top screen frame by frame for the given time, so that its animations run. */
    void frames(long millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            top().getWindow().getDecorView().draw(canvas);
        }
        settle();
    }

    /** A service started by Play services or location services, or a tapped notification. */
    void send(Intent intent) {
        if (intent.getComponent() != null && Service.class.isAssignableFrom(classOf(intent))) {
            app.startService(intent);
        } else {
            app.startActivity(intent);
        }
        settle();
    }

    /** The user leaves the app for another one. */
    void leave() {
        covered.add(stack.get(stack.size() - 1).pause().stop());
        settle();
    }

    /** The user comes back to the app. */
    void returnToApp() {
        uncover();
        settle();
    }

    /** The user presses Back on the top screen. */
    void back() {
        top().onBackPressed();
        settle();
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    MainActivity main() {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() instanceof MainActivity) {
                return (MainActivity) controller.get();
            }
        }
        return null;
    }

    WebView webView() {
        return (WebView) main().findViewById(R.id.main_webview);
    }

    String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The WebView finishes loading the page it was given last (javascript: URLs aside). */
    void finishPage() {
        WebView webView = webView();
        String url = pageUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        settle();
    }

    /** The last page, not javascript: URL, that the WebView was given. */
    String pageUrl() {
        report();
        return lastPage;
    }

    List<String> drawerTitles() {
        ListView drawer = main().findViewById(R.id.activity_main_drawer_listview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            Cursor item = (Cursor) drawer.getItemAtPosition(i);
            titles.add(item.getString(item.getColumnIndexOrThrow("title")));
        }
        return titles;
    }

    /** The user taps the drawer menu's item with the given title. */
    void tapDrawer(String title) {
        ListView drawer = main().findViewById(R.id.activity_main_drawer_listview);
        shadowOf(drawer).performItemClick(drawerTitles().indexOf(title));
        settle();
    }

    // The texts of the list's rows as its adapter binds them
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.history_item_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The unread count that the footer's bell shows, "" when hidden. */
    String badge() {
        TextView text = main().findViewById(R.id.menu_item_badge_text);
        return text == null || text.getVisibility() != TextView.VISIBLE ? "" : text.getText().toString();
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialogs shown so far with the given title. */
    List<AlertDialog> dialogs(String title) {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found.add((AlertDialog) dialog);
            }
        }
        return found;
    }

    /** The user presses a dialog's button. */
    void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }

    /** The status that the action ends the process with; fails when it does not. */
    static int exitStatus(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitException(status);
            }
        });
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ExitException e) {
            return e.status;
        } finally {
            System.setSecurityManager(previous);
        }
        throw new AssertionError("the app did not end");
    }

    private static class ExitException extends SecurityException {
        final int status;

        ExitException(int status) {
            this.status = status;
        }
    }

    // Hands on what the app started; true when anything was
    private boolean dispatch(boolean services) {
        if (app == null) {
            return false;
        }
        boolean any = false;
        ShadowApplication shadowApp = shadowOf(app);
        // Robolectric hands the newest first; Android starts them in order
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while (services && (intent = shadowApp.getNextStartedService()) != null) {
            intents.add(0, intent);
        }
        for (Intent service : intents) {
            runService(service);
        }
        any |= !intents.isEmpty();
        intents.clear();
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            intents.add(0, intent);
        }
        for (Intent activity : intents) {
            open(activity);
        }
        any |= !intents.isEmpty();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                any = true;
                finish(stack.remove(i));
                uncover();
            }
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        Class<?> serviceClass = classOf(intent);
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            Robolectric.buildIntentService((Class<IntentService>) serviceClass, intent).create().handleIntent().destroy();
        } else {
            Robolectric.buildService((Class<Service>) serviceClass, intent).create().startCommand(0, 1);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        if (intent.getComponent() == null && resolved != null && resolved.activityInfo.packageName.equals(app.getPackageName())) {
            intent.setClassName(app, resolved.activityInfo.name);
        }
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            // handed to another app
            external.add(intent);
            print("other app: " + intent);
            return;
        }
        Class<? extends Activity> activityClass = (Class<? extends Activity>) classOf(intent);
        MainActivity main = main();
        if (activityClass == MainActivity.class && main != null) {
            // singleTask: the screens above it close and the running instance gets the intent
            while (top() != main) {
                finish(stack.remove(stack.size() - 1));
            }
            // as on a device, a shown activity is paused for the new intent and resumed after it
            ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
            if (covered.contains(controller)) {
                controller.newIntent(intent);
                uncover();
            } else {
                controller.pause().newIntent(intent).resume();
            }
            return;
        }
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            covered.add(below.pause().stop());
            // an activity marked noHistory is finished once another screen covers it
            if ((activityInfo(below.get()).flags & ActivityInfo.FLAG_NO_HISTORY) != 0) {
                below.get().finish();
            }
        }
        stack.add(Robolectric.buildActivity(activityClass, intent).setup());
        print("screen: " + activityClass.getSimpleName());
    }

    private void finish(ActivityController<? extends Activity> controller) {
        if (!covered.remove(controller)) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    // The screen that comes back on top is shown again
    private void uncover() {
        if (!stack.isEmpty() && covered.remove(stack.get(stack.size() - 1))) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    private ActivityInfo activityInfo(Activity activity) {
        try {
            return app.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // Prints the dialogs, the URLs the WebView loads and the unread badge as they change
    private void report() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            if (dialogs.get(dialogsShown) instanceof AlertDialog) {
                AlertDialog dialog = (AlertDialog) dialogs.get(dialogsShown);
                print("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
        }
        if (main() == null) {
            return;
        }
        String url = loadedUrl();
        if (url != null && !url.equals(lastUrl)) {
            print("webview: " + url);
            lastUrl = url;
            lastPage = url.startsWith("javascript:") ? lastPage : url;
        }
        String badge = badge();
        if (!badge.equals(lastBadge)) {
            print("unread badge: " + (badge.isEmpty() ? "(none)" : badge));
            lastBadge = badge;
        }
    }

    private void print(String line) {
        if (verbose) {
            System.out.println(line);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // The app keeps process-wide state in statics, which outlive a test in Robolectric's sandbox
    private static void resetStatics() throws Exception {
        setStatic(ApplileApi.class, "serverTime", "");
        setStatic(ApplileApi.class, "deviceHash", "");
        setStatic(ApplileApi.class, "deviceGCMToken", "");
        setStatic(ApplileApi.class, "deviceEndpoint", "");
        setStatic(ApplileApi.class, "autocompleteRegexArrayList", null);
        setStatic(ApplileApi.class, "drawableMenuGroup", null);
        setStatic(ApplileApi.class, "reattemptingConnection", false);
        setStatic(ApplileApi.class, "reattemptConnectionCount", 0);
        setStatic(ApplileApi.class, "lastKeyRequestTime", new Date());
        setStatic(ApplileApi.class, "serverRequestTimeOffset", 0L);
        setStatic(ApplileApplication.class, "notificationCountId", 0);
        setStatic(ApplileApplication.class, "activityVisible", false);
        setStatic(ApplileApplication.class, "googleApiClient", null);
        setStatic(ApplileApplication.class, "lastPause", null);
        setStatic(ApplileDbHelper.class, "sInstance", null);
        setStatic(GpsGeofence.class, "geofenceRequestPendingIntent", null);
        setStatic(GpsGeofence.class, "geofenceArrayList", new ArrayList<GpsGeofenceData>());
        Field registered = GeofencingApi.class.getDeclaredField("registered");
        registered.setAccessible(true);
        ((Map<?, ?>) registered.get(LocationServices.GeofencingApi)).clear();
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
