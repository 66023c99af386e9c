/*
 * Runs the console's main-page commands and loads the data the main page shows. process sets the
 * sub page to the main page, sends the command to at most one handler (main and unknown commands
 * do nothing), and then postprocessing loads the zones, name, email, port, connection limits,
 * debugging flag and registered apps into request attributes. Handlers report bad input by setting
 * the error-string attribute and returning without saving anything, so the page still renders and
 * shows the message; process itself always returns null. Zone edits call getzonelistfromdisk
 * before reading, changing and saving the set.
 */
package net.galnevan.console;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

import net.galnevan.Platform;
import net.galnevan.appregistration;
import net.galnevan.zutils;

public class MainFunctions
{
	public static Ret process(Platform platform, HttpServletRequest request, HashMap<String, String> jsp_to_java_params, IOLogger log,
			String command, HashMap<String, String> state)
	{
		// Set before dispatch so that postprocessing loads the main page; no handler in this class
		// changes it, so the page data is loaded on every call.
		state.put(ConsoleDefs.OUTPUT_SUBPAGE, ConsoleDefs.SUBPAGE_MAIN);
		if (command.equals(ConsoleDefs.CMD_MAIN))
			;
		else if (command.equals(ConsoleDefs.CMD_ADDZONE))
			addzone(platform, request, jsp_to_java_params, state, log);
		else if (command.equals(ConsoleDefs.CMD_DELETEZONE))
			deletezone(platform, request, jsp_to_java_params, state, log);
		else if (command.equals(ConsoleDefs.CMD_UPDATE_NAME_EMAIL))
			updatenameemail(platform, request, jsp_to_java_params, state, log);
		else if (command.equals(ConsoleDefs.CMD_UPDATE_PORT))
			updateport(platform, request, jsp_to_java_params, state, log);
		else if (command.equals(ConsoleDefs.CMD_UPDATE_CONNECTIONS))
			updateconnections(platform, request, jsp_to_java_params, state, log);
		else if (command.equals(ConsoleDefs.CMD_UPDATE_DEBUGGING))
			updatedebugging(platform, request, jsp_to_java_params, state, log);
		else if (command.equals(ConsoleDefs.CMD_DELETE_REGISTERED_APP))
			deleteregisteredapp(platform, request, jsp_to_java_params, state, log);


		return postprocessing(platform, request, jsp_to_java_params, state, log);
	}

	private static Ret postprocessing(Platform platform, HttpServletRequest request, HashMap<String, String> jsp_to_java_params, HashMap<String, String> state, IOLogger log)
	{
		if (Utils.safetrim(state.get(ConsoleDefs.OUTPUT_SUBPAGE)).equals(ConsoleDefs.SUBPAGE_MAIN))
			loadmainpage(platform, request, jsp_to_java_params, state, log);
		return null;
	}

	private static void loadmainpage(Platform platform, HttpServletRequest request, HashMap<String, String> jsp_to_java_params,
			HashMap<String, String> state, IOLogger log)
	{
		// The zone set is read from a HashSet, so the order of the displayed list is not fixed and
		// can differ between requests.
		platform.getzonelistfromdisk(log);
		HashSet<String> zones = platform.getzonelist(log);
		ArrayList<String> szones = new ArrayList<String>(zones);
    request.setAttribute(ConsoleDefs.JSP_DISPLAY_ZONE_LIST, szones);

    String name = platform.getdisplayname();
    String email = platform.getemail();
    request.setAttribute(ConsoleDefs.JSP_DISPLAY_NAME, name);
    request.setAttribute(ConsoleDefs.JSP_DISPLAY_EMAIL, email);

		int port = platform.getlistenport();
		// Numbers are handed to the page as strings.
		request.setAttribute(ConsoleDefs.JSP_DISPLAY_PORT, "" + port);

		int minconn = platform.getminpeersperzone();
		int maxconn = platform.getmaxpeers();
		request.setAttribute(ConsoleDefs.JSP_DISPLAY_MIN_CONNECTIONS, "" + minconn);
		request.setAttribute(ConsoleDefs.JSP_DISPLAY_MAX_CONNECTIONS, "" + maxconn);
		
		boolean debugging = platform.getdebugging();
		request.setAttribute(ConsoleDefs.JSP_DISPLAY_DEBUGGING, Utils.unboolify(debugging));
		
		appregistration ar = new appregistration(log, platform);
		ArrayList<String> display_apps = new ArrayList<String>();
		ar.getregisteredapplist(display_apps);
		request.setAttribute(ConsoleDefs.JSP_DISPLAY_REGISTERED_APPS, display_apps);
	}

