package zentemex.ad.sdk.android;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an ad's click URL inside the app: a dialog whose content is a WebView that loads it.
 */
public class AdOverlay extends Dialog
{
	AdOverlay(Context context, String url)
	{
		super(context);
		WebView webView = new WebView(context);
		// Links and redirects of the page stay in the overlay instead of opening the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		setContentView(webView);
	}

	/**
	 * Keeps the context and URL until create(); the dialog it returns is not shown yet, so the
	 * caller must still call show().
	 */
	public static class Builder
	{
		private final Context context;
		private final String url;

		public Builder(Context context, String url)
		{
			this.context = context;
			this.url = url;
		}

		public AdOverlay create()
		{
			return new AdOverlay(context, url);
		}
	}
}
