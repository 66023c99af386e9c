/*
 * Helpers for first-start default settings, the zone-name rule and the text of the peer status
 * listing.
 */
package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class zutils
{
	public static void initialzenconfigsetup(Platform platform, IOLogger log)
	{
		// Defaults are written only when no settings file exists; an existing file is left as it
		// is, even if it is incomplete.
		if (new File(platform.getcachestoragedirectory() + "settings").exists())
			return;
		log.info("First start, writing default settings.");
		platform.setdisplayname(System.getProperty("user.name"));
		platform.setemail("");
		platform.setport(1123);
		platform.setminpeersperzone(3);
		platform.setmaxpeers(20);
		platform.setdebugging(false);
	}

	public static boolean isvalidzone(String zone)
	{
		// Allows 1 to 60 characters, each a lowercase letter, an underscore or a hyphen; digits,
		// spaces and capitals fail.
		return zone != null && zone.matches("[a-z_-]{1,60}");
	}

	public static Ret getzenstatusaslist(Platform platform, IOLogger log, ArrayList<String> list)
	{
		// The table is keyed by the cache directory, so the same string must have been passed to
		// FindPeers as cfgpath.
		Map<String, String[]> connected = FindPeers.getconnected(platform.getcachestoragedirectory());
		if (connected == null)
			return Ret.r(log, "Peer finding is not running.");
		for (Map.Entry<String, String[]> e : new TreeMap<String, String[]>(connected).entrySet())
			list.add(e.getValue()[0] + " " + e.getKey() + " zones: " + e.getValue()[1]);
		// Null means success; a Ret is returned only on failure.
		return null;
	}
}
