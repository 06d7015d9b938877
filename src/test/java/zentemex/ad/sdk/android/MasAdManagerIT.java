/*
 * Checks what MasAdManager puts into an ad request and reads from the device, by sending real
 * requests through MasAdView and reading back the query the AdServer recorded. It covers where the
 * keys come from, the device and user parameters with and without the network permission, the
 * display codes, the device details, and the shown container's elapsed time.
 */
package zentemex.ad.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class MasAdManagerIT extends AdAppTestBase
{
	@Test
	public void keysComeFromTheManifestFromCodeOrTestMode() throws Exception
	{
		// With test mode on, the query carries the fixed test key and ad id, so the server answers
		// from that id's slot file, whose text is checked.
		MasAdView.setTestMode(true);
		requestAndWait();
		assertTrue(lastQuery().startsWith("apkey=YOUR_TEST_API_KEY&aid=YOUR_TEST_AD_ID&"));
		assertEquals("Test ad", this.<TextView>part("upper_icon_text").getText().toString());

		MasAdView.setTestMode(false);
		clearKeys();
		Bundle manifest = new Bundle();
		manifest.putString("apkey", "MANIFEST_KEY");
		manifest.putString("aid", "A1");
		// Putting the values into the application's metaData makes them read like manifest
		// meta-data; the id A1 is expected to go out as aid=1.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = manifest;
		requestAndWait();
		assertTrue(lastQuery().startsWith("apkey=MANIFEST_KEY&aid=1&"));

		// A key set in code stays when the manifest fills in the other one, and wins over it.
		clearKeys();
		// Only the API key is set in code here, so aid must still come from the manifest.
		MasAdManager.setAPIKEY("CODE_KEY");
		requestAndWait();
		assertTrue(lastQuery().startsWith("apkey=CODE_KEY&aid=1&"));
		// An id set in code replaces the manifest's A1.
		MasAdManager.setADID("A2");
		requestAndWait();
		assertTrue(lastQuery().startsWith("apkey=CODE_KEY&aid=2&"));
		// Each of the four requests must have brought exactly one listener call.
		assertEquals(4, heard.size());

		// Clearing the log makes entry 0 the one from setADID. An id starting with X rather than A
		// is logged at ERROR, with no request sent.
		ShadowLog.clear();
		MasAdManager.setADID("X2");
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("MasAdManager").get(0).type);
	}

	@Test
	public void requestCarriesTheDeviceAndUserParameters() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Acme Mobile");
		MasAdManager.gender = "1";
		MasAdManager.age = "30";
		MasAdManager.address = "";
		// The exact query shows that the operator name loses its space, that the empty address
		// adds no parameter, and that no network type is sent without the permission.
		request("1");
		assertEquals("apkey=APP_KEY&aid=1&nv01=15&nv02=0&nv03=1&nv04=AcmeMobile&nv06=en&nv07=US&K001=1&K003=30",
				lastQuery());

		// The network type is read only with the permission; mobile goes before Wi-Fi.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		// With the permission granted, nv05 now appears.
		request("1");
		assertTrue(lastQuery().contains("&nv05=1&"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Calling getParams directly with true bypasses the permission check that requestFreshAd
		// makes.
		assertTrue(MasAdManager.getParams(activity, true).contains("&nv05=2&"));

		// Each set of qualifiers pins the display code expected for it; the third one is expected
		// to give 0.
		RuntimeEnvironment.setQualifiers("w320dp-h480dp-mdpi");
		assertEquals("3", MasAdManager.getDisplay(activity));
		RuntimeEnvironment.setQualifiers("w854dp-h480dp-land");
		assertEquals("6", MasAdManager.getDisplay(activity));
		RuntimeEnvironment.setQualifiers("w300dp-h480dp-port");
		assertEquals("0", MasAdManager.getDisplay(activity));
	}

	@Test
	public void deviceDetails() throws Exception
	{
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// The Android id is read from Settings.Secure.
		assertEquals("a1b2c3", MasAdManager.getAndroidId(activity));

		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// The id is withheld while the flag is false, until one read with true. After that, false
		// returns it too, which is why startApp resets DeviceID.
		assertNull(MasAdManager.getDeviceId(activity, false));
		assertEquals("356938035643809", MasAdManager.getDeviceId(activity, true));
		assertEquals("356938035643809", MasAdManager.getDeviceId(activity, false));

		String ip = MasAdManager.getIpAddress(activity);
		// Null is allowed, but any address returned must not be the loopback one.
		assertTrue(ip == null || !InetAddress.getByName(ip).isLoopbackAddress());

		RuntimeEnvironment.setQualifiers("w320dp-h480dp-mdpi");
		// At mdpi one dp is one pixel, so 320 by 480 dp gives these pixel counts.
		assertEquals(320, MasAdManager.getScreenWidth(activity));
		assertEquals(480, MasAdManager.getScreenHeight(activity));
	}

	@Test
	public void elapsedSinceUpdateFollowsTheClockFromTheFirstDraw() throws Exception
	{
		request("1");
		AdContainer container = shown();
		// Before the first draw the container reports 0.
		assertEquals(0, container.getElapsedSinceUpdate());

		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 48, Bitmap.Config.ARGB_8888));
		long drawn = SystemClock.uptimeMillis();
		view.draw(canvas);
		idle(5000);
		view.draw(canvas);
		// idle moves Robolectric's uptime clock, and the second draw does not restart the count,
		// so the elapsed time runs from the first draw: at least the 5000 ms idled.
		assertEquals(SystemClock.uptimeMillis() - drawn, container.getElapsedSinceUpdate());
		assertTrue(container.getElapsedSinceUpdate() >= 5000);
	}

	private String lastQuery()
	{
		// requestAndWait returned only after a listener call, so the server thread had already
		// added this request's query.
		return server.queries.get(server.queries.size() - 1);
	}

	private static void clearKeys()
	{
		// Only the two keys are cleared; the user fields set earlier stay.
		ReflectionHelpers.setStaticField(MasAdManager.class, "adid", null);
		ReflectionHelpers.setStaticField(MasAdManager.class, "apikey", null);
	}
}
