/*
 * Static store of ad identifiers plus device and context details for ad requests, shared
 * process-wide. getADID and getAPIKEY read the keys lazily from manifest metadata on first use, or
 * from fixed test values in test mode. The Android ID and device ID are cached after the first
 * lookup. getParams builds an URL-encoded query fragment from OS version, a screen-size code,
 * orientation, operator name, network type, locale and the public gender, age and address fields.
 */
package zentemex.ad.sdk.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;

public class MasAdManager {
	
	private static String _TAG = "MasAdManager";

  /**
   * Set directly by the host app; when left null, getParams omits K001, K003 and K006.
   */
  public static String gender;
  public static String age;
  public static String address;
  
  private static String adid;
  private static String apikey;

  private static String packageName;
  private static int versionCode;
  private static String params;
  private static String AndroidID;
  private static String DeviceID;
  
	static {
		Log.i(_TAG, "zentemex_ad_sdk_android version 1.0.0.0");
	}

	/**
	 * Parses the manifest only while the ID is null, so a value set earlier through setADID is
	 * kept. Returns null if the manifest has no "aid" either.
	 */
	public static String getADID(Context context) {
		if (adid == null) {
			parseManifest(context);
		}

		if ((adid == null) &&
				(Log.isLoggable(_TAG, Log.ERROR)))
		{
			Log.e(_TAG, "ADID not defined");
		}

		return adid;
	}

	public static void setADID(String id) {
		
		// An ID without the leading "A" is only logged; the first character is still stripped, so
		// "X123" becomes "123". An empty string is logged, then substring throws.
		if (!id.startsWith("A")) {
			clientError("ADIDが不正にセットされています。");
		}
		
		adid = id.substring(1, id.length());
	}

	public static String getAPIKEY(Context context) {
		if (apikey == null) {
			parseManifest(context);
		}

		if ((apikey == null) &&
				(Log.isLoggable(_TAG, Log.ERROR)))
		{
			Log.e(_TAG, "APKEY not defined");
		}

		return apikey;
	}

	public static void setAPIKEY(String id) {
		apikey = id;
	}
	

