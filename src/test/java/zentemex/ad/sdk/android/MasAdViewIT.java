/*
 * Runs MasAdView end to end against the AdServer's slot files: image and icon ads, taps that open
 * the browser or an overlay, refresh, failures and colours. Each test asks for a slot with
 * request, then checks the calls recorded in heard and the shown container's fields, read by name.
 */
package zentemex.ad.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MasAdViewIT extends AdAppTestBase
{
	@Test
	public void imageAdShows() throws Exception
	{
		// Slot 1 is expected to be an image ad, so the image layout shows with its drawable and
		// the icon layout stays hidden.
		request("1");

		assertEquals(Arrays.asList("onReceiveAd"), heard);
		assertSame(view, shown().getParent());
		ImageView image = part("image_layout");
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(View.INVISIBLE, this.<View>part("icon_layout").getVisibility());
		assertNotNull(image.getDrawable());
	}

	@Test
	public void iconAdShowsIconsTextsAndSignature() throws Exception
	{
		// Slot 2 is expected to be an icon ad with both icons, two texts and a signature.
		request("2");

		assertEquals(Arrays.asList("onReceiveAd"), heard);
		assertEquals(View.VISIBLE, this.<View>part("icon_layout").getVisibility());
		assertEquals(View.INVISIBLE, this.<View>part("image_layout").getVisibility());
		assertNotNull(this.<ImageView>part("icon_image").getDrawable());
		ImageView action = part("action_icon");
		assertEquals(View.VISIBLE, action.getVisibility());
		assertNotNull(action.getDrawable());
		assertEquals("Fresh coffee", this.<TextView>part("upper_icon_text").getText().toString());
		assertEquals("Two cups for one today", this.<TextView>part("lower_icon_text").getText().toString());
		assertEquals("Ads by Acme Media", this.<TextView>part("signature_view").getText().toString());

		// The action icon's URL fails: the icon that loaded is the main one, the action icon hides.
		view = newAdView();
		request("one_icon");
		assertNotNull(this.<ImageView>part("icon_image").getDrawable());
		assertEquals(View.INVISIBLE, this.<View>part("action_icon").getVisibility());
	}

	@Test
	public void tapOpensTheClickUrlInTheBrowser() throws Exception
	{
		request("1");
		ImageView image = part("image_layout");
		image.performClick();
		// idle(0) runs the click's posted work, which opens the click URL at once for an image ad.
		idle(0);
		assertBrowserOpened("1");
		// The tapped view stays unclickable for a second, so a double tap opens nothing twice.
		assertFalse(image.isClickable());
		idle(1000);
		assertTrue(image.isClickable());

		view = newAdView();
		request("2");
		View icon = part("icon_layout");
		icon.performClick();
		// An icon tap hides the action icon at once but starts the browser later: the progress bar
		// shows at 600 ms, and the browser opens by 1000 ms.
		assertEquals(View.INVISIBLE, this.<View>part("action_icon").getVisibility());
		idle(600);
		assertEquals(View.VISIBLE, this.<View>part("mProgressbar").getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());
		idle(400);
		assertBrowserOpened("2");
		assertFalse(icon.isClickable());
		idle(1000);
		// A second after the browser opened, the icon, the progress bar and clicks are back to
		// their state before the tap.
		assertEquals(View.VISIBLE, this.<View>part("action_icon").getVisibility());
		assertEquals(View.INVISIBLE, this.<View>part("mProgressbar").getVisibility());
		assertTrue(icon.isClickable());
	}

	@Test
	public void tapInOverlayModeShowsTheClickUrlInAnOverlay() throws Exception
	{
		// Slots 3 and 4 are expected to open their click URL in an AdOverlay instead of the
		// browser; the image ad does so at once, the icon ad after its delay.
		request("3");
		this.<View>part("image_layout").performClick();
		idle(0);
		assertOverlayShows("3");

		view = newAdView();
		request("4");
		this.<View>part("icon_layout").performClick();
		idle(1000);
		assertOverlayShows("4");
	}

	@Test
	public void refreshReplacesTheShownAd() throws Exception
	{
		request("1");
		AdContainer first = shown();
		request("2");

		assertEquals(Arrays.asList("onReceiveAd", "onReceiveRefreshedAd"), heard);
		assertNotSame(first, shown());
		// The first container was removed, not just covered, so the view holds one child.
		assertEquals(1, view.getChildCount());
		assertSame(view, shown().getParent());

		// A repeated delivery of the proxy already shown is skipped.
		AdProxy.dispatchResponse(shown().getAdProxyInstance());
		// idle(0) runs the posted delivery; the listener count stays at 2.
		idle(0);
		assertEquals(2, heard.size());
	}

	@Test
	public void failuresAreReportedOnceAndShowNoAd() throws Exception
	{
		int closedPort;
		// Binding then closing the socket yields a port with nothing listening, so the request's
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		for (String slot : new String[] {"missing", "bad_count", "bad_type", "no server"})
		{
			if (slot.equals("no server"))
				MasAdView.setServerUrl("http://localhost:" + closedPort + "/ad");
			view = newAdView();
			heard.clear();
			// Each slot gets a new view and a cleared list, so a failure must go through
			// onFailedToReceiveAd. The name no server becomes no_server, since the query value
			// can't hold a space.
			request(slot.replace(' ', '_'));
			// Running any late posted task shows whether the failure was reported a second time.
			idle(0);
			assertEquals(slot, Arrays.asList("onFailedToReceiveAd"), heard);
			assertNull(slot, shown());
		}

		MasAdView.setServerUrl(server.url());
		view = newAdView();
		heard.clear();
		request("1");
		AdContainer first = shown();
		request("bad_type");
		// A failed refresh reports the refresh failure and leaves the first ad shown and attached.
		assertEquals(Arrays.asList("onReceiveAd", "onFailedToReceiveRefreshedAd"), heard);
		assertSame(first, shown());
		assertSame(view, first.getParent());
	}

	@Test
	public void iconAdTakesTheViewsColours() throws Exception
	{
		view.setPrimaryTextColor(Color.RED);
		view.setSecondaryTextColor(Color.BLUE);
		// Scheme 1 is expected to give a grey signature and a black strip; scheme 2, below, a
		// darker grey and a white strip.
		view.setBackgroundColor(1);
		request("2");
		assertEquals(Color.RED, this.<TextView>part("upper_icon_text").getCurrentTextColor());
		assertEquals(Color.BLUE, this.<TextView>part("lower_icon_text").getCurrentTextColor());
		assertEquals(0xFF999999, this.<TextView>part("signature_view").getCurrentTextColor());
		assertEquals(0xFF000000, stripColour("gradation_bg"));

		view = newAdView();
		view.setBackgroundColor(2);
		request("2");
		assertEquals(0xFF666666, this.<TextView>part("signature_view").getCurrentTextColor());
		assertEquals(0xFFFFFFFF, stripColour("gradation_bg"));
	}

	private int stripColour(String name)
	{
		// Reads the top-left pixel; the cast fails if the part's drawable is not a BitmapDrawable.
		return ((android.graphics.drawable.BitmapDrawable) this.<ImageView>part(name).getDrawable()).getBitmap().getPixel(0, 0);
	}

	private void assertBrowserOpened(String slot)
	{
		// getNextStartedActivity consumes the intent it returns, so each call checks the next
		// start.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(clickUrl(slot)), intent.getData());
	}

	private void assertOverlayShows(String slot)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AdOverlay);
		assertTrue(dialog.isShowing());
		// The dialog's WebView is the first child of its content frame.
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(clickUrl(slot), shadowOf(web).getLastLoadedUrl());
		// The overlay must open instead of the browser, so no activity may have started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private String clickUrl(String slot)
	{
		// The test expects each slot's click URL to be the server's base followed by /click/ and
		// the slot name.
		return server.url().replace("/ad", "/click/" + slot);
	}
}
