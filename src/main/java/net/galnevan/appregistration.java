/*
 * Lists registered applications and removes one by rewriting the registeredapps line file through
 * Platform.
 */
package net.galnevan;

import io.utils.IOLogger;

import java.util.ArrayList;

/**
 * The registered applications, one "application group" entry a line in the file registeredapps.
 */
public class appregistration
{
	private static final String APPFILE = "registeredapps";

	private IOLogger log;
	private Platform platform;

	public appregistration(IOLogger log, Platform platform)
	{
		this.log = log;
		this.platform = platform;
	}

	/**
	 * Appends to the caller's list rather than replacing its contents.
	 */
	public void getregisteredapplist(ArrayList<String> list)
	{
		list.addAll(platform.readlines(APPFILE));
	}

	public void unregisterspecificapplicationandgroup(String entry)
	{
		ArrayList<String> apps = platform.readlines(APPFILE);
		// Removes only the first entry equal to the given text after read trimming; the file is
		// rewritten only when something was removed.
		if (apps.remove(entry))
		{
			platform.writelines(APPFILE, apps);
			log.info("Unregistered application: " + entry);
		}
	}
}
