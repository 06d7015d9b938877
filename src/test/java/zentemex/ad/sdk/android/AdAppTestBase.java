/*
 * Gives each test a fresh Activity holding a MasAdView whose listener records its calls, and a
 * local AdServer its requests go to. MasAdView and MasAdManager keep settings in static fields, so
 * startApp resets them first. request and requestAndWait then drive one request to its listener
 * call, and part reads the shown container's fields by name.
 */
package zentemex.ad.sdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdServer;

/**
 * An app's activity holding a MasAdView, pointed at the ad network's stand-in in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdAppTestBase
{
	protected AdServer server;
	protected Activity activity;
	protected MasAdView view;
	/** The listener calls heard, in order. */
	protected final List<String> heard = new ArrayList<String>();

	@Before
	public void startApp() throws Exception
	{
		// Port 0 lets the system choose a free port; url() reports the one actually bound.
		server = new AdServer(0);
		MasAdView.setServerUrl(server.url());
		MasAdView.setTestMode(false);
		// These static fields would otherwise carry keys and user data over from an earlier test
		// in the same JVM.
		for (String key : new String[] {"adid", "apikey", "DeviceID", "AndroidID", "gender", "age", "address"})
			ReflectionHelpers.setStaticField(MasAdManager.class, key, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = newAdView();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	protected MasAdView newAdView()
	{
		MasAdView adView = new MasAdView(activity);
		adView.setAdListener(new AdListener()
		{
			public void onReceiveAd(MasAdView ad) { heard.add("onReceiveAd"); }

			public void onFailedToReceiveAd(MasAdView ad) { heard.add("onFailedToReceiveAd"); }

			public void onReceiveRefreshedAd(MasAdView ad) { heard.add("onReceiveRefreshedAd"); }

			public void onFailedToReceiveRefreshedAd(MasAdView ad) { heard.add("onFailedToReceiveRefreshedAd"); }
		});
		// Replacing the content detaches the earlier view, so each call gives a test a new, empty
		// view to work on.
		activity.setContentView(adView);
		return adView;
	}

	/** Asks the slot for an ad with the app's key, and waits until the listener hears of it. */
	protected void request(String slot) throws InterruptedException
	{
		MasAdManager.setAPIKEY("APP_KEY");
		MasAdManager.setADID("A" + slot);
		requestAndWait();
	}

	protected void requestAndWait() throws InterruptedException
	{
		int before = heard.size();
		view.requestFreshAd();
		// The download runs on its own thread, but its results are posted to the paused main
		// looper, so this loop runs posted tasks until one listener call lands or 20 seconds pass.
		// A timeout fails only at the test's later asserts, and the last idle runs tasks posted
		// after that call.
		long end = System.currentTimeMillis() + 20000;
		while (heard.size() == before && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected AdContainer shown()
	{
		return MasAdView.getAdContainer(view);
	}

	/** A part of the shown ad's container. */
	protected <T> T part(String name)
	{
		return ReflectionHelpers.getField(shown(), name);
	}

	protected static void idle(long millis)
	{
		// Advances the main looper's clock by millis and runs every task due by then; idle(0) runs
		// only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
