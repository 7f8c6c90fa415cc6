/*
 * Performs HTTP GET and POST through one eagerly built instance that holds a single Apache
 * HttpClient over a thread-safe pooled connection manager, so pool threads can share it.
 * newHttpGet or newHttpPost builds each request: it sets headers and, on a WAP network type,
 * either attaches a proxy route or rewrites the URI through the carrier proxy URL. executePost
 * returns the body as text and executeGet returns it as bytes, and both do so only for status 200.
 * The timeout and pool setters write into the one params object the clients were built with.
 */
package com.seldaro.ddl.communication;

import android.os.Handler;
import android.util.Log;

import com.seldaro.ddl.MainActivity;
import com.seldaro.ddl.common.NetworkInfoManager;
import com.seldaro.ddl.common.Tools;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * 使用ThreadSafeClientConnManager，不需要手动建立线程池实现多线程
 */

public class HttpClientExecutor extends AbstractUrlExecutor {
	private static final String TAG = "HttpClientExecutor";

	/**
	 * Built at class load, and getInstance always returns this one object, so its pool, params and
	 * keepAlive flag are shared by every caller.
	 */
	private static HttpClientExecutor instance = new HttpClientExecutor();

	// Connection pool
	private ClientConnectionManager connectionManager;

	/**
	 * Pooled client built on connectionManager; executePost always uses it, while executeGet uses
	 * it only for action 1000.
	 */
	private HttpClient httpClient;

	/**
	 * Shared by the pooled client and by each per-request client in executeGet, and the setters
	 * change it in place.
	 */
	private HttpParams httpParams;

	/**
	 * Only decides whether requests carry a Connection: Keep-Alive header; it stays false unless
	 * setKeepAlive is called.
	 */
	private boolean keepAlive = false;
	
	/**
	 * Code handed to alert when a request fails.
	 */
	public static final int ERROR_GET_SERVER_MSG = 0x01;

	private HttpClientExecutor() {

		// Only plain http is registered, with 80 as its default port.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		// The params are filled in before the connection manager and the client are built from
		// them.
		httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		setMaxConnections(DEFAULT_MAX_CONNECTIONS);
		setReadTimeout(AbstractUrlExecutor.DEFAULT_READ_TIMEOUT);
		setConnectTimeout(AbstractUrlExecutor.DEFAULT_CONNECT_TIMEOUT);

		connectionManager = new ThreadSafeClientConnManager(httpParams,
				schemeRegistry);

		httpClient = new DefaultHttpClient(connectionManager, httpParams);
	}

	public static HttpClientExecutor getInstance() {
		return instance;
	}

	/**
	 * Shutdown connection manager.
	 * 
	 */
	public void shutdown() {
		// Closes the pool's connections; executeGet's per-request clients have their own managers
		// and already shut those down themselves.
		connectionManager.shutdown();
	}

	/**
	 * Returns at once when no MainActivity instance is set.
	 */
	private void alert(int errorcode) {
		if (MainActivity.sMainActivity == null) {
			return;
		}
		Handler mHandle = MainActivity.sMainActivity.mHandle;
	}

	/**
	 * 是否使用wap代理上网
	 * 
	 * @return
	 */
	private boolean useWapProxy() {
		// True only for the three WAP network types reported by NetworkInfoManager; any other type
		// sends requests directly.
		int netType = NetworkInfoManager.getNetWorkType();
		if (netType == NetworkInfoManager.TYPE_CMWAP
				|| netType == NetworkInfoManager.TYPE_UNIWAP
				|| netType == NetworkInfoManager.TYPE_CTWAP) {
			return true;
		}

		return false;
	}

