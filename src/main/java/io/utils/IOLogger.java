/*
 * Writes timestamped log lines tagged with the prefix, the level and the thread name, either to
 * standard output or appended to a file that is reopened for each line.
 */
package io.utils;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IOLogger
{
	private String logfile;
	private String prefix;

	// every level is written, whatever loglevel says
	public IOLogger(String logfile, int loglevel, String prefix)
	{
		this.logfile = logfile;
		this.prefix = prefix;
	}

	public void info(String s)
	{
		write("INFO", s);
	}

	public void debug(String s)
	{
		write("DEBUG", s);
	}

	public void error(String s)
	{
		write("ERROR", s);
	}

	/**
	 * Synchronized so lines from different threads using this logger are written one at a time.
	 */
	private synchronized void write(String level, String s)
	{
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + prefix + " " + level + " [" + Thread.currentThread().getName() + "] " + s;
		// The literal name stdout sends lines to the console instead of a file.
		if (logfile.equals("stdout"))
		{
			System.out.println(line);
			return;
		}
		try (PrintWriter pw = new PrintWriter(new FileWriter(logfile, true)))
		{
			pw.println(line);
		}
		catch (Exception e)
		{
			// If the log file cannot be opened, the line goes to standard error instead.
			System.err.println(line);
		}
	}
}
