/*
 * Derives a picture's cache file name from its URL.
 */
package com.seldaro.ddl.common;

/**
 * Small helpers shared by the data and communication code.
 */
public class Util {

	/**
	 * The picture's file name, the last part of the URL's path, which keys the picture cache;
	 * "http://host/pic/a.png?x=1" gives "a.png". A null or empty url gives "".
	 */
	public static String getPicNameByUrlPath(String url) {
		if (url == null || url.length() == 0) {
			return "";
		}
		String path = url;
		try {
			// getPath drops the scheme, host and query. When there is no slash, lastIndexOf gives
			// -1 and the whole path is kept.
			path = new java.net.URL(url).getPath();
		} catch (java.net.MalformedURLException e) {
			// not a URL: its own text is taken as the path
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
