/*
 * Hosts the app's web view inside a pull-to-refresh layout, sets it up and loads the home URL.
 * Each finished page is saved to browser history. Unless its URL matches a pattern in
 * ApplileApi.autocompleteRegexArrayList, the asset autocomplete.min.js is injected into the page
 * and the saved field values for that URL are handed to it. Before a page unloads, jsSaveData asks
 * the script for the current field values; they come back through the "Android" bridge and are
 * stored in DbAutocomplete. Links with certain app schemes go to InteractActivity instead of
 * loading, and main-frame errors of the listed kinds replace the page with a local error page.
 */
package jp.co.ralberix.craft;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

public class MainActivityWebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private WebView webView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private Context context;
	/**
	 * Created in onActivityCreated, then used by page callbacks and by the bridge methods in
	 * WebAppInterface.
	 */
	DbAutocomplete dbAutocomplete;
	/**
	 * Kept so that onStop removes the same listener instance that onStart added.
	 */
	private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the refresh layout is wired here; the web view is set up in onActivityCreated, once
		// the activity exists.
		View view = inflater.inflate(R.layout.fragment_webview, container, false);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.main_webview_swipe_refresh);
		swipeRefreshLayout.setOnRefreshListener(this);
		return view;
	}

	@SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The activity serves as the context for the databases and the bridge.
		this.context = getActivity();
		this.dbAutocomplete = new DbAutocomplete(context);
		CustomWebViewClient customWebViewClient = new CustomWebViewClient();

		if (getView() != null) {
			webView = (WebView) getView().findViewById(R.id.main_webview);
			webView.setWebViewClient(customWebViewClient);
			// Below API 17 a page can call every public method of the bridge, getClass() among them,
			// and reach any Java code through reflection
			if (Build.VERSION.SDK_INT >= 17) {
				// Exposes WebAppInterface to page script as window.Android; the javascript: calls
				// in jsInjectData and jsSaveData depend on this name.
				webView.addJavascriptInterface(new WebAppInterface(context), "Android");
			}
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDisplayZoomControls(false);
			// Adds the app's own token to the default user agent, so servers can tell requests
			// from this app.
			webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + Constants.APPLICATION_USER_AGENT);
			if (Build.VERSION.SDK_INT >= 21) {
				webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}

			webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
					// Returning true tells the WebView the dialog has been handled, so no dialog
					// appears.
					return true; // Ignore alert
				}

				@Override
				public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
					return true; // Ignore confirm
				}

				@Override
				public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
					return true; // Ignore prompt
				}

				@Override
				public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
					// Asks the page's script to send its field values for saving, then confirm()
					// lets the navigation go ahead without a dialog.
					jsSaveData();
					result.confirm();
					return true; // Ignore onbeforeUnload
				}

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// Progress of 96 or more counts as done and stops the spinner that
					// onPageStarted turned on.
					if (newProgress >= 96) {
						swipeRefreshLayout.setRefreshing(false);
					}
				}


			});

			webView.loadUrl(getResources().getString(R.string.home_url));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// enable pull-to-refresh only at page's top
		swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(
				mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						// Pull-to-refresh is allowed only while the web view is scrolled to the
						// very top, so a downward drag further down the page scrolls instead of
						// reloading.
						if (webView.getScrollY() == 0) {
							swipeRefreshLayout.setEnabled(true);
						} else {
							swipeRefreshLayout.setEnabled(false);
						}

					}
				});
	}

	@Override
	public void onStop() {
		// Must match the add in onStart; otherwise each restart would register another listener.
		swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
		super.onStop();
	}


	/**
	 * Webview class
	 */

	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Both overloads pass the URL as a string to one shared method: this one for older
			// versions and the request form for API 24 and up.
			return shouldOverrideUrlLoadingCompatible(url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			return shouldOverrideUrlLoadingCompatible(request.getUrl().toString());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favIcon) {
			super.onPageStarted(view, url, favIcon);
			// Shows the spinner on every page start, including link taps and back or forward
			// moves.
			swipeRefreshLayout.setRefreshing(true);
		}


		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				// History is saved first, for blacklisted URLs too. The catch keeps a failure in
				// the databases or in injection from leaving this callback.
				saveToBrowserHistory(view.getTitle(), url);
				if (!isAutocompleteBlacklistedUrl(url)) {
					dbAutocomplete.setUrl(url);
					injectScriptFile(view);
					// Calls the Autocomplete object that the injected script defines, so it must
					// come after injectScriptFile.
					jsInjectData();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.v("APPLILE", "onPageFinished Exception: " + e.getMessage());
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			onRecievedErrorCompatible(errorCode);
		}

		@TargetApi(23)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only the page itself failing shows the error page, not a failed image, script or frame in it
			if (request.isForMainFrame()) {
				onRecievedErrorCompatible(error.getErrorCode());
			}
		}


		/**
		 * Check if currently loaded URL is blacklisted so that Autocomplete's javascript should not run
		 * @param url Currently loaded URL
		 * @return True if the URL is blacklisted and autocomplete js should not be loaded
		 */
		private boolean isAutocompleteBlacklistedUrl(String url) {
			// A null list means no patterns have been loaded, so every URL gets autocomplete.
			if (ApplileApi.autocompleteRegexArrayList != null) {
				for (Pattern pattern : ApplileApi.autocompleteRegexArrayList) {
					Log.v("APPLILE", "Pattern testing string:" + url);
					Log.v("APPLILE", "Pattern: " + pattern.pattern());
					// find() matches anywhere in the URL, so a pattern need not cover the whole
					// string; the first match ends the search.
					if (pattern.matcher(url).find()) {
						Log.v("APPLILE", "Pattern matched.");
						return true;
					}
				}
			}

			return false;
		}

		private void injectScriptFile(WebView view) {
			try {
				InputStream input = getActivity().getAssets().open("autocomplete.min.js");
				// The buffer is sized from available(). The script is injected only when read
				// returns at least one byte, so an empty asset injects nothing.
				byte[] buffer = new byte[input.available()];
				if (input.read(buffer) > 0) {
					// NO_WRAP keeps the Base64 on one line so it fits inside the quoted literal;
					// window.atob decodes it back in the page.
					String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
					view.loadUrl("javascript:(function() {" +
							"var parent = document.getElementsByTagName('head').item(0);" +
							"var script = document.createElement('script');" +
							"script.type = 'text/javascript';" +
							"script.innerHTML = window.atob('" + encoded + "');" +
							"parent.appendChild(script)" +
							"})()");
				}

				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returning true stops the WebView from loading the URL itself. For example, "tel:0123"
		 * goes to sendDirectUrl and returns true, while an https URL returns false and loads
		 * normally.
		 */
		private boolean shouldOverrideUrlLoadingCompatible(String url) {
			// send to specific intent only if url starts with schema below
			if (url.startsWith("line://msg/text/") || url.startsWith("twitter://") || url.startsWith("mailto:")
					|| url.startsWith("market://") || url.startsWith("tel:") || url.startsWith("fb://") || url.startsWith("pinit12://")
					|| url.startsWith("sms:")) {
				InteractActivity interactActivityLine = new InteractActivity(getActivity());
				interactActivityLine.sendDirectUrl(url);
				return true;
			} else if (url.startsWith("intent://")) {
				InteractActivity interactActivity = new InteractActivity(getActivity());
				if (url.contains("scheme=line")) {
					interactActivity.sendWithFilterUrl(url);
				} else {
					interactActivity.sendDirectUrl(url);
				}
				return true;

			}
			return false;
		}

		private void onRecievedErrorCompatible(int errorCode) {
			String webpage;
			// Only these error codes show the local error page; any other code, such as a timeout,
			// is left to the WebView's default handling.
			if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT ||
					errorCode == ERROR_REDIRECT_LOOP || errorCode == ERROR_FILE_NOT_FOUND ||
					errorCode == ERROR_UNKNOWN || errorCode == ERROR_UNSUPPORTED_SCHEME ||
					errorCode == ERROR_BAD_URL) {
				try {
					InputStream errorPage = getActivity().getAssets().open("webview_error_page.html");
					webpage = IOUtils.toString(errorPage, "UTF-8");
					errorPage.close();
					// Replaces the "@error" marker with the numeric code, for example -2 for
					// ERROR_HOST_LOOKUP.
					webpage = webpage.replace("@error", String.valueOf(errorCode));
					// Stops the failed load before the error page is loaded in its place.
					webView.stopLoading();
					if (Build.VERSION.SDK_INT >= 16) {
						webView.loadData(webpage, "text/html; charset=utf-8", "UTF-8");
					} else {
						webView.loadDataWithBaseURL(null, webpage, "text/html", "UTF-8", null);
					}
				} catch (Exception e) {
					Log.v("APPLILE", "Exception in onRecievedErrorCompatible: " + e.getMessage());
				}
			}

		}

	}

	/**
	 * Save visited website to browser history
	 */
	private void saveToBrowserHistory(String title, String url) {
		// Skips URLs starting with "data", such as pages loaded from a string, which includes the
		// error page.
		if (!url.startsWith("data")) {
			DbBrowserHistory dbBrowserHistory = new DbBrowserHistory(context);
			dbBrowserHistory.insertOrUpdate(title, url);
		}
	}

	/**
	 * Javascript interface class
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/**
		 * Logs the fields updated by the autocomplete script
		 * @param result JSON.stringify array of autocomplete fields
		 */
		@JavascriptInterface
		public void setAllUserInputFields(String result) {
			// Receives the return value of Autocomplete.setAllUserInputFields from the call in
			// jsInjectData, and only logs it.
			Log.v("APPLILE", "### setAllUserInputFields, updated fields with autocomplete: " + result);
		}

		@JavascriptInterface
		public void getAllUserInputFields(String jsonStr) {
			Log.v("APPLILE", "### getAllUserInputFields, fields for saving to autocomplete db: " + jsonStr);
			try {
				// Expects a JSON array of objects that each have "id" and "value"; for example
				// [{"id":"email","value":"x"}] leads to insertOrUpdate("email","x"). A parse error
				// ends the loop, so entries before it stay saved and the rest are dropped.
				JSONArray inputFields = new JSONArray(jsonStr);

				for (int i = 0; i < inputFields.length(); i++) {
					dbAutocomplete.insertOrUpdate(inputFields.getJSONObject(i).getString("id"),inputFields.getJSONObject(i).getString("value"));
				}
			} catch (Exception e) {
				Log.v("APPLILE", "Exception in getAllUserInputFields: " + e.getMessage());
			}
		}
	}

	/**
	 * Pass saved autocomplete fields of the current URL to the page's script
	 */
	public void jsInjectData() {
		Log.v("APPLILE", " JS Injecting data ");
		// String.valueOf turns the stored fields for the current URL into text ("null" if there
		// are none), and the text is escaped into a literal. The page script gets this string, and
		// its result goes back to setAllUserInputFields.
		webView.loadUrl("javascript:Android.setAllUserInputFields(Autocomplete.setAllUserInputFields(" + toJsStringLiteral(String.valueOf(dbAutocomplete.getAllFieldsFromUrl(webView.getUrl()))) + "))");
	}

	/**
	 * Builds a javascript string literal holding the given text, with every character
	 * other than ASCII letters and digits written as a unicode escape
	 */
	private static String toJsStringLiteral(String value) {
		StringBuilder sb = new StringBuilder(value.length() * 6 + 2);
		sb.append('\'');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * Add entered fields to autocomplete db
	 */
	public void jsSaveData() {
		Log.v("APPLILE", " JS Saving data ");
		// The reply comes back later, through the bridge's getAllUserInputFields.
		webView.loadUrl("javascript:Android.getAllUserInputFields(Autocomplete.getAllUserInputFields())");
	}

	@Override
	public void onRefresh() {
		// The spinner turned on here is turned off by onProgressChanged once the reload gets to
		// 96%.
		swipeRefreshLayout.setRefreshing(true);
		webViewRefreshPage();
	}

	/**
	 * Loads apllile's homepage
	 */
	public void webViewTopPage() {
		webView.loadUrl(getResources().getString(R.string.home_url));
		// Runs right after loadUrl starts, so it acts on the view before the new page has loaded.
		webView.scrollTo(0, 0);
	}

	/**
	 * Refresh current page
	 */
	public void webViewRefreshPage() {
		webView.reload();
	}

	/**
	 * Go to prev page
     */
	public void webViewPreviousPage() {
		// Does nothing when there is no earlier page.
		if(webView.canGoBack()) {
			webView.goBack();
		}
	}

	/**
	 * Go to next page
     */
	public void webViewForwardPage() {
		if(webView.canGoForward()) {
			webView.goForward();
		}
	}

	/**
	 * Go to specific page
     */
	public void webViewLoadUrl(String url) {
		webView.loadUrl(url);
	}
}
