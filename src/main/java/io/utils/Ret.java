/*
 * Carries an error message that is logged when it is created, or printed to standard error when no
 * logger is given.
 */
package io.utils;

public class Ret
{
	private String msg;

	private Ret(String msg)
	{
		this.msg = msg;
	}

	public static Ret r(IOLogger log, String msg)
	{
		if (log == null)
			System.err.println(msg);
		else
			log.error(msg);
		return new Ret(msg);
	}

	public String getappmsg()
	{
		return msg;
	}

	public String geterrmsg()
	{
		return msg;
	}
}
