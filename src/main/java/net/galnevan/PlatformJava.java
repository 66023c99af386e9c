package net.galnevan;

import io.utils.IOLogger;
import io.utils.Utils;

import java.io.File;

public class PlatformJava extends Platform
{
	private String cachedir;

	public PlatformJava(IOLogger log)
	{
		setlog(log);
		// the folder the program starts in, unless the galnevan.dir property names another
		cachedir = new File(System.getProperty("galnevan.dir", System.getProperty("user.dir"))).getAbsolutePath() + File.separator;
	}

	public String getcachestoragedirectory()
	{
		return cachedir;
	}

	public boolean iamzendemic()
	{
		return false;
	}

	public int getconsoleport()
	{
		return Utils.val(getsetting("consoleport"), 0);
	}
}