	/**
	 * Create a new HttpPost using passed url.
	 * 
	 * @param urlStr
	 * @return
	 * @throws Exception
	 */
	private HttpPost newHttpPost(String urlStr) throws Exception {
		HttpPost httpPost = new HttpPost(urlStr);
		httpPost.setHeader("accept", "*/*");
		if (keepAlive) {
			httpPost.setHeader("Connection", "Keep-Alive");
		}

		// These defaults are read only inside the proxy branch, which overwrites them first.
		String host = "";
		int port = 80;
		String file = "";

		if (useWapProxy()) {
			Log.d(TAG, "=============use proxy!===============");

			// A malformed string makes new URL throw, and the callers catch that as a failed
			// request.
			URL url = new URL(urlStr);
			host = url.getHost();
			// A URL without a port gives -1, so the scheme's default port stands in for it.
			port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			// getFile keeps the path with its query string, so path /a with query b=1 gives
			// /a?b=1.
			file = url.getFile();
			Log.d(TAG, "host:" + host + ", file:" + file);

			String proxyUrl = NetworkInfoManager.getProxyUrl();
			// With no proxy URL from NetworkInfoManager, the request goes out unchanged even on a
			// WAP network.
			if (proxyUrl != null) {
				// For the one proxy host matched here, the request is routed through that host as
				// an ordinary HTTP proxy via the default-proxy route parameter, and the URI is
				// left as given.
				if ("10.0.0.200"
						.equals(NetworkInfoManager.getProxyHost())) {
					Log.d(TAG, "proxy is CTWAP");
					HttpHost proxyHost = new HttpHost(
							NetworkInfoManager.getProxyHost(),
							NetworkInfoManager.getProxyPort());
					httpPost.getParams().setParameter("http.route.default-proxy", proxyHost);
					
				} else {
					// Other gateways get the request addressed to the proxy URL with the original
					// file appended, and learn the real target from X-Online-Host; for host h on
					// port 8080 with file /a?b=1, the URI becomes proxyUrl followed by /a?b=1 and
					// the header becomes h:8080.
					URL newUrl = new URL(proxyUrl + file);
					httpPost.setURI(newUrl.toURI());
					httpPost.setHeader("X-Online-Host", host + ":" + port);
				}

			}
		}

		return httpPost;
	}

	/**
	 * Create a new HttpGet using passed url.
	 * 
	 * @param urlStr
	 * @return
	 * @throws Exception
	 */
	private HttpGet newHttpGet(String urlStr) throws Exception {
		HttpGet httpGet = new HttpGet(urlStr);
		httpGet.setHeader("accept", "*/*");
		if (keepAlive) {
			httpGet.setHeader("Connection", "Keep-Alive");
		}

		String host = "";
		int port = 80;
		String file = "";
		// Same header and proxy rules as newHttpPost, applied to a GET.
		if (useWapProxy()) {
			Log.d(TAG, "=============use proxy!===============");

			URL url = new URL(urlStr);
			host = url.getHost();
			// A URL without a port gives -1, so the scheme's default port stands in for it.
			port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			file = url.getFile();
			Log.d(TAG, "host:" + host + ", file:" + file);
			String proxyUrl = NetworkInfoManager.getProxyUrl();
			if (proxyUrl != null) {
				if ("10.0.0.200"
						.equals(NetworkInfoManager.getProxyHost())) {
					Log.d(TAG, "proxy is CTWAP");
					HttpHost proxyHost = new HttpHost(
							NetworkInfoManager.getProxyHost(),
							NetworkInfoManager.getProxyPort());
					httpGet.getParams().setParameter("http.route.default-proxy", proxyHost);
				} else {
					URL newUrl = new URL(proxyUrl + file);
					httpGet.setURI(newUrl.toURI());
					httpGet.setHeader("X-Online-Host", host + ":" + port);
				}

			}
		}
		
		return httpGet;
	}

	/**
	 * Returns the body as a string only on status 200; other statuses and failures give null, and
	 * only failures reach alert.
	 */
	@Override
	public String executePost(String urlStr, Map<String, String> params) {

		HttpPost httpPost = null;
		try {
			httpPost = newHttpPost(urlStr);

			// A null or empty map sends the POST without a body.
			if (params != null && params.size() > 0) {
				Set<Map.Entry<String, String>> entries = params.entrySet();
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : entries) {
					nvps.add(new BasicNameValuePair(entry.getKey(), entry
							.getValue()));
				}

				// Pairs are form-encoded as UTF-8 in the map's iteration order.
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			}

			HttpResponse httpResponse = httpClient.execute(httpPost);
			System.out.println("HttpPost httpResponse : " + httpResponse);
			System.out.println("HttpPost httpResponse.getStatusLine : "
					+ httpResponse.getStatusLine());

			String strResult = null;
			if (httpResponse != null) {
				StatusLine statusLine = httpResponse.getStatusLine();
				if (statusLine != null) {
					int responseCode = statusLine.getStatusCode();
					Log.d(TAG, "HttpPost responseCode: " + responseCode);
					if (responseCode == 200) {
						// EntityUtils.toString decodes with the entity's declared charset, or
						// ISO-8859-1 when none is given.
						strResult = EntityUtils.toString(httpResponse
								.getEntity());
					} else if (httpResponse.getEntity() != null) {
						// Reading the body to its end releases the pooled connection.
						httpResponse.getEntity().consumeContent();
					}

				}
			}
			// Returning here skips alert, so non-200 replies are not reported through it.
			return strResult;

		} catch (Exception e) {
			e.printStackTrace();
			if (httpPost != null) {
				// abort gives up the request's connection so the pool is not left holding it.
				httpPost.abort();
			}
		}

