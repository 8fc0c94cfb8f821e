package com.solrovia.utils;

public class Base64 {

	// Standard Base64 with padding.
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

}
