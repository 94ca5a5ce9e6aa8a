/*
 * Static helpers for the SDK's web service, built on Apache HttpClient: they fill placeholders in
 * links, find where a click URL ends up, fetch notifications, register a push token and upload
 * queued events. toServer reads a system property on every call and can send any URL containing
 * /ws/sdk/ to another host. Form posts all go through postRequest, which makes a new client for
 * each call and shuts it down afterwards. It returns the body, empty text on a connect timeout, or
 * null on any other failure. The event upload runs in an AsyncTask and deletes queued events only
 * after the server answers ACK.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.norvinex.appbooster.jar.af_NotificationsManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.OpenUDID.OpenUDID_manager;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class af_Network {

	private final static String TAG = "af_Network";

	/**
	 * Used only by createParamsForPosting, so it limits socket reads for form posts and not for
	 * the GET helpers.
	 */
	private static final int HTTP_TIMEOUT_MILLISECS = 10000;

	private af_Network() {
		// Throwing here keeps the class static-only, even against instantiation through
		// reflection.
		throw new UnsupportedOperationException();
	}

	/**
	 * The context argument is ignored, so both overloads read the same OpenUDID_manager value on
	 * each call.
	 */
	public static String getDeviceID(Context context) {
		return OpenUDID_manager.getOpenUDID();
	}

	public static String getDeviceID() {
		return OpenUDID_manager.getOpenUDID();
	}

	/**
	 * Waits for the DeviceID, polling every 250 ms. This method blocks, so use it in
	 * a Thread or in an AsyncTask, not in the UI Thread (main thread).
	 * @param context Context used to get the DeviceID
	 * @param loopTimeout number of 250 ms attempts (at most 480) we wait for the DeviceID
	 * @return the DeviceID, or the last value read if none became available
	 */
	private static String waitForDeviceID(Context context, int loopTimeout) {
		// Starts as null, so a loopTimeout of 0 or less returns null without reading the ID.
		String deviceID = null;
		// Runs min(loopTimeout, 480) times, so the wait is capped at 480 × 250 ms = 120 s;
		// sendPushToken passes 40, about 10 s.
		for(int i = 0; i < loopTimeout  // In this loop, we wait for the DeviceID
				&& i < 480; i++) {
			deviceID = af_Network.getDeviceID();
			// The literal text "null" counts as not ready, the same as a real null.
			if(deviceID != null && !deviceID.equals("null")) {
				break;
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller, then stops waiting and returns
				// whatever was read last.
				Thread.currentThread().interrupt();
				break;
			}
		}
		return deviceID;
	}

	/**
	 * A null link comes back null. Otherwise the host is rewritten first, then the placeholders
	 * are filled: token ab, device d1, placement 2 and nid 7 turn
	 * ?t=[SDKTOKEN]&d=[DID]&p=[TYPE]&n=[NID] into ?t=ab&d=d1&p=2&n=7.
	 */
	public static String tweakUrl(Context context, String link, Integer nid, int modulePlacement) {
		if(link != null) {
			String sdkToken = af_NotificationsManager.getInstance().sdktoken;
			if(sdkToken == null) {
				Log.w(TAG, "sdkToken is null");
				// A missing token or device ID becomes empty text, because String.replace throws
				// on a null replacement.
				sdkToken = "";
			}
			link = toServer(link).replace("[SDKTOKEN]", sdkToken);
			String deviceId = af_Network.getDeviceID();
			if(deviceId == null) {
				Log.w(TAG, "deviceId is null!");
				deviceId = "";
			}
			link = link.replace("[DID]", deviceId);

			link = link.replace("[TYPE]", String.valueOf(modulePlacement));
			// Without nid, the [NID] placeholder stays in the link unchanged.
			if(nid != null)
				link = link.replace("[NID]", Integer.toString(nid));
		}
		return link;
	}

	/**
	 * The one server setting: the system property appbooster.server, a base URL such as
	 * http://127.0.0.1:8765, takes the place of the host in the SDK's own /ws/sdk/ URLs. Unset,
	 * the URLs stand as written.
	 */
	private static String toServer(String url) {
		// With server S, a URL whose path starts at /ws/sdk/generic/v1/x.php becomes S followed by
		// /ws/sdk/generic/v1/x.php; a URL without /ws/sdk/ is never changed.
		String server = System.getProperty("appbooster.server");
		int path = url.indexOf("/ws/sdk/");
		return server == null || path < 0 ? url : server + url.substring(path);
	}

	/**
	 * Executes the GET with the client's redirect handling and reports where it ended, using the
	 * target host and request that the client records in localContext. The body is not read, and
	 * an I/O failure returns null.
	 */
	public static String doGetAppsClick(Context context, String url) {
		HttpClient httpclient = af_Network.getNewHttpClient();
		String s = null;
		try {
			HttpContext localContext = new BasicHttpContext();
			HttpUriRequest httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget, localContext);
			HttpHost currentHost = (HttpHost)  localContext.getAttribute( ExecutionContext.HTTP_TARGET_HOST);  
			HttpUriRequest currentReq = (HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);  
			s = currentHost.toString() + currentReq.getURI().toString();
			httpclient.getConnectionManager().shutdown();
		} catch (IOException e) {
			httpclient.getConnectionManager().shutdown();
			Log.e(TAG, "Error in doGetAppsClick", e);
		}
		return s;
	}

	/**
	 * The context is unused, so this sends exactly the same request as the overload below. The
	 * result is whatever postRequest returns.
	 */
	public static String getNotifications(Context applicationContext, String sdkToken, String placementID, boolean availableAds, long timestamp) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("deviceid", af_Network.getDeviceID()));
		nameValuePairs.add(new BasicNameValuePair("sdktoken", sdkToken));
		if(placementID != null)
			nameValuePairs.add(new BasicNameValuePair("config", placementID));
		if(availableAds)
			nameValuePairs.add(new BasicNameValuePair("autorefresh", "1"));
		// A negative timestamp is sent as 0, so -1 becomes 0 while 42 stays 42.
		if(timestamp < 0)
			nameValuePairs.add(new BasicNameValuePair("timestamp", "0"));
		else
			nameValuePairs.add(new BasicNameValuePair("timestamp", Long.toString(timestamp)));
		return af_Network.postRequest("https://sdk.norvinex.net/ws/sdk/generic/v1/notifications.php", nameValuePairs);
	}

	public static String getNotifications(String sdkToken, String placementID, boolean availableAds, long timestamp) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("deviceid", af_Network.getDeviceID()));
		nameValuePairs.add(new BasicNameValuePair("sdktoken", sdkToken));
		if(placementID != null)
			nameValuePairs.add(new BasicNameValuePair("config", placementID));
		if(availableAds)
			nameValuePairs.add(new BasicNameValuePair("autorefresh", "1"));
		if(timestamp < 0)
			nameValuePairs.add(new BasicNameValuePair("timestamp", "0"));
		else
			nameValuePairs.add(new BasicNameValuePair("timestamp", Long.toString(timestamp)));
		return af_Network.postRequest("https://sdk.norvinex.net/ws/sdk/generic/v1/notifications.php", nameValuePairs);
	}

	/**
	 * Plain GET with a default client that returns the body decoded as UTF-8. It returns null when
	 * there is no entity, on an I/O error, or when memory runs out while reading. The finally
	 * block shuts the client down on every path, including after the return.
	 */
	public static String getRequest(String url) {
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity(); 
			if (entity!= null) { 
				return EntityUtils.toString(entity, "UTF-8");
			}
		} catch (IOException e) {
			Log.e(TAG, "connect(): IO error: " + url + ": " + e);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "connect(): OutOfMemory error: " + url + ": " + e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	public static String sendPushToken(String sdkToken, Context context, String token) {
		// Blocks for up to about 10 s, so this must run off the main thread. If the ID stays null
		// or empty, nothing is sent and null is returned.
		String deviceid = waitForDeviceID(context, 40);
		if(TextUtils.isEmpty(deviceid))
			return null;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id", deviceid));  
		nameValuePairs.add(new BasicNameValuePair("sdktoken", sdkToken));  
		nameValuePairs.add(new BasicNameValuePair("push", token));
		
		String appVersion;
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package info still sends the token, with "??" as the app version.
			appVersion = "??";
			Log.e(TAG, "Name not found for appVersion", e);
		}
		nameValuePairs.add(new BasicNameValuePair("appversion", appVersion)); 
		
		return af_Network.postRequest("https://sdk.norvinex.net/ws/sdk/generic/v1/push_registration_android.php", nameValuePairs);
	}

	private static HttpParams createParamsForPosting() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// Without Expect: 100-continue, the form body goes out with the request instead of waiting
		// for an interim reply.
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT_MILLISECS);
		return params;
	}

	/**
	 * Encodes the pairs as a UTF-8 form body and posts it to the rewritten URL.
	 * BasicResponseHandler returns the body for status codes below 300 and throws a
	 * ClientProtocolException otherwise, which ends in null.
	 */
	private static String postRequest(String url, List<NameValuePair> nameValuePairs) {
		DefaultHttpClient dhc = new DefaultHttpClient();
		dhc.setParams(createParamsForPosting());
		HttpPost httpPost = new HttpPost(toServer(url));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			return dhc.execute(httpPost, new BasicResponseHandler());
		} catch (ClientProtocolException e) {
			Log.e(TAG, "Client protocol: " + e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Error to send data: " + e);
		} catch (UnknownHostException e) {
			Log.e(TAG, "UnknwownHostException: " + e);
		} catch (ConnectTimeoutException e) {
			Log.e(TAG, "Http connection timed out after  HTTP_TIMEOUT_MILLISECS/1000 seconds", e);
			return "";
		} catch (IOException e) {
			Log.e(TAG, "IO error: " + e);
		} finally {
			// Each call owns its client, so its connection manager is shut down on every path.
			dhc.getConnectionManager().shutdown();
		}
		return null;
	}

	/****************
     * sendEvents
     ***************/

	private static JSONObject createEventJSONObject(String id, String event, long timestamp) throws JSONException {
		// Record with keys id, e and t, shared by every entry of the events array.
		JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("e",  event);
		o.put("t", timestamp);
		return o;
	}

	/**
	 * execute expects params[0] to be an af_Printables and params[1] the SDK token. These casts
	 * sit outside the try, so a wrong type is not caught there.
	 */
	public static class sendEventsAsyncTask extends AsyncTask<Object,Void,Void> {
		Context context;

		public sendEventsAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Object... params) {
			af_Printables ps = (af_Printables) params[0];
			String sdktoken = (String) params[1];
			af_db db = af_db.getDBSync(context.getApplicationContext());
			try {
				List<af_Event> nEvents = db.getEvents();
				// Copy taken before posting, so an ACK removes only these printables and entries
				// added to ps later are kept.
				List<af_Printables.af_Printable> sent = new ArrayList<af_Printables.af_Printable>(ps);
				// Nothing is posted when the database holds no events, even if printables are
				// waiting.
				if (nEvents.size() != 0) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("deviceid", af_Network.getDeviceID()));
					nameValuePairs.add(new BasicNameValuePair("sdktoken", sdktoken));

					JSONArray eventsArray = new JSONArray();
					try {
						// Records carry ages in seconds: an event stored at 1000 when now is 1060
						// is sent with t = 60.
						long currentTimestamp = System.currentTimeMillis() / 1000;
						for (af_Event p : nEvents) {
							JSONObject o = createEventJSONObject(
									p.getId(),
									Integer.toString(p.getEvent()),
									currentTimestamp - p.getTimestamp()
							);
							if (p.getTargetAppId() != null) {
								o.put("ta", p.getTargetAppId());
							}
							eventsArray.put(o);
						}
						for (af_Printables.af_Printable p : sent) {
							JSONObject o = createEventJSONObject(
									Integer.toString(p.id),
									p.event,
									currentTimestamp - p.timestamp
							);
							eventsArray.put(o);
						}
						// A closing record with a null id, event "5" and the current time itself,
						// not an age, is appended last.
						JSONObject o = createEventJSONObject(null, "5", currentTimestamp);
						eventsArray.put(o);
					} catch (JSONException e) {
						Log.e(TAG, "Failed to send Event");
					}

					nameValuePairs.add(new BasicNameValuePair("events", eventsArray.toString()));

					String res = af_Network.postRequest("https://sdk.norvinex.net/ws/sdk/generic/v1/setevents.php", nameValuePairs);

					// Only the exact body ACK clears anything; null, empty text or any other
					// answer keeps everything for a later run.
					if (res != null && res.equals("ACK")) {
						// Clears a count equal to the number of events read and sent in this run.
						db.clearEvents(nEvents.size());
						ps.removeAll(sent);
					}
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "RuntimeException in sendEventsAsyncTask", e);
			}
			return null;
		}
	}


	/*************************************
	 *        HttpClient part             *
	 **************************************
	 */

	/** 
	 * Creates an HttpClient with http and https schemes.
	 */
	private static HttpClient getNewHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// Each doGetAppsClick call builds and shuts down its own client, so this manager is
			// never shared between calls.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// Any failure while setting up the schemes falls back to a default client with default
			// parameters.
			return new DefaultHttpClient();
		}
	}
}