		alert(ERROR_GET_SERVER_MSG);
		
		return null;
	}

	/**
	 * Only action 1000 goes through the pooled client; every other action gets a fresh
	 * DefaultHttpClient with the shared params, shut down once its request ends. Non-200 returns
	 * null, while a failure aborts and throws HttpExecutorException.
	 */
	@Override
	public byte[] executeGet(String urlStr, int action) {

		HttpGet httpGet = null;
		HttpClient client = null;
		try {
			httpGet = newHttpGet(urlStr);

			// image requests share the pooled client
			if (action == 1000) {
				client = httpClient;
			} else {
				// This client gets its own connection manager rather than the pool, so the
				// total-connection limit does not cover it; the finally block shuts it down.
				client = new DefaultHttpClient(httpParams);
			}
			
			HttpResponse httpResponse = client.execute(httpGet);
			Tools.debug(TAG, "HttpGet httpResponse : " + httpResponse);
			Tools.debug(TAG, "HttpGet httpResponse.getStatusLine : "
					+ httpResponse.getStatusLine());

			byte[] resData = null;
			if (httpResponse != null) {
				StatusLine statusLine = httpResponse.getStatusLine();
				if (statusLine != null) {
					int responseCode = statusLine.getStatusCode();
					Tools.debug(TAG, "HttpGet responseCode: " + responseCode);
					if (responseCode == 200) {
						// toByteArray reads the whole body into memory.
						resData = EntityUtils.toByteArray(httpResponse
								.getEntity());
					} else if (httpResponse.getEntity() != null) {
						// Reading the body to its end releases the pooled connection.
						httpResponse.getEntity().consumeContent();
					}

				}
			}
			return resData;

		} catch (Exception e) {
			Tools.debug("executeGet exception");
			e.printStackTrace();
			if (httpGet != null) {
				httpGet.abort();
			}
			
			alert(ERROR_GET_SERVER_MSG);

			// GetTask catches this and reports the failure to the UI as MSG_SC_ERROR.
			throw new HttpExecutorException();
		} finally {
			// Only the per-request client is shut down, because the pooled one serves later
			// requests.
			if (client != null && client != httpClient) {
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Bounds the wait for a connection to be set up, in milliseconds.
	 */
	@Override
	public void setConnectTimeout(int milliSecond) {
		HttpConnectionParams.setConnectionTimeout(httpParams, milliSecond);
	}

	/**
	 * Affects only requests built after the call, since newHttpGet and newHttpPost read the flag
	 * when they build each request.
	 */
	@Override
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;

	}

	/**
	 * Writes the pool-wide total into the shared params.
	 */
	@Override
	public void setMaxConnections(int maxConnections) {
		ConnManagerParams.setMaxTotalConnections(httpParams, maxConnections);
	}

	/**
	 * Always throws UnsupportedOperationException, and the constructor does not call it.
	 */
	@Override
	public void setMaxConnectionsPerHost(int maxHostConnections) {
		throw new UnsupportedOperationException();
	}

	/**
	 * ConnManagerParams.setTimeout bounds the wait for a free pooled connection, and the socket
	 * timeout the wait for each read of a reply, both in milliseconds.
	 */
	@Override
	public void setReadTimeout(int milliSecond) {
		ConnManagerParams.setTimeout(httpParams, milliSecond);
		HttpConnectionParams.setSoTimeout(httpParams, milliSecond);

	}
	
	/**
	 * Unchecked and thrown by executeGet after a failed request; as an inner class, it can only be
	 * created with an enclosing HttpClientExecutor.
	 */
	public class HttpExecutorException extends RuntimeException {
		String detail;
	    
	}
}
