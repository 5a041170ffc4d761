/*
 * Boots the app against the fixture data in host.data and follows surveys and coupons from the
 * startup popups to their web viewers and history lists. Tests that need other data edit host.data
 * before boot. Popups are picked by the text passed to dialogs and pressed with the positive
 * button. List rows are compared by title and clicked through Robolectric's ListView shadow.
 * loadedIn reads the URL that a viewer loaded from the WebView shadow.
 */
package jp.co.ralberix.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.List;

/** Surveys and coupons, their popups and lists. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SurveyCouponTest {

    @Rule
    public final AppHost host = new AppHost(false);
    /**
     * Set by boot in the tests that need the application for resources, intents or the database.
     */
    private Application app;

    @Test
    public void surveysStoredWithDeviceHashPopupOpensOneAndListOpensEach() {
        app = host.boot(true, true);
        // The expected URL of survey 11 carries ApplileApi.deviceHash as its device query
        // parameter, so the stored URL must have gained the hash.
        String survey11 = "https://shop.example.com/survey/11?device=" + ApplileApi.deviceHash;

        host.press(host.dialogs("アンケート").get(0), AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.top() instanceof SurveyWebViewerActivity);
        assertEquals(survey11, loadedIn(host.top()));
        host.back();

        host.tapDrawer("アンケート");
        ListView list = host.top().findViewById(R.id.survey_history_listview);
        // Row 1 is the second title. Clicking it below must load the same survey 11 URL, which
        // ties the popup's survey to that row.
        assertEquals(List.of("アプリの使い心地", "お買い物アンケート"), AppHost.titles(list));
        shadowOf(list).performItemClick(1);
        host.settle();
        assertEquals(survey11, loadedIn(host.top()));
    }

    @Test
    public void surveyPopupWithoutOneToOpenShowsTheList() throws Exception {
        // With the popup's open value set to 0, the positive button is expected to lead to
        // SurveyHistoryActivity instead of a viewer.
        host.data.getJSONObject("survey").getJSONObject("popup").put("open", 0);
        host.boot(true, true);

        host.press(host.dialogs("アンケート").get(0), AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.top() instanceof SurveyHistoryActivity);
    }

    @Test
    public void noSurveysShowsNoPopupAndTheEmptyRow() throws Exception {
        // With an empty surveys array there is no popup, and the list shows a single row holding
        // the survey_list_empty string.
        host.data.getJSONObject("survey").put("surveys", new JSONArray());
        app = host.boot(true, true);

        assertTrue(host.dialogs("アンケート").isEmpty());
        // No popup exists here to reach the list from, so the history screen is started directly.
        host.send(new Intent(app, SurveyHistoryActivity.class));
        ListView list = host.top().findViewById(R.id.survey_history_listview);
        assertEquals(List.of(app.getString(R.string.survey_list_empty)), AppHost.titles(list));
    }

    @Test
    public void couponPopupShowsOnceAndListHoldsValidCoupons() throws Exception {
        // Coupon 23's start and end both lie in a future year, so it is not valid yet and must
        // stay out of the list below.
        host.data.getJSONObject("coupon").getJSONArray("coupons").put(new JSONObject().put("id", 23)
                .put("title", "来年のクーポン").put("url", "https://shop.example.com/coupon/23")
                .put("start", "2035-01-01 00:00:00").put("end", "2035-12-31 23:59:59"));
        app = host.boot(true, true);

        host.press(host.dialogs("クーポン").get(0), AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.top() instanceof CouponWebViewerActivity);
        // The popup opens coupon 21, the fixture's coupon, not the added one.
        assertEquals("https://shop.example.com/coupon/21", loadedIn(host.top()));
        host.back();

        // coupons fetched again: the popup's coupon was already shown
        host.send(new Intent(app, ApplileGcmInstanceIDListenerService.class));
        assertEquals(1, host.dialogs("クーポン").size());

        host.tapDrawer("クーポン");
        ListView list = host.top().findViewById(R.id.coupon_history_listview);
        // Only coupon 21's title is listed. Coupon 23 was fetched too but has not started.
        assertEquals(List.of("10%オフクーポン"), AppHost.titles(list));
        shadowOf(list).performItemClick(0);
        host.settle();
        assertEquals("https://shop.example.com/coupon/21", loadedIn(host.top()));
    }

    @Test
    public void noValidCouponShowsTheEmptyRow() throws Exception {
        // Removing index 0 leaves the fixture with no valid coupon, as the zero count of
        // selectAllValid confirms.
        host.data.getJSONObject("coupon").getJSONArray("coupons").remove(0);
        app = host.boot(true, true);

        Cursor stored = new DbCoupon(app).selectAllValid();
        assertEquals(0, AppHost.count(stored));
        host.send(new Intent(app, CouponHistoryActivity.class));
        ListView list = host.top().findViewById(R.id.coupon_history_listview);
        assertEquals(List.of(app.getString(R.string.coupon_list_empty)), AppHost.titles(list));
        View row = list.getAdapter().getView(0, null, list);
        // The empty row hides its time field, since there is no coupon period to show.
        assertEquals(View.GONE, row.findViewById(R.id.history_item_time).getVisibility());
    }

    /**
     * The first child of the content root is taken as the WebView. A different layout makes the
     * cast throw ClassCastException.
     */
    private static String loadedIn(Activity viewer) {
        ViewGroup content = viewer.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }
}
