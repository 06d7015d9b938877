/*
 * Turns a JSON ad response into content for an AdContainer and hands the result to a MasAdView.
 * create parses the response into static fields and picks image or icon content by the "type"
 * value, then configures the container. It then posts a Viewadd runnable to MasAdView.handler,
 * which resets the container's padding, relayouts it, and calls the ResponseHandler to apply the
 * ad. Asset callbacks collect downloaded bytes and rebuild the view once no pending connection
 * remains, or cancel everything and report failure. The parsed fields and the connection set are
 * static, so every instance shares them.
 */
package zentemex.ad.sdk.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AdProxy implements
	View.OnClickListener,
	AdProxyConnectorListener
{
	
	/**
	 * Static, so it holds whichever link form_intent built most recently: an ACTION_VIEW intent
	 * for the parsed URI.
	 */
	public static Intent intent;	// リンクのインテント
	
	/**
	 * These fields are static, so each parse overwrites the values every other instance reads;
	 * json_parse_response clears them all before it fills them.
	 */
	private static String   view_mode;		// 拡張ADのView方式（1〜4）
	private static String   image_path;		// 画像形式の広告　画像URL取得用
	private static String   icon1_path;		// アイコン１　画像URL取得用 
	private static String   icon2_path;		// アイコン２　画像URL取得用 
	private static String   link_path;		// リンク　URL取得用
	private static String   link_text_upper;// テキスト上部　テキスト
	private static String   link_text_bottom;// テキスト下部　テキスト

	
	@SuppressWarnings("unused")
	private ProgressBar progressbar;
	
	private ResponseHandler responseHandler = null;

	protected AdContainer mAdcontainer;
	
	/** Pending asset connections **/
	private static HashSet<AdProxyConnector> Connection;

	protected View rootView;
	
	static final String _TAG = "AdProxy";
	
	private boolean ready;
	
	/**
	 * getContainerWidth and getContainerHeight report these defaults; the width is the
	 * MATCH_PARENT constant, not a pixel count.
	 */
	private int containerwidth = RelativeLayout.LayoutParams.MATCH_PARENT;
	private int containerheight = 48;
	
	@SuppressWarnings("unused")
	private int mSecondaryTextColor = Color.WHITE;
	@SuppressWarnings("unused")
	private int mPrimaryTextColor = Color.WHITE;
	@SuppressWarnings("unused")
	private int mBackgroundColor = Color.BLACK;
	
	/**
	 * Maps each connector's name to its downloaded bytes. constructView and releaseConnections set
	 * it to null.
	 */
	private Hashtable<String, byte[]> assets = new Hashtable<String, byte[]>();
	
	private Vector<Bitmap> bitmaps  = new Vector<Bitmap>();
	
	WeakReference<MasAdView> masAdView;
	
	/**
	 * A value of -1 means unset; scaleDimension scales only once density is positive.
	 */
	private double scale = -1.0D;
	private double density = -1.0D;
	
	/**
	 * Holds the view weakly, so a pending ad does not keep a discarded MasAdView alive; once the
	 * view is collected, failures and deliveries are dropped.
	 */
	protected static class ResponseHandler
	{
		WeakReference<MasAdView> adView;
		
		public ResponseHandler(MasAdView adView)
		{
			this.adView = new WeakReference<MasAdView>(adView);
		}
		
		public void notifyFailure()
		{
			MasAdView localAdView = this.adView.get();
			if(localAdView != null)
				MasAdView.onAdFailed(localAdView);
		}
		
		/**
		 * Runs under the view's monitor, so two proxies cannot apply to the same view at once.
		 */
		void deliverAd(final AdProxy adProxy)
		{
			final MasAdView adview = this.adView.get();
			
			if(adview != null)
				synchronized (adview)
				{
					// AdProxy does not override equals, so this is an identity check: the ad is
					// applied unless this same proxy is already installed in the view's container.
					if (MasAdView.getAdContainer(adview) == null || 
						!adProxy.equals(MasAdView.getAdContainer(adview).getAdProxyInstance()))
					{
						long dwn = SystemClock.uptimeMillis();
						// Logs the time since the view's last request, e.g. uptime 10500 minus
						// 10200 logs "300 ms".
						Log.i(_TAG, "Ad Response (" + (dwn - MasAdView.getLastRequestTime(adview)) + " ms)");
						adview.applyAd(adProxy, adProxy.getAdContainer());

					}
					else
					{
						Log.d(_TAG, "Same AD SKIP");
					}
				}
			
		}
	}
	
	/**
	 * Returns null when the key count is wrong or the type is unknown. A missing required key
	 * makes getString throw a JSONException, which propagates to the caller. The three colour
	 * arguments are only stored on the instance.
	 */
	public static AdProxy create(final ResponseHandler paramResponseHandler, final String paramJSON, String[] paramArrayOfString, int mPrimaryTextColor,int mSecondaryTextColor,int mBackgroundColor, AdContainer mAdcontainer )
	throws JSONException
	{
		final AdProxy adp = new AdProxy();
		adp.responseHandler = paramResponseHandler;
		adp.mPrimaryTextColor = mPrimaryTextColor;
		adp.mSecondaryTextColor = mSecondaryTextColor;
		adp.mBackgroundColor = mBackgroundColor;
		adp.mAdcontainer = mAdcontainer;

		Log.d(_TAG, "JSON : " + paramJSON);
		JSONObject jObject = new JSONObject(paramJSON);
		
		// Only responses with exactly 3 or 6 top-level keys are accepted; any other count is
		// rejected before "type" is read.
		if ( jObject.length() == 6 || jObject.length() == 3)
		{
			if (adp.json_parse_response(jObject))
			{
				return adp;
			}
			else
			{
				return null;
			}
		}
		else 
		{
			Log.d(_TAG, "Invalid response");
			return null;
		}
		
	}
	
    private boolean json_parse_response(JSONObject jObject) throws JSONException {
    	
    	// All later branches compare this string, so a missing "type" key throws here before any
    	// field is reset.
    	view_mode = jObject.getString("type");

    	density = AdContainer.getDensity();

    	// 変数のの初期化
    	link_path = null;
    	// Reset first, so a field that the new type does not use cannot keep a value from an
    	// earlier response.
    	link_text_upper = null;
    	link_text_bottom = null;
    	image_path = null;
    	icon1_path = null;
    	icon2_path = null;
    	
    	// AdProxyのテンプレート作成
    	if(view_mode.equals("1") || view_mode.equals("3"))
    	{
	    	image_path = jObject.getString("imageurl");
	    	link_path = jObject.getString("clickurl");
    	}
    	else if (view_mode.equals("2") || view_mode.equals("4"))
    	{
	    	icon1_path = jObject.getString("icon1url");
	    	icon2_path = jObject.getString("icon2url");
	    	link_text_upper = jObject.getString("text1");
	    	link_text_bottom = jObject.getString("text2");
		    link_path = jObject.getString("clickurl");
    	}
    	else
    	{
    		Log.d(_TAG, "不正なADを所得しました。");
			return false;
    	}
		// Runs only after every field required by the type has been read, so the container is
		// never configured with part of a response.
		constructView();
		return true;
    }

    /**
     * Configures the container synchronously, then queues the delivery on MasAdView.handler.
     * Pending connections and cached assets are then discarded, so the fields are null afterwards.
     * The Viewadd is posted even when createInnerView reports failure.
     */
    private void constructView() {
    	
    	Log.d(_TAG, "constructView");
    	
    	final Viewadd adv = new Viewadd(mAdcontainer, this);
		if ((!createInnerView(adv)) && (this.responseHandler != null))
			this.responseHandler.notifyFailure();
		// Delivery is deferred to the handler's thread, so dispatchResponse runs later through
		// Viewadd.run, not inside this call.
		MasAdView.handler.post(adv);

		if (Connection != null)
		{
			synchronized (Connection)
			{
				Connection.clear();
				Connection = null;
			}
		}
		
		if (this.assets != null)
		{
			this.assets.clear();
			this.assets = null;
		}
    	
    }
    
	/**
	 * Types 1 and 3 both show an image, and 2 and 4 both show icons with two text lines. Each pair
	 * differs only in the mode string passed to the link setter: "nomal" or "overlay".
	 */
	private boolean createInnerView(final Viewadd paramViewadd)
	{
		Log.d(_TAG,"AdProxy CreateInnerView");

		init_rect();
		
		// view.1
		if(view_mode.equals("1"))
    	{
			mAdcontainer.setImageView(image_path);
			mAdcontainer.setImageLink(link_path, "nomal");		
    	}
    	// view.2
		else if(view_mode.equals("2"))
    	{
			mAdcontainer.setIconView(link_text_upper,link_text_bottom,icon1_path,icon2_path);
			mAdcontainer.setIconLink(link_path, "nomal");
    	}
    	// view.3
    	else if(view_mode.equals("3"))
    	{
    		mAdcontainer.setImageView(image_path);
			mAdcontainer.setImageLink(link_path, "overlay");
    	}
    	// view.4
    	else if(view_mode.equals("4"))
    	{
    		mAdcontainer.setIconView(link_text_upper,link_text_bottom,icon1_path,icon2_path);
			mAdcontainer.setIconLink(link_path, "overlay");
    	}
		
		return true;
	}

	private static Rect init_rect()
	{
		return new Rect(50, 50, 50, 50);
	}

	
	@Override
	public void onAssetLoaded(AdProxyConnector adpc)
	{
		String str = adpc.getName();
		byte[] arrayOfByte = adpc.getData();
		if (arrayOfByte != null)
		{
			this.assets.put(str, arrayOfByte);
			if (Connection != null)
			{
				synchronized (Connection)
				{
					Connection.remove(adpc);
				}
			}
			if (checkConnectionCache())
			{
				constructView();
			}
		}
		else
		{
			Log.d(_TAG, "Failed reading asset(" + str + ") for ad");
			releaseConnections();
		}
	}

	@Override
	public void onAssetError(AdProxyConnector paramAdProxyConnector, Exception paramException)
	{
		releaseConnections();
	}
	
	/**
	 * Treats a null set the same as an empty one: no downloads are pending.
	 */
	private static boolean checkConnectionCache()
	{
		if ((Connection == null) || (Connection.size() == 0)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Disconnects every pending connector, then drops the set and the cached assets, then tells
	 * the handler the ad failed. Unlike cancelConnections, it leaves nothing pending.
	 */
	private void releaseConnections()
	{
		if (Connection != null)
		{
			synchronized (Connection)
			{
				Iterator<AdProxyConnector> localIterator = Connection.iterator();
				while (localIterator.hasNext())
				{
					AdProxyConnector localAdProxyConnector = localIterator.next();
					localAdProxyConnector.disconnect();
				}
				Connection.clear();
				Connection = null;
			}
		}
		
		if (this.assets != null)
		{
			this.assets.clear();
			this.assets = null;
		}
		
		if (this.responseHandler != null) {
			this.responseHandler.notifyFailure();
		}
	}
	
	/**
	 * Calls cancel on each connector but keeps them in the set, so checkConnectionCache still sees
	 * them as pending.
	 */
	private static void cancelConnections()
	{
		if (AdProxy.Connection != null) {
			synchronized (AdProxy.Connection)
			{
				Iterator<AdProxyConnector> iterator = AdProxy.Connection.iterator();
				
				while (iterator.hasNext())
				{
					AdProxyConnector adpConnector = iterator.next();
					adpConnector.cancel();
				}
			}
		}
	}
	
	private static void form_intent(String link_path)
	{
		Log.d(_TAG, "Createing Intent:" + link_path );
		Uri localUri = Uri.parse(link_path);
		intent = new Intent(Intent.ACTION_VIEW, localUri);
	}

	
	/**
	 * Does nothing when no handler was given to create.
	 */
	static void dispatchResponse(AdProxy adproxy)
	{
		if (adproxy.responseHandler != null) {
			adproxy.responseHandler.deliverAd(adproxy);
		}
	}
	
	final boolean isReady()
	{
		return this.ready;
	}
	
	final double getScale()
	{
		return this.scale;
	}

	
	/**
	 * Multiplies by density and truncates: with density 1.5, 48 becomes 72 and 33 becomes 49 (49.5
	 * truncated). While density is -1 or 0, the value passes through unchanged.
	 */
	final int scaleDimension(int dimension)
	{
		double d = dimension;
		if (this.density > 0.0D) {d = this.density * d; }
		
		return (int)d;
	}
	
	public final AdContainer getAdContainer()
	{
		return this.mAdcontainer;
	}
	
	public final void setAdContainer(AdContainer mAdcontainer)
	{
		this.mAdcontainer = mAdcontainer;
	}
	
	public final int getContainerWidth()
	{
		return this.containerwidth;
	}
	
	public final int getContainerHeight() {
		return this.containerheight;
	}
	
	/**
	 * Ad Viewのクリックイベント
	 * 
	 */
	@Override
	public final void onClick(View view)
	{
		Log.d(_TAG, "View Clicked");
	}
	
	private static class AssetEntry
	{
		public String assetName;
		public boolean cached;

		public AssetEntry(String assetName, boolean cached)
		{
			this.assetName = assetName;
			this.cached = cached;
		}
	}
	
	private static class ViewContainer
	{
		public View view;
		public RelativeLayout.LayoutParams layoutParam;
		public AnimationSet animationset;
	}
	
	/**
	 * Holds the proxy weakly; if it has been collected before the handler runs, only the relayout
	 * happens and nothing is delivered.
	 */
	private static class Viewadd implements Runnable
	{
		private AdContainer ladcontainer;
		private WeakReference<AdProxy> ladproxy;

		public Viewadd(AdContainer adcontainer, AdProxy adproxy)
		{
			this.ladcontainer = adcontainer;
			this.ladproxy = new WeakReference<AdProxy>(adproxy);
		}

		@Override
		public final void run()
		{
			Log.d(_TAG, "Start Viewadd.run");
			try
 			{
 				if (this.ladcontainer != null)
 				{
					// Zero padding, then invalidate and requestLayout, so the container redraws
					// and remeasures with its new content before the ad is delivered.
					ladcontainer.setPadding(0, 0, 0, 0);
					ladcontainer.invalidate();
					ladcontainer.requestLayout();
				}
				else
				{
 					Log.e(_TAG, "コンテナデータがありません");
 				}
 				AdProxy adProxy = this.ladproxy.get();
 				if (adProxy != null)
 				{
 					AdProxy.dispatchResponse(adProxy);
 				}
 			}
 			catch (Exception localException)
 			{
 				// Any exception from the relayout or delivery is logged here and does not reach
 				// the handler.
 				Log.e(_TAG, "exception caught in AdProxy Viewadd, " + localException.getMessage());
 			}
 		}
	}
	
    public interface FailureCallback
    {
        void onFailure();
    }
}
