/*
 * Builds an HTTP request whose verb is the string given to the constructor, points it at a URL and
 * sends it through the client from HttpsClient. The three-argument constructor also attaches a
 * UTF-8 JSON body and a Basic authorization header made from the app id and SDK secret in
 * PushConfig. execute() logs the request, runs it and wraps the reply in a BaseResponse, or
 * returns null when an IOException occurs.
 */
package com.pelvavia.android.http.request;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.http.HttpsClient;
import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.log.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class BaseRequest extends HttpEntityEnclosingRequestBase {
	DefaultHttpClient httpClient;
	String method;
	String params;

	public BaseRequest(String method, String baseUrl) {
		try {
			this.method = method;
			this.setURI(URI.create(baseUrl));
			httpClient = HttpsClient.getDefaultHttpClient();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public BaseRequest(String method, String baseUrl, String object) {
		try {
			this.method = method;
			this.setURI(URI.create(baseUrl));
			params = object;
			httpClient = HttpsClient.getDefaultHttpClient();

			if (object != null) {
				StringEntity entity = new StringEntity(object, "UTF-8");
				entity.setContentType(new BasicHeader("Content-Type",
						"application/json"));
				this.setEntity(entity);
			}
			this.setHeader("Content-Type", "application/json");
			this.setAuth(PushConfig.instance().getAppId(), PushConfig
					.instance().getSDKSecret());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 *  设置 HTTP 请求header的authorization. 
	 *  */
	public void setAuth(String username, String password) {
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
				username, password);
		// BasicScheme.authenticate with proxy false produces an Authorization header that carries
		// "username:password" Base64-encoded, and setHeader replaces any earlier one.
		this.setHeader(BasicScheme.authenticate(creds, "UTF-8", false));
	}

	/**
	 * The Apache base class calls this to build the request line, so the stored string, for
	 * example "POST", is sent as the verb.
	 */
	public String getMethod() {
		return method;
	}


	@Override
	public String toString() {
		return getMethod() + " " + getURI() + " " + params;
	}
	
	public BaseResponse execute() {
		BaseResponse result = null;
		try {
		    LogUtil.info("com.pelvavia.android.http", this.toString());
			result = new BaseResponse(httpClient.execute(this));
		} catch (IOException e) {
			LogUtil.error(
					"com.pelvavia.android.http",
					e.getMessage()
							+ "\n IOException when executing request. Do you have permission to access the internet?");
		}

		return result;
	}

}
