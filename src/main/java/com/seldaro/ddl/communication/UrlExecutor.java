package com.seldaro.ddl.communication;

import java.util.Map;

/**
 * HttpClient request method wrapper.
 * 
 * <p>
 * Set the read timeout, connection timeout and keep-alive as needed, then use
 * the get/post methods to do the request and get the response.
 * </p>
 * 
 */
public interface UrlExecutor {

	/**
	 * 
	 * @param url
	 * @param params
	 * @return strResult
	 */
	public String executePost(String url, Map<String, String> params);

	/**
	 * 
	 * @param url
	 * @param type
	 * @return response data
	 */
	public byte[] executeGet(String url, int type);

	/**
	 * Set the ReadTimeout properties.
	 * 
	 * @param millisecond
	 *            milliseconds
	 */
	public void setReadTimeout(int millisecond);

	/**
	 * Set the ConnectTimeout parameters.
	 * 
	 * @param millisecond
	 *            milliseconds
	 */
	public void setConnectTimeout(int millisecond);

	/**
	 * Keep-alive.
	 * 
	 * <p>
	 * Note this option has dependence on HTTP/1.1.
	 * </p>
	 * 
	 * @param keepAlive
	 *            true (keeps alive), false (default)
	 */
	public void setKeepAlive(boolean keepAlive);

	/**
	 * Set max connections.
	 * 
	 * @param maxConnection
	 */
	public void setMaxConnections(int maxConnection);

	/**
	 * Set max connection per host.
	 * 
	 * @param maxConnectionPerHost
	 */
	public void setMaxConnectionsPerHost(int maxConnectionPerHost);
}
