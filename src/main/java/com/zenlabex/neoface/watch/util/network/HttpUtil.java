/*
 * Builds request URLs for the mobile service from a host string kept in preferences, then runs GET
 * or POST calls through a fresh Apache DefaultHttpClient each time and returns the response body
 * as text. The host comes from getUrl, and the transport is set up in request, which applies an
 * optional timeout and an optional proxy, both read from preferences. reLogin sends a login call
 * through get and stores the returned token, which getUrlWithKey later appends to URLs. Separate
 * helpers report the camera server port, find a local IP address and download a bitmap.
 */
package com.zenlabex.neoface.watch.util.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.zenlabex.neoface.watch.ResponseCodeException;
import com.zenlabex.neoface.watch.notification.NotificationHelper;
import com.zenlabex.neoface.watch.util.ValueUtils;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class HttpUtil {

	private static final String	AUTHORIZATION	= "Authorization";
	public static final String PROTOCOL="http";
	public static final String HOST_PORT = ":8000";
	public static final String SERVER_URL = "http://"+HOST_PORT;
	/**
	 * Each path constant is appended to the stored host by getUrl or getUrlWithKey.
	 */
	public static final String LOGIN= "/NEC.Identity.NeoFace.Mobile.Service/Login";
	public static final String LOGOUT= "/NEC.Identity.NeoFace.Mobile.Service/Logout";
	public static final String CHECK_PHOTO = "/NEC.Identity.NeoFace.Mobile.Service/CheckEnrolmentPhoto";
	public static final String GET_PHOTO = "/NEC.Identity.NeoFace.Mobile.Service/Photo";
	public static final String SEARCH_SUBJECT = "/NEC.Identity.NeoFace.Mobile.Service/SearchSubject2";
	public static final String ENROLL_SUBJECT = "/NEC.Identity.NeoFace.Mobile.Service/EnrolSubject";
	public static final String CAMERA_STARTED = "/NEC.Identity.NeoFace.Mobile.Service/DeviceCameraStarted";
	public static final String CAMERA_ROTATE = "/NEC.Identity.NeoFace.Mobile.Service/CameraRotate";
	public static final String CAPTURED_FACE = "/NEC.Identity.NeoFace.Mobile.Service/CapturedFace";
	public static final String ORIGINAL_PHOTO = "/NEC.Identity.NeoFace.Mobile.Service/CapturedFrame";
	public static final String WATCH_LIST = "/NEC.Identity.NeoFace.Mobile.Service/Watchlists";
	public static final String NOTIFICATIONENABLED = "/NEC.Identity.NeoFace.Mobile.Service/NotificationEnabled";
	public static final String NOTIFICATION = "/NEC.Identity.NeoFace.Mobile.Service/GetMatches";
	public static final String CONFIGURATION = "/NEC.Identity.NeoFace.Mobile.Service/Configuration";
	public static final String SERVER_TIME = "/NEC.Identity.NeoFace.Mobile.Service/ServerTime";

	private static final String	MOBILE_PART		= "/NEC.Identity.NeoFace.Mobile.Service/";	
	private static final String			TAG		= "HTTP_UTIL";														
	public static String KEY;

	/**
	 * Reads from the preferences obtained with the false flag, unlike the URL and token lookups,
	 * which pass true. The port is stored as a string, so the default is returned as "8086".
	 */
	public static String getCameraServerPort(Context context) {
		SharedPreferences preferences = PreferenceUtil.getPreferences(context, false);
		return preferences.getString("rtsp_port", String.valueOf(8086));
	}
	
	/**
	 * Walks the interfaces and their addresses in enumeration order and returns the first
	 * non-loopback address of the requested family. It returns an empty string when none matches
	 * or when the lookup throws.
	 */
	public static String getCameraServerIPAddress(boolean useIPv4) {
		String addr = "";
		try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf
                        .getInetAddresses());
                for (InetAddress address : addrs) {
                    if (!address.isLoopbackAddress()) {
                        addr = address.getHostAddress();
                        boolean isIPv4 = addr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return addr;
                        } else {
                            if (!isIPv4) {
                                // For example, "fe80::1%wlan0" becomes "FE80::1".
                                int delim = addr.indexOf('%'); // drop ip6 zone suffix

                                return delim < 0 ? addr.toUpperCase() : addr
                                        .substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
            // addr may still hold the last address of the other family, so it is cleared before
            // returning.
            addr = "";
        } catch (Exception ignored) {
            addr = "";
        }

        return addr;
	}

	public static String getUrl(Context context, String part) {
		SharedPreferences prefs = PreferenceUtil.getPreferences(context, true);
		String url = prefs.getString("URL", HOST_PORT);
		return getUrl(PROTOCOL,url,part);
	}
	
	public static String getUrl(String protocol, String host, String part) {
		return protocol+"://" + host + part;
	}

	/**
	 * A "?" is always appended, so part must not carry its own query. The token goes in unencoded
	 * and is empty until reLogin has stored one.
	 */
	public static String getUrlWithKey(Context context, String part) {
		SharedPreferences prefs = PreferenceUtil.getPreferences(context, true);
		String url = prefs.getString("URL", HOST_PORT);
		String key = prefs.getString("Token", "");
		return getUrl(PROTOCOL,url,part) + "?token=" + key;
	}

	/**
	 * Sends the stored user name, password and notification registration id, each URL-encoded,
	 * plus notifier=2, as a GET login. On success the "Token" field of the JSON reply replaces the
	 * stored token; on any failure the old token stays, and the error is logged and rethrown.
	 */
	public static void reLogin(Context context) throws Exception {
		SharedPreferences prefs = PreferenceUtil.getPreferences(context, true);
		String login = prefs.getString("USER", "");
		String password = prefs.getString("PASSWORD", "");
		String requestString = HttpUtil.getUrl(context, HttpUtil.LOGIN) + "?name=" + URLEncoder.encode(login)
				+ "&pass=" + URLEncoder.encode(password) + "&token=" + URLEncoder.encode(NotificationHelper.getRegistrationId(context)) + "&notifier=2";
		try {
			JSONObject response = new JSONObject(HttpUtil.get(context, requestString));
			// commit writes synchronously, so the new token is in place before callers build their
			// next getUrlWithKey URL.
			prefs.edit().putString("Token", response.getString("Token")).commit();
		} catch (Exception ex) {
			Log.e(TAG, "Can't relogin", ex);
			throw ex;
		}
	}

	/**
	 * A null timeout leaves the client's default connection and socket timeouts in place.
	 */
	public static String request(Context context, HttpRequestBase httpRequestBase) throws Exception {
		return request(context, httpRequestBase, null);
	}

	/**
	 * When a user name is stored, registers it with the password for any host and port, and adds
	 * an interceptor so the credentials go out with the first request rather than after a
	 * challenge.
	 */
	private void addAuthenticationToHeader(DefaultHttpClient httpClient,
		final Context context) {
		final SharedPreferences prefs = PreferenceUtil.getPreferences(context,
			true);

		final String username = prefs.getString("USER", null);
		final String password = prefs.getString("PASSWORD", null);

		if(ValueUtils.isNotBlank(username)){
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
				new UsernamePasswordCredentials(username, password));
			httpClient.setCredentialsProvider(credsProvider);
		}

		// Sends basic credentials preemptively unless the request already carries them
		HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
			@Override
			public void process(final HttpRequest request, final HttpContext context) throws HttpException,
				IOException {

				final Header[] headers = request.getAllHeaders();
				boolean isAuthSet = false;
				for(Header header : headers) {
					Log.d("HEADER", header.getName());
					if(header.getName().equals(AUTHORIZATION)) {
						isAuthSet = true;
					}
				}

				// An Authorization header already set on the request is kept as is.
				if(!isAuthSet) {
					if(ValueUtils.isNotBlank(username)) {
						final String base64UserNamePassword = Base64.encodeToString((username + ":" + password).getBytes(), Base64.DEFAULT);
						request.setHeader(AUTHORIZATION, "Basic " + base64UserNamePassword);
						Log.d("ADD HEADER", AUTHORIZATION);
					}
				}
			}
		};
		httpClient.addRequestInterceptor(preemptiveAuth);
	}

	/**
	 * Each call creates and finally shuts down its own client, so no connection is reused between
	 * calls. The timeout, in milliseconds, applies to both connecting and reading.
	 */
	public static String request(Context context, HttpRequestBase httpRequestBase, Integer timeout) throws Exception {
		HttpParams params = new BasicHttpParams();
		if (timeout != null) {
			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);
		}
		DefaultHttpClient httpClient = new DefaultHttpClient(params);

		SharedPreferences prefs = PreferenceUtil.getPreferences(context, true);
		String proxyHost = prefs.getString("PROXY_HOST", null);
		String proxyPortRaw = prefs.getString("PROXY_PORT", null);
		// A proxy is used only when both host and port are non-blank. A port that fails to parse
		// is logged, and the request then goes out without a proxy.
		if (ValueUtils.isNotBlank(proxyPortRaw) && ValueUtils.isNotBlank(proxyHost)) {
			try {
				HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPortRaw));
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			catch (Exception ex) {
				Log.e("HTTP PROXY", "Can't set proxy", ex);
			}
		}

		try {
			// The whole body is read into a string before the finally block shuts the connection
			// manager down.
			HttpResponse response = httpClient.execute(httpRequestBase);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				StringBuilder builder = new StringBuilder();
				for (String line; (line = reader.readLine()) != null;) {
					// Every line, including the last, gets the platform line separator, so the
					// returned text always ends with one.
					builder.append(line + System.getProperty("line.separator"));
				}
				String resp = builder.toString();
				Log.d(TAG, "Response: " + resp);
				return resp;
			}
			else {
				// Any status other than 200, including other 2xx codes, becomes a
				// ResponseCodeException carrying the status code, for example 401.
				throw new ResponseCodeException(response.getStatusLine().getStatusCode());
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Error processing url: " + e.getMessage());
			throw e;
		}
		finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	// The query string may carry credentials or tokens, so it is left out of the logs
	private static String withoutQuery(String url) {
		int queryStart = url == null ? -1 : url.indexOf('?');
		return queryStart < 0 ? url : url.substring(0, queryStart);
	}

	/**
	 * Null or blank postData sends the POST with no body. Otherwise the pairs are form-encoded as
	 * UTF-8, and the body is read back once for the debug log. UrlEncodedFormEntity is repeatable,
	 * so the same body can still be sent.
	 */
	public static String post(Context context, String requestString, List<NameValuePair> postData) throws Exception {
		HttpPost httpPost = new HttpPost(requestString);
		Log.d(TAG, "Request POST: " + withoutQuery(requestString));
		if (!ValueUtils.isBlank(postData)) {
			httpPost.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpPost.getEntity().getContent()));
				StringBuilder builder = new StringBuilder();
				for (String line; (line = reader.readLine()) != null;) {
					builder.append(line + System.getProperty("line.separator"));
				}
				String resp = builder.toString();
				Log.d(TAG, "Params: " + resp);
			}
		}

		return request(context, httpPost);
	}

	public static String get(Context context, String requestString) throws Exception {
		return get(context, requestString, null);
	}

	/**
	 * Passing a null timeout uses the client defaults, the same as the two-argument overload.
	 */
	public static String get(Context context, String requestString, Integer timeout) throws Exception {
		Log.d(TAG, "Request GET[timeout=" + timeout + "]: " + withoutQuery(requestString));
		HttpGet httpGet = new HttpGet(requestString);
		return request(context, httpGet, timeout);
	}
	
	/**
	 * Uses HttpURLConnection directly with no timeout, proxy or credentials. BitmapFactory returns
	 * null when the stream cannot be decoded.
	 */
	public static Bitmap getBitmap(Context context, URL url) throws IOException {
	    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	    connection.connect();
	    InputStream bis = connection.getInputStream();
	    Bitmap bmp = BitmapFactory.decodeStream(bis);
	    bis.close();
	    return bmp;
	}
}
