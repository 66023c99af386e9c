/*
 * Small string helpers: turning a stack trace into text, null-tolerant trimming, and lenient int
 * and boolean parsing.
 */
package io.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils
{
	public static String getstacktrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String safetrim(String s)
	{
		if (s == null)
			return "";
		return s.trim();
	}

	/**
	 * Trims first, so " 42 " gives 42, while null, empty or non-numeric text gives def.
	 */
	public static int val(String s, int def)
	{
		try
		{
			return Integer.parseInt(safetrim(s));
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	public static boolean boolify(String s)
	{
		// Only "true", in any letter case, gives true; null and any other text give false.
		return safetrim(s).equalsIgnoreCase("true");
	}

	public static String unboolify(boolean b)
	{
		return b ? "true" : "false";
	}
}
