/*
 * Drives the app's WebView through its client callbacks to check browsing: reload, error pages,
 * handing non-web links to other apps, silenced JavaScript dialogs, the history of finished pages,
 * and saving form values per site then filling them back. Each test boots the app through the
 * AppHost rule and calls the WebViewClient and WebChromeClient the app installed, as the WebView
 * would. It then reads the outcome back from Robolectric shadows. Autocomplete is checked by
 * reading the javascript: URL the app loads into the page and by calling the page's "Android"
 * interface with the JSON its script would send.
 */
package jp.co.ralberix.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Browsing, browser history and form autocomplete. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BrowsingTest {

    /**
     * JsResult needs a receiver, but the tests check only the value the chrome client returns, so
     * whatever the app confirms or cancels is dropped here.
     */
    private static final JsResult.ResultReceiver IGNORED = result -> { };

    @Rule
    public final AppHost host = new AppHost(false);
    private Application app;

    @Before
    public void setUp() {
        // Every test starts from a booted app with MainActivity in front, so host.webView() and
        // host.main() are ready.
        app = host.boot(true, true);
    }

    @Test
    public void refreshErrorPageExternalAppsAndJsDialogs() {
        WebView webView = host.webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Cleared so that only intents started by the link checks below are counted, not any
        // started while booting.
        host.external.clear();

        ((MainActivityWebViewFragment) host.main().getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // The four-argument form reports a main-page failure, yet the test expects a timeout to
        // load no error page.
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", "https://shop.example.com/slow");
        assertNull(shadowOf(webView).getLastLoadData());
        // an image that fails on a page leaves the page shown
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
        // The proxy answers false to every WebResourceRequest method, so isForMainFrame() is false
        // and this failure counts as one for a sub-resource such as an image.
        client.onReceivedError(webView, image, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "lookup";
            }
        });
        assertNull(shadowOf(webView).getLastLoadData());
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://shop.example.com/");
        String errorPage = shadowOf(webView).getLastLoadData().data;
        // ERROR_HOST_LOOKUP is -2 in WebViewClient, so the page must show that code, and the
        // template's "@error" marker must have been replaced.
        assertTrue(errorPage.contains("エラーコード: -2") && !errorPage.contains("@error"));

        // tel: and intent: links are taken from the WebView (true) and started as intents, while
        // an https link stays in the WebView (false).
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0312345678"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://msg/text/hi#Intent;scheme=line;package=jp.naver.line.android;end"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.example.com/item/1"));
        host.settle();
        assertEquals(2, host.external.size());
        assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
        assertEquals("tel:0312345678", host.external.get(0).getDataString());
        assertEquals("market://details?id=jp.naver.line.android", host.external.get(1).getDataString());

        // a link that no installed app takes leaves the app running
        shadowOf(app).checkActivities(true);
        // With checkActivities on, Robolectric throws when no activity resolves a started intent;
        // mailto: has none here, and the app must still be on MainActivity afterwards.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        host.settle();
        assertTrue(host.top() instanceof MainActivity);

        // Counted before the JS callbacks so the check below proves they opened no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Returning true tells the WebView the app handled the alert, confirm and prompt, so the
        // WebView shows nothing itself.
        assertTrue(chrome.onJsAlert(webView, "https://shop.example.com/", "alert", new JsResult(IGNORED)));
        assertTrue(chrome.onJsConfirm(webView, "https://shop.example.com/", "confirm", new JsResult(IGNORED)));
        assertTrue(chrome.onJsPrompt(webView, "https://shop.example.com/", "prompt", "", new JsPromptResult(IGNORED)));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void finishedPagesAreSavedAndHistoryReopensThem() {
        // Before any page finishes, the list holds a single row with the empty-list message.
        host.tapDrawer("閲覧履歴");
        ListView list = host.top().findViewById(R.id.browser_history_listview);
        assertEquals(List.of(app.getString(R.string.browser_list_empty)), AppHost.titles(list));
        host.back();

        // History entries come from finished loads, not taps: three finishes follow, yet the list
        // below ends with two rows.
        host.finishPage();
        host.tapDrawer("ランキング");
        host.finishPage();
        host.tapDrawer("ホーム");
        host.finishPage();

        host.tapDrawer("閲覧履歴");
        list = host.top().findViewById(R.id.browser_history_listview);
        List<String> titles = AppHost.titles(list);
        assertEquals(2, titles.size());
        assertTrue(titles.contains("https://shop.example.com/ranking"));

        // Tapping a row returns to MainActivity and loads that row's URL; indexOf keeps the test
        // independent of the list's order.
        shadowOf(list).performItemClick(titles.indexOf("https://shop.example.com/ranking"));
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("https://shop.example.com/ranking", host.loadedUrl());
    }

    @Test
    public void formValuesAreSavedPerSiteAndFilledBackOutsideExcludedPages() throws Exception {
        // One exclusion regex is expected from the server data; the cart page checked at the end
        // is the page it excludes.
        assertEquals(1, ApplileApi.autocompleteRegexArrayList.size());
        WebView webView = host.webView();
        MainActivityWebViewFragment.WebAppInterface page =
                (MainActivityWebViewFragment.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");

        // Its two functions are the ones the javascript: calls below name.
        String script = IOUtils.toString(app.getAssets().open("autocomplete.min.js"), "UTF-8");
        assertTrue(script.contains("getAllUserInputFields") && script.contains("setAllUserInputFields"));
        host.finishPage();
        // With nothing saved yet for this site, the page is still handed an empty JSON array.
        assertEquals("[]", savedFieldsGivenToPage());

        // leaving the page asks its script for the entered values, which it hands back
        shadowOf(webView).getWebChromeClient().onJsBeforeUnload(webView, host.pageUrl(), "", new JsResult(IGNORED));
        // onJsBeforeUnload makes the app load a javascript: URL whose script passes the page's
        // field values back through Android.getAllUserInputFields.
        assertEquals("javascript:Android.getAllUserInputFields(Autocomplete.getAllUserInputFields())", host.loadedUrl());
        // Called directly, as the page's script would, with fields keyed by id.
        page.getAllUserInputFields("[{\"id\":\"a1\",\"value\":\"山田 花子\"},{\"id\":\"b2\",\"value\":\"03-1234-5678\"}]");
        // an empty value never overwrites a saved one
        page.getAllUserInputFields("[{\"id\":\"a1\",\"value\":\"\"}]");

        // The next finish hands both saved values back in order, and a1 keeps its name because the
        // empty value was not stored.
        host.finishPage();
        JSONArray filled = new JSONArray(savedFieldsGivenToPage());
        assertEquals(2, filled.length());
        assertEquals("山田 花子", filled.getJSONObject(0).getString("value"));
        assertEquals("03-1234-5678", filled.getJSONObject(1).getString("value"));

        host.tapDrawer("カート");
        host.finishPage();
        // On the excluded cart page no fill script is injected, so the last load stays the cart
        // URL.
        assertEquals(app.getString(R.string.web_page_cart), host.loadedUrl());
    }

    @Test
    public void exclusionRegexesAreReadInJavascriptForm() {
        // The text between the slashes becomes the Java regex and a trailing i makes it
        // case-insensitive, so SHOP and Checkout match; without the flag, CART does not match
        // cart.
        Pattern caseless = Helper.parseJsRegexPattern("/shop\\.example\\.com\\/(cart|checkout)/i");
        assertEquals("shop\\.example\\.com\\/(cart|checkout)", caseless.pattern());
        assertTrue(caseless.matcher("https://SHOP.example.com/Checkout").find());
        assertFalse(Helper.parseJsRegexPattern("/cart/").matcher("https://shop.example.com/CART").find());
    }

    // The saved values that the app handed to the page's script
    private String savedFieldsGivenToPage() throws Exception {
        // The app's last load must be one setAllUserInputFields call with the values as a quoted
        // string literal.
        String call = host.loadedUrl();
        Matcher literal = Pattern.compile("^javascript:Android\\.setAllUserInputFields\\(Autocomplete\\.setAllUserInputFields\\('(.*)'\\)\\)$").matcher(call);
        assertTrue(call, literal.matches());
        StringBuilder text = new StringBuilder();
        Matcher escape = Pattern.compile("\\\\u([0-9a-f]{4})|([A-Za-z0-9])").matcher(literal.group(1));
        while (escape.find()) {
            // When group(1) is set it is an escape, and its four hex digits give one UTF-16 char;
            // otherwise group(2) holds one plain character.
            text.append(escape.group(1) != null ? (char) Integer.parseInt(escape.group(1), 16) : escape.group(2).charAt(0));
        }
        return text.toString();
    }
}
