/*
 * Checks the drawer built from the server's menu, what each entry does, the module flags that
 * remove entries, and the bottom toolbar's items plus the search action. Web entries are checked
 * by the URL the WebView last loaded and screen entries by the activity on top, after which the
 * test goes back so the next tap starts from MainActivity.
 */
package jp.co.ralberix.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.List;

/** The drawer menu, the footer and the search action. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MenuTest {

    @Rule
    public final AppHost host = new AppHost(false);

    @Test
    public void drawerHoldsServerMenuAndEachItemActs() {
        host.boot(true, true);

        // The first entry is the drawer header; the rest follow the server's menu order.
        assertEquals(List.of("PART_HEADER", "ホーム", "お知らせ", "カート", "ランキング", "店舗情報", "閲覧履歴",
                "クーポン", "アンケート", "Instagram"), host.drawerTitles());
        assertEquals("https://shop.example.com/ranking", urlAfterTapping("ランキング"));
        // An entry may point off the shop's site and still loads in the app's WebView.
        assertEquals("https://www.instagram.com/example", urlAfterTapping("Instagram"));
        assertEquals("https://shop.example.com/cart", urlAfterTapping("カート"));
        assertEquals("https://shop.example.com/", urlAfterTapping("ホーム"));
        // These four open their own screens instead of loading a page.
        assertScreenAfterTapping("お知らせ", PushNotificationHistoryActivity.class);
        assertScreenAfterTapping("閲覧履歴", BrowserHistoryActivity.class);
        assertScreenAfterTapping("クーポン", CouponHistoryActivity.class);
        assertScreenAfterTapping("アンケート", SurveyHistoryActivity.class);
    }

    @Test
    public void inactiveCouponAndSurveyModulesLeaveTheDrawer() throws Exception {
        // Turning modules off in the server data before boot drops their entries, while browser
        // history stays.
        host.data.getJSONObject("modules").put("coupon", false).put("survey", false);
        host.boot(true, true);

        assertFalse(host.drawerTitles().contains("クーポン"));
        assertFalse(host.drawerTitles().contains("アンケート"));
        assertTrue(host.drawerTitles().contains("閲覧履歴"));
    }

    @Test
    public void footerAndSearchActions() {
        Application app = host.boot(true, true);
        Menu footer = ((Toolbar) host.main().findViewById(R.id.toolbarBottom)).getMenu();
        // Ids are collected in display order, where cart (104) sits before forward (103).
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < footer.size(); i++) {
            items.add(footer.getItem(i).getItemId());
        }
        // drawer opener, back, home, notifications, cart, forward
        assertEquals(List.of(99, 100, 101, 102, 104, 103), items);

        // performIdentifierAction runs the item's handler as a tap would.
        footer.performIdentifierAction(104, 0);
        assertEquals(app.getString(R.string.web_page_cart), host.loadedUrl());
        footer.performIdentifierAction(101, 0);
        assertEquals(app.getString(R.string.home_url), host.loadedUrl());
        // Back calls goBack only when the WebView reports history, so canGoBack is set first.
        shadowOf(host.webView()).setCanGoBack(true);
        footer.performIdentifierAction(100, 0);
        assertEquals(1, shadowOf(host.webView()).getGoBackInvocations());

        footer.performIdentifierAction(99, 0);
        // The drawer opens over time, so frames are run before isDrawerOpen is checked.
        host.frames(1000);
        assertTrue(((DrawerLayout) host.main().findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        ((Toolbar) host.main().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        assertEquals(app.getString(R.string.web_page_search), host.loadedUrl());

        // The notifications item opens the history screen; settle lets the new activity start.
        footer.performIdentifierAction(102, 0);
        host.settle();
        assertTrue(host.top() instanceof PushNotificationHistoryActivity);
    }

    private String urlAfterTapping(String title) {
        host.tapDrawer(title);
        return host.loadedUrl();
    }

    /**
     * Goes back afterwards so the next tap finds MainActivity in front.
     */
    private void assertScreenAfterTapping(String title, Class<? extends Activity> screen) {
        host.tapDrawer(title);
        assertEquals(screen, host.top().getClass());
        host.back();
    }
}
