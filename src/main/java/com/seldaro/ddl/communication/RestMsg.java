/*
 * Holds the fields of one request, set once in the constructor and read through getters. Nothing
 * here checks or copies them, so the params map stays the caller's own object.
 */
package com.seldaro.ddl.communication;

import java.util.Map;

/**
 * One request for RestClient: the action (a protocol command, or 1000 for a picture), its URL,
 * the form parameters of a POST, and the protocol object that the reply is decoded into.
 */
public class RestMsg {
	private final int action;
	private final String url;
	private final Map<String, String> params;
	private final Object protocolControl;

	public RestMsg(int action, String url, Map<String, String> params, Object protocolControl) {
		this.action = action;
		this.url = url;
		this.params = params;
		this.protocolControl = protocolControl;
	}

	public int getAction() {
		return action;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public Object getProtocolControl() {
		return protocolControl;
	}
}
