/*
 * Round-trips text through standard Base64, using UTF-8 for the bytes in both directions.
 */
package io.utils;

import java.nio.charset.StandardCharsets;

public class Base64
{
	public static String encodeString(String s)
	{
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeString(String s)
	{
		// Malformed Base64 input throws IllegalArgumentException.
		return new String(java.util.Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}
}
