package zentemex.ad.sdk.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

/**
 * The view an app places: it asks the ad network for an ad, shows it in an AdContainer and tells
 * the app's AdListener, always on the UI thread.
 */
public class MasAdView extends RelativeLayout
{
	private static final String _TAG = "MasAdView";

	/** Main-thread handler that AdProxy posts its finished views to. */
	static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Static, so the test mode and server URL apply to every MasAdView in the process.
	 */
	private static boolean testMode;
	private static String serverUrl;

	private AdListener adListener;
	private AdContainer adContainer;
	private long lastRequestTime;

	private int mPrimaryTextColor = Color.WHITE;
	private int mSecondaryTextColor = Color.WHITE;
	private int mBackgroundColor = Color.BLACK;

	public MasAdView(Context context)
	{
		super(context);
	}

	public MasAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdListener(AdListener listener)
	{
		adListener = listener;
	}

	public static void setTestMode(boolean mode)
	{
		testMode = mode;
	}

	public static boolean getTestMode()
	{
		return testMode;
	}

	/** The ad network's address; requests fail until it is set. */
	public static void setServerUrl(String url)
	{
		serverUrl = url;
	}

	public int getPrimaryTextColor()
	{
		return mPrimaryTextColor;
	}

	public void setPrimaryTextColor(int color)
	{
		mPrimaryTextColor = color;
	}

	public int getSecondaryTextColor()
	{
		return mSecondaryTextColor;
	}

	public void setSecondaryTextColor(int color)
	{
		mSecondaryTextColor = color;
	}

	/** A colour, or 1 or 2 for AdContainer's two background schemes. */
	public int getBackgroundColor()
	{
		return mBackgroundColor;
	}

	@Override
	public void setBackgroundColor(int color)
	{
		mBackgroundColor = color;
	}

	/**
	 * Asks for an ad; called on the UI thread. The ad arrives through AdProxy's posted Viewadd, a
	 * failure through onAdFailed.
	 */
	public void requestFreshAd()
	{
		final Context ctx = getContext();
		final AdContainer container = new AdContainer(null, ctx, this);
		// Set before the download starts, on the uptime clock, whether or not an ad arrives.
		lastRequestTime = SystemClock.uptimeMillis();
		// Without ACCESS_NETWORK_STATE, getParams leaves out the network type (nv05), as
		// MasAdManagerIT checks.
		boolean permission_ANS = ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
				== PackageManager.PERMISSION_GRANTED;
		// With no server URL set, the address begins with "null", which URL rejects for having no
		// protocol, so the request fails through onAssetError.
		String url = serverUrl + "?apkey=" + MasAdManager.getAPIKEY(ctx) + "&aid=" + MasAdManager.getADID(ctx)
				+ MasAdManager.getParams(ctx, permission_ANS);
		// The connector starts its own thread, so both callbacks below run off the UI thread and
		// reach the view only through the main-thread handler.
		new AdProxyConnector("response", url, new AdProxyConnectorListener()
		{
			@Override
			public void onAssetLoaded(AdProxyConnector connector)
			{
				AdProxy proxy = null;
				try
				{
					// Any exception from decoding the body as UTF-8 or from AdProxy.create leaves
					// proxy null, so the call below reports a failure.
					proxy = AdProxy.create(new AdProxy.ResponseHandler(MasAdView.this), new String(connector.getData(), "UTF-8"),
							null, mPrimaryTextColor, mSecondaryTextColor, mBackgroundColor, container);
				}
				catch (Exception e)
				{
					Log.e(_TAG, "Ad request failed: " + e);
				}
				failUnlessDelivered(proxy);
			}

			@Override
			public void onAssetError(AdProxyConnector connector, Exception exception)
			{
				Log.e(_TAG, "Ad request failed: " + exception);
				failUnlessDelivered(null);
			}
		});
	}

	/**
	 * Reports a failure on the UI thread when there is no proxy. Else the task, posted after
	 * AdProxy's own Viewadd, which holds the proxy only weakly, keeps it until that has run.
	 */
	private void failUnlessDelivered(final AdProxy proxy)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (proxy == null)
					onAdFailed(MasAdView.this);
			}
		});
	}

	/**
	 * Shows the container of a delivered ad in place of the one shown, and tells the listener.
	 */
	void applyAd(AdProxy proxy, AdContainer container)
	{
		container.setEventStatus(proxy);
		setOnClickListener(proxy);
		// Whether a container was already shown decides between the first and the refreshed
		// callbacks, here and in onAdFailed.
		AdContainer shown = adContainer;
		if (shown != null)
			removeView(shown);
		addView(container, new LayoutParams(proxy.getContainerWidth(), proxy.scaleDimension(proxy.getContainerHeight())));
		adContainer = container;
		if (adListener != null)
		{
			if (shown == null)
				adListener.onReceiveAd(this);
			else
				adListener.onReceiveRefreshedAd(this);
		}
	}

	static void onAdFailed(MasAdView view)
	{
		AdContainer shown = view.adContainer;
		// A failure leaves the shown ad in place; its container only hears onFailure.
		if (shown != null)
			shown.onFailure();
		if (view.adListener != null)
		{
			if (shown == null)
				view.adListener.onFailedToReceiveAd(view);
			else
				view.adListener.onFailedToReceiveRefreshedAd(view);
		}
	}

	static AdContainer getAdContainer(MasAdView view)
	{
		return view.adContainer;
	}

	static long getLastRequestTime(MasAdView view)
	{
		return view.lastRequestTime;
	}
}
