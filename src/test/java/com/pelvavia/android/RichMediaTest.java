/*
 * Opens RichMediaActivity on a page URL from the server. It checks that the page's HTML reaches
 * the WebView, or that a failure toast shows when the page does not exist.
 */
package com.pelvavia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvavia.android.richmedia.RichMediaActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RichMediaTest extends PushTestBase {

	private RichMediaActivity open(String page) {
		Intent intent = new Intent(app, RichMediaActivity.class).putExtra("push-rich-media", server.url() + "/pages/" + page);
		// setup runs the activity through create, start and resume.
		return Robolectric.buildActivity(RichMediaActivity.class, intent).setup().get();
	}

	@Test
	public void showsThePageTheServerServesOrAToast() throws Exception {
		server.putPage("offer", "<p>Half price</p>");
		RichMediaActivity activity = open("offer");
		// The WebView is the content view's first child.
		WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		await("page", () -> shadowOf(web).getLastLoadData() != null);
		// The page is loaded as Base64 data, so it is decoded before the comparison.
		byte[] html = Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT);
		assertEquals("<p>Half price</p>", new String(html, StandardCharsets.UTF_8));

		open("missing");
		await("toast", () -> RichMediaActivity.RICH_MEDIA_FAIL_TEXT.equals(ShadowToast.getTextOfLatestToast()));
	}
}