	/**
	 * Test mode overwrites both keys every time. Otherwise a manifest value is applied only where
	 * no key is set, so earlier setter calls win. Any failure, such as an unknown package, is only
	 * logged, leaving earlier values in place.
	 */
	private static void parseManifest(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();

			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if (applicationInfo != null) {
				if (MasAdView.getTestMode())
				{
					String t_apkey = "YOUR_TEST_API_KEY";
					// setADID は先頭の "A" を取り除く
					String t_aid   = "AYOUR_TEST_AD_ID";
					
					setAPIKEY(t_apkey);
					setADID(t_aid);					
				}
				else if (applicationInfo.metaData != null)
				{
					String apkey = applicationInfo.metaData.getString("apkey");
					Log.d(_TAG, "Manifest APKEY:" + apkey);

					if ((MasAdManager.apikey == null) && (apkey != null))
						setAPIKEY(apkey);

					String aid = applicationInfo.metaData.getString("aid");
					Log.d(_TAG, "Manifest AID:" + aid);
					if ((MasAdManager.adid == null) && (aid != null))
						setADID(aid);
				}

				// Recorded even in test mode, after the keys are chosen.
				packageName = applicationInfo.packageName;

				if (Log.isLoggable(_TAG, Log.VERBOSE)) {
					Log.v(_TAG, "Application's package name is " + packageName);
				}
			}

			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

			if (packageInfo != null) {
				versionCode = packageInfo.versionCode;
				if (Log.isLoggable(_TAG, Log.VERBOSE)) {
					Log.v(_TAG, "Application's version number is " + versionCode);
				}
			}
		}
		catch (Exception localException) {
			clientError(localException.toString());
		}
	}

	public static String getAndroidId(Context context)
	{
		if (AndroidID == null)
		{
			AndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		Log.d(_TAG, "AndroidID: " + AndroidID );

		return AndroidID;
	}

	/**
	 * Queries TelephonyManager only when the caller passes true and nothing is cached. Without the
	 * flag it returns the cached ID or null.
	 */
	public static String getDeviceId(Context context,boolean permission_RPS)
	{
		if ((DeviceID == null) && permission_RPS)
		{

			TelephonyManager localTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

			DeviceID = localTelephonyManager.getDeviceId();

		}
		
		Log.d(_TAG, "deviceId: " + DeviceID );
		return DeviceID;
	}

	/**
	 * Returns 0 when no default display is available; getDisplay then finds no size match and
	 * yields "0".
	 */
	public static int getScreenWidth(Context paramContext)
	{
		int width = 0;
		Display localDisplay = ((WindowManager)paramContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (localDisplay != null)
		{
			width = localDisplay.getWidth();
		}
		return width;
	}

	public static int getScreenHeight(Context paramContext) {
		int height = 0;
		Display localDisplay = ((WindowManager)paramContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (localDisplay != null)
		{
			height = localDisplay.getHeight();
		}
		return height;
	}

	public static void clientError(String errorstr) {
		Log.e(_TAG, errorstr);
		
	}
	
	/**
	 * Returns the first non-loopback address over all interfaces in enumeration order; this may be
	 * IPv4 or IPv6. Returns null if there is none or if the enumeration throws.
	 */
	public static String getIpAddress(Context context)
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		}
		catch (SocketException ex) {
			Log.e(_TAG, ex.toString());
		}
		return null;
	}
	
	/**
	 * Every pair begins with "&", e.g. "&nv01=4.4&nv02=5&nv03=1…", so the result can be appended
	 * to an existing query. Keys whose values are null or empty are left out. The string is also
	 * cached in the static params field.
	 */
	public static String getParams(Context context,boolean permission_ANS)
	{

		TelephonyManager n_tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Spaces are removed from the operator name.
		String n_operator = n_tm.getNetworkOperatorName().replace(" ", "");

		 //Wi-Fi & the Mobile interface
        ConnectivityManager n_cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean n_mobile = false;
		boolean n_wifi = false;
		
		// パーミッションがある場合のみ接続状態の取得を行う
		if (permission_ANS)
		{
			// モバイル回線のない端末では null が返る
			NetworkInfo mobileInfo = n_cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = n_cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			n_mobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
			n_wifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
		}
	       
   		String v01 = getOsVer();
   		String v02 = getDisplay(context);
   		String v03 = Integer.toString(context.getResources().getConfiguration().orientation);
   		String v04 = n_operator;

   		String v05 = null;

   		// Mobile wins over Wi-Fi when both are connecting. Without the permission flag, or with
   		// neither connected, v05 stays null and nv05 is omitted.
   		if (n_mobile)
   		{
   			v05 = "1";
   		}
   		else if (n_wifi)
   		{
   			v05 = "2";
   		}
   		
   		String v06 = context.getResources().getConfiguration().locale.getLanguage();
   		String v07 = context.getResources().getConfiguration().locale.getCountry();
   		String K001 = MasAdManager.getGender();
   		String K003 = MasAdManager.getAge();
   		String K006 = MasAdManager.getAddress();

   		StringBuilder params = new StringBuilder();
   		extend_request_param(params, "nv01", v01);
   		extend_request_param(params, "nv02", v02);
   		extend_request_param(params, "nv03", v03);
   		extend_request_param(params, "nv04", v04);
   		extend_request_param(params, "nv05", v05);
   		extend_request_param(params, "nv06", v06);
   		extend_request_param(params, "nv07", v07);
   		extend_request_param(params, "K001",  K001);
   		extend_request_param(params, "K003",  K003);
   		extend_request_param(params, "K006",  K006);

   		return (MasAdManager.params = params.toString());
    }
    
    /**
     * If encoding throws, that pair is dropped and the other pairs still append.
     */
    private static void extend_request_param(StringBuilder token, String param, String paramval)
    {
    	// Null or empty values are skipped, so their keys never appear; values are URL-encoded as
    	// UTF-8.
    	if ((paramval != null) && (paramval.length() > 0)) {
    		try
    		{
    			token.append("&").append(param).append("=").append(URLEncoder.encode(paramval, "UTF-8"));
    		} catch (Exception e) {
    			}
    	}
    }

    /**
     * Keeps the release text before the first hyphen, e.g. "2.3-custom" gives "2.3"; without a
     * hyphen the whole string is returned.
     */
    private static String getOsVer() {
    	String version = Build.VERSION.RELEASE;
    	String[] str_arr = version.split("-");
    	version = str_arr[0];
    	return version;
    }

    public static String getDisplay(Context context)
    {
    	int w = 0;
    	int h = 0;

    	// In landscape width and height are swapped so the pair is
    	// always given in portrait order.
    	if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    	{
    		w = getScreenWidth(context);
    		h = getScreenHeight(context);
    	}
    	else
    	{
    		w = getScreenHeight(context);
    		h = getScreenWidth(context);
    	}

    	// Maps the portrait pair to a code; unlisted sizes give "0". Example: a landscape 800x480
    	// screen is swapped to w=480, h=800 and yields "5"; 240x400 yields "2".
    	int i = 0;

    	switch (w) {
    	case 240:
    		if (h == 320) {
    			i = 1;
    		} else {
    			if (h != 400)
    				break;
    			i = 2;
    		}
    		break;
    	case 320:
    		if (h == 480)
    			i = 3;
    		break;
    	case 360:
    		if (h == 640)
    			i = 4;
    		break;
    	case 480:
    		i = 0;
    		if (h == 800)
    			i = 5;
    		else if (h == 854) {
    			i = 6;
    		} else {
    			if (h == 864)
    				i = 7;
    			else if (h == 960)
    				i = 8;
    			else if (h == 1024) {
    				i = 9;
    			}
    		}
    	}

    	return Integer.toString(i);
    }

    /**
     * Returns the public field unchanged, null when unset; getAge and getAddress work the same
     * way.
     */
    public static String getGender() {
    	if ((gender != null))
    	{
    		return gender;
    	}
    	return null;
    }

    public static String getAge() {
    	if ((age != null))
    	{
    		return age;
    	}
    	return null;
    }

    public static String getAddress() {
    	if ((address != null))
    	{
    		return address;
    	}
    	return null;
    }
}