	private static void addzone(Platform platform, HttpServletRequest request, HashMap<String, String> jsp_to_java_params,
			HashMap<String, String> state, IOLogger log)
	{
		// Lower-cased before validation, so "Zone-A" is checked and stored as "zone-a"; adding a
		// zone that already exists leaves the set unchanged, but it is still saved.
		String zone = Utils.safetrim(jsp_to_java_params.get(ConsoleDefs.TXT_ADDZONENAME)).toLowerCase();
		if (!zutils.isvalidzone(zone))
		{
			request.setAttribute(ConsoleDefs.OUTTOJSP_ERRORSTRING, "Invalid zone name. Must be max 60 characters, a-z, hyphen and underscore only, no spaces.");
			return;
		}
		platform.getzonelistfromdisk(log);
		HashSet<String> zones = platform.getzonelist(log);
		zones.add(zone);
		platform.savezonelist(log, zones);
	}
	
	private static void deletezone(Platform platform, HttpServletRequest request, HashMap<String, String> jsp_to_java_params,
			HashMap<String, String> state, IOLogger log)
	{
		String zone = Utils.safetrim(jsp_to_java_params.get(ConsoleDefs.TXT_ZONELISTSELECT)).toLowerCase();
		// An empty selection is rejected; a zone that is not in the set is simply not removed, and
		// the unchanged set is saved.
		if (zone.length() == 0)
		{
			request.setAttribute(ConsoleDefs.OUTTOJSP_ERRORSTRING, "You must select a zone to delete.");
			return;
		}
		platform.getzonelistfromdisk(log);
		HashSet<String> zones = platform.getzonelist(log);
		zones.remove(zone);
		platform.savezonelist(log, zones);
	}

	private static void updatenameemail(Platform platform, HttpServletRequest request, HashMap<String, String> jsp_to_java_params,
			HashMap<String, String> state, IOLogger log)
	{
		String name = Utils.safetrim(jsp_to_java_params.get(ConsoleDefs.TXT_NAME));
		String email = Utils.safetrim(jsp_to_java_params.get(ConsoleDefs.TXT_EMAIL));
		// Both fields must be non-empty after trimming; the name is checked first, so when both
		// are blank only the name error is shown.
		if (name.length() == 0)
		{
			request.setAttribute(ConsoleDefs.OUTTOJSP_ERRORSTRING, "Name can not be blank.");
			return;
		}
		if (email.length() == 0)
		{
			request.setAttribute(ConsoleDefs.OUTTOJSP_ERRORSTRING, "Email can not be blank.");
			return;
		}
		platform.setdisplayname(name);
		platform.setemail(email);
	}

	private static void updateport(Platform platform, HttpServletRequest request, HashMap<String, String> jsp_to_java_params,
			HashMap<String, String> state, IOLogger log)
	{
		String port = Utils.safetrim(jsp_to_java_params.get(ConsoleDefs.TXT_PORT));
		// Missing or non-numeric input becomes 0 and is rejected; 1024 is also rejected, while
		// 1025 is accepted.
		int iport = Utils.val(port,  0);
		if (iport <= 1024)
		{
			request.setAttribute(ConsoleDefs.OUTTOJSP_ERRORSTRING, "You must select a port number > 1024");
			return;
		}
		platform.setport(iport);
	}

	private static void updateconnections(Platform platform, HttpServletRequest request, HashMap<String, String> jsp_to_java_params,
			HashMap<String, String> state, IOLogger log)
	{
		String mins = Utils.safetrim(jsp_to_java_params.get(ConsoleDefs.TXT_MINCONNECTIONS));
		String maxs = Utils.safetrim(jsp_to_java_params.get(ConsoleDefs.TXT_MAXCONNECTIONS));
		int min = Utils.val(mins, 0);
		int max = Utils.val(maxs, 0);
		// Requires min of at least 1 and max of at least min: min 3 with max 2 is rejected, min 3
		// with max 3 is accepted; both values are saved only after both checks pass.
		if (min < 1)
		{
			request.setAttribute(ConsoleDefs.OUTTOJSP_ERRORSTRING, "Minimum connections per zone must be at least 1");
			return;
		}
		if (max < min)
		{
			request.setAttribute(ConsoleDefs.OUTTOJSP_ERRORSTRING, "Maximum connections can not be less than minimum connections");
			return;
		}
		platform.setminpeersperzone(min);
		platform.setmaxpeers(max);
	}
	
	private static void updatedebugging(Platform platform, HttpServletRequest request, HashMap<String, String> jsp_to_java_params,
			HashMap<String, String> state, IOLogger log)
	{
		String dbgs = Utils.safetrim(jsp_to_java_params.get(ConsoleDefs.TXT_DEBUGGING));
		// The submitted text is converted to a flag by Utils.boolify and saved without further
		// checks.
		platform.setdebugging(Utils.boolify(dbgs));
	}

	private static void deleteregisteredapp(Platform platform, HttpServletRequest request, HashMap<String, String> jsp_to_java_params,
			HashMap<String, String> state, IOLogger log)
	{
		// The application to remove is taken from the generic dat1 parameter.
		String app = Utils.safetrim(jsp_to_java_params.get(ConsoleDefs.TXT_DAT1));
		appregistration r = new appregistration(log, platform);
		r.unregisterspecificapplicationandgroup(app);
	}
}
