/*
 * Converts bytes to and from Base64 through android.util.Base64. decode first checks the input
 * against the standard alphabet, with at most two '=' at the end.
 */
package com.seldaro.ddl.common;

import android.util.Base64;

/**
 * Standard Base64, as the server protocol carries it.
 */
public class Base64Coder {

	/**
	 * Encodes the first len bytes of in.
	 */
	public static char[] encode(byte[] in, int len) {
		// NO_WRAP keeps the output on one line, with no line breaks.
		return Base64.encodeToString(in, 0, len, Base64.NO_WRAP).toCharArray();
	}

	/**
	 * Throws IllegalArgumentException when s is not Base64.
	 */
	public static byte[] decode(String s) {
		// android.util.Base64 would skip characters outside the alphabet, so they are refused here
		if (!s.matches("[A-Za-z0-9+/]*={0,2}")) {
			throw new IllegalArgumentException("not Base64");
		}
		return Base64.decode(s, Base64.NO_WRAP);
	}
}
