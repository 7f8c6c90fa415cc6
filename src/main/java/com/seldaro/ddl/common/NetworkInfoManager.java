/*
 * Classifies the active connection by its access point name, read through ConnectivityManager, and
 * builds a proxy URL from android.net.Proxy's default host and port. Both read live system state
 * on every call and keep nothing.
 */
package com.seldaro.ddl.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import com.seldaro.ddl.MainActivity;

/**
 * The active network and its proxy, read from the system's connectivity and proxy settings.
 */
public class NetworkInfoManager {
	/** The WAP access points, whose requests go through the carrier's proxy. */
	public static final int TYPE_CMWAP = 1;
	public static final int TYPE_UNIWAP = 16;
	public static final int TYPE_CTWAP = 64;
	/** Any other network, or none. */
	public static final int TYPE_OTHER = 0;

	/**
	 * The type of the active mobile access point, from its name; TYPE_OTHER for Wi-Fi, a direct
	 * access point or no network.
	 */
	public static int getNetWorkType() {
		// Without the activity there is no Context to reach the connectivity service, so the
		// answer falls back to TYPE_OTHER.
		if (MainActivity.sMainActivity == null) {
			return TYPE_OTHER;
		}
		ConnectivityManager cm = (ConnectivityManager) MainActivity.sMainActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE || info.getExtraInfo() == null) {
			return TYPE_OTHER;
		}
		// Lower-casing lets the prefixes match whatever the case of the name. Both uniwap and
		// 3gwap map to TYPE_UNIWAP.
		String apn = info.getExtraInfo().toLowerCase();
		if (apn.startsWith("cmwap")) {
			return TYPE_CMWAP;
		} else if (apn.startsWith("uniwap") || apn.startsWith("3gwap")) {
			return TYPE_UNIWAP;
		} else if (apn.startsWith("ctwap")) {
			return TYPE_CTWAP;
		}
		return TYPE_OTHER;
	}

	/**
	 * "http://host:port" of the system's proxy, null when none is set.
	 */
	public static String getProxyUrl() {
		String host = getProxyHost();
		// With no default proxy host, null is returned and the port is never read.
		if (host == null) {
			return null;
		}
		return "http://" + host + ":" + getProxyPort();
	}

	public static String getProxyHost() {
		return Proxy.getDefaultHost();
	}

	public static int getProxyPort() {
		return Proxy.getDefaultPort();
	}
}
