/*
 * Shows rich media in a zoomable full-screen WebView: it reads a URL from the "push-rich-media"
 * intent extra, downloads it through RegisterAssistant in the background, and renders the returned
 * message as HTML. A progress dialog covers the wait and is dismissed when the callback fires.
 */
package com.pelvavia.android.richmedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.register.RegisterAssistant;

import java.io.UnsupportedEncodingException;

public class RichMediaActivity extends Activity {

	public static final String RICH_MEDIA_PROGRESS_TEXT = "数据加载中...";
	public static final String RICH_MEDIA_FAIL_TEXT = "网络请求超时，请重试";
	
	private ProgressDialog mProgressDialog;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(RichMediaActivity.this);
		mWebView.getSettings().setBuiltInZoomControls(true);
		setContentView(mWebView);
		loadData();

	}

	private void loadData() {
		String url = "";
		try {

			url = getIntent().getStringExtra("push-rich-media");
			// Shown before the request starts, so the callback can always dismiss it.
			mProgressDialog = ProgressDialog.show(this, null, RICH_MEDIA_PROGRESS_TEXT);
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.DOWNLOAD_RICH_MEDIA, url, new RegisterAssistant.PushRequestCallBack() {
				
				@Override
				public void onFinishRequest(PushResponse pushResponse) {
					// On a non-success ack, a toast is shown and the WebView stays empty.
					if (pushResponse.getAckCode() != PushResponse.REQUEST_ACK_SUCCESS) {
						Toast.makeText(getApplicationContext(), RICH_MEDIA_FAIL_TEXT, Toast.LENGTH_LONG).show();
					} else {
						String data = pushResponse.getMessage();
						try {
							// Base64-encoding lets loadData pass UTF-8 text and characters such as
							// '#' or '%' through intact.
							String encoded = Base64.encodeToString(data.getBytes("UTF-8"),	Base64.DEFAULT);
							mWebView.loadData(encoded, "text/html; charset=utf-8",
									"base64");
						} catch (UnsupportedEncodingException e) {
							LogUtil.error("com.pelvavia.android.notification", "RichMedia encoding wrong. source data:" +data+ " and url:"+getIntent().getStringExtra("push-rich-media"));
						}
					}
					// Runs on both branches, so the dialog closes on failure too.
					mProgressDialog.dismiss();
				}
			});
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push", "the richmedia url is: "+ url +"  and the error is:", e);
		}

	}
}
