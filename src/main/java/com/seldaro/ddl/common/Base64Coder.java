package com.seldaro.ddl.common;

import java.util.Arrays;
import java.util.Base64;

/**
 * Standard Base64, as the server protocol carries it.
 */
public class Base64Coder {

	/**
	 * Encodes the first len bytes of in.
	 */
	public static char[] encode(byte[] in, int len) {
		return Base64.getEncoder().encodeToString(Arrays.copyOf(in, len)).toCharArray();
	}

	/**
	 * Throws IllegalArgumentException when s is not Base64.
	 */
	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
