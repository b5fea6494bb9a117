/*
 * Reads every setting from the intent extras, with an empty Bundle standing in when there are none
 * so each getter falls back to its default. It then configures the WebView and loads the link
 * last.
 */
package hk.obvotix.gamway;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A page in a WebView under the top bar. Extras: "title", "link", and optionally
 * "overrideUrlLoading" (links open in this view), "pagewidth" (the page's width in CSS pixels, fitted
 * to the screen) and "zoomSupport".
 */
public class WebViewer extends ABActivity {

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.webviewer);
		Bundle extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();
		TopBar.add(this, "WebViewer", extras.getString("title", ""));

		WebView webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(extras.getBoolean("zoomSupport", true));
		webView.getSettings().setBuiltInZoomControls(extras.getBoolean("zoomSupport", true));
		int pageWidth = extras.getInt("pagewidth", 0);
		if (pageWidth > 0) {
			float density = getResources().getDisplayMetrics().density;
			// The scale is a percentage: 1080 pixels at density 3 is 360 dp, and a 720-pixel page
			// gives 100 * 360 / 720 = 50.
			webView.setInitialScale((int) (100 * getResources().getDisplayMetrics().widthPixels / density / pageWidth));
		}
		if (extras.getBoolean("overrideUrlLoading", false)) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loading the url here and returning true keeps navigation in this view;
					// without this client, links are handed to another app.
					view.loadUrl(url);
					return true;
				}
			});
		}
		webView.loadUrl(extras.getString("link", ""));
	}
}
