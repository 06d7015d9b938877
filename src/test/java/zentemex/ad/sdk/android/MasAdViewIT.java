package zentemex.ad.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Test;

public class MasAdViewIT extends AdAppTestBase
{
	@Test
	public void imageAdShows() throws Exception
	{
		request("1");

		assertEquals(Arrays.asList("onReceiveAd"), heard);
		AdContainer container = shown();
		assertSame(view, container.getParent());
		ImageView image = (ImageView) container.getChildAt(1);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(View.INVISIBLE, container.getChildAt(0).getVisibility());
		assertNotNull(image.getDrawable());
	}
}
