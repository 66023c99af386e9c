/*
 * Keeps node state as files under a cache storage directory supplied by the subclass, with each
 * file name appended to that path directly. Settings live in a properties file named settings,
 * which is reread on every get and rewritten whole on every save. One-a-line lists such as zones
 * and peers are read trimmed, with blank lines dropped. Read and write failures are logged through
 * Ret and give empty or unchanged results instead of throwing.
 */
package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.TreeSet;

/**
 * What the program keeps in its cache storage directory: settings, zones and other one-a-line lists, and the pid.
 */
public abstract class Platform
{
	/**
	 * Null means no parameters were given, and then hasparam answers false for everything.
	 */
	public static String[] cmdlineparams = null;

	protected IOLogger log = null;
	/**
	 * Cached zone set; it stays null until the first load, and getzonelist loads it lazily.
	 */
	private HashSet<String> zones = null;

	public static boolean hasparam(String param)
	{
		if (cmdlineparams == null)
			return false;
		// The match is exact and case-sensitive.
		for (String s : cmdlineparams)
			if (s.equals(param))
				return true;
		return false;
	}

	public abstract String getcachestoragedirectory();

	public abstract boolean iamzendemic();

	public void setlog(IOLogger log)
	{
		this.log = log;
	}

	public String getlogfile()
	{
		return getcachestoragedirectory() + "galnevan.log";
	}

	/**
	 * path and name are joined as given, and the file holds the process id as its only line.
	 */
	public void writepidfile(String path, String name)
	{
		write(path + name, java.util.List.of("" + ProcessHandle.current().pid()));
	}

	public ArrayList<String> readlines(String name)
	{
		ArrayList<String> lines = new ArrayList<String>();
		File f = new File(getcachestoragedirectory() + name);
		// A missing file gives an empty list, not an error.
		if (!f.exists())
			return lines;
		try
		{
			for (String s : Files.readAllLines(f.toPath()))
				if (s.trim().length() > 0)
					lines.add(s.trim());
		}
		catch (IOException e)
		{
			Ret.r(log, "Unable to read " + f + ": " + e.getMessage());
		}
		return lines;
	}

	public void writelines(String name, Collection<String> lines)
	{
		write(getcachestoragedirectory() + name, lines);
	}

	private void write(String f, Collection<String> lines)
	{
		try
		{
			// With no options, Files.write creates or truncates the file and writes each entry as
			// a UTF-8 line.
			Files.write(Paths.get(f), lines);
		}
		catch (IOException e)
		{
			Ret.r(log, "Unable to write " + f + ": " + e.getMessage());
		}
	}

	private Properties getsettings()
	{
		Properties p = new Properties();
		try (FileReader r = new FileReader(getcachestoragedirectory() + "settings"))
		{
			p.load(r);
		}
		catch (IOException e)
		{
		}
		return p;
	}

	protected String getsetting(String key)
	{
		// An absent key gives an empty string.
		return Utils.safetrim(getsettings().getProperty(key));
	}

	/**
	 * Synchronized so concurrent saves on this instance don't overwrite each other's keys in the
	 * read-modify-write.
	 */
	protected synchronized void savesetting(String key, String value)
	{
		Properties p = getsettings();
		p.setProperty(key, value);
		try (FileWriter w = new FileWriter(getcachestoragedirectory() + "settings"))
		{
			// store rewrites the whole file, with escaping and a header comment line.
			p.store(w, "galnevan settings");
		}
		catch (IOException e)
		{
			Ret.r(log, "Unable to save setting " + key + ": " + e.getMessage());
		}
	}

	public void getzonelistfromdisk(IOLogger log)
	{
		// Replaces the cache with a fresh set read from the zones file.
		zones = new HashSet<String>(readlines("zones"));
	}

	public HashSet<String> getzonelist(IOLogger log)
	{
		if (zones == null)
			getzonelistfromdisk(log);
		return zones;
	}

	public void savezonelist(IOLogger log, HashSet<String> zones)
	{
		// The file is written sorted, but the cache keeps the caller's set object itself.
		writelines("zones", new TreeSet<String>(zones));
		this.zones = zones;
	}

	public String getdisplayname()
	{
		return getsetting("displayname");
	}

	public void setdisplayname(String name)
	{
		savesetting("displayname", name);
	}

	public String getemail()
	{
		return getsetting("email");
	}

	public void setemail(String email)
	{
		savesetting("email", email);
	}

	public int getlistenport()
	{
		// The numeric getters return 0 when a setting is missing or not a number; a maxpeers of 0
		// makes FindPeers treat the table as full.
		return Utils.val(getsetting("port"), 0);
	}

	public void setport(int port)
	{
		savesetting("port", "" + port);
	}

	public int getminpeersperzone()
	{
		return Utils.val(getsetting("minpeersperzone"), 0);
	}

	public void setminpeersperzone(int min)
	{
		savesetting("minpeersperzone", "" + min);
	}

	public int getmaxpeers()
	{
		return Utils.val(getsetting("maxpeers"), 0);
	}

	public void setmaxpeers(int max)
	{
		savesetting("maxpeers", "" + max);
	}

	public boolean getdebugging()
	{
		// Only "true", in any letter case, reads as on.
		return Utils.boolify(getsetting("debugging"));
	}

	public void setdebugging(boolean debugging)
	{
		savesetting("debugging", Utils.unboolify(debugging));
	}
}
