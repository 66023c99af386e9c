/*
 * Handles console commands whose output is a bare JSP section rather than a full page. process
 * returns null both for commands it does not recognise and for commands that succeed, so the
 * servlet treats only a non-null Ret as a failure.
 */
package net.galnevan.console;

import io.utils.IOLogger;
import io.utils.Ret;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnevan.Platform;
import net.galnevan.zutils;

public class AjaxHandlers
{
	public static Ret process(Platform platform, HttpServletRequest request, HttpServletResponse response, HashMap<String, String> jsp_to_java_params, IOLogger log, String command, HashMap<String, String> state)
	{
		if (command.equals(ConsoleDefs.CMD_SHOWZENSTATUS))
			return loadzenstatusinformation(log, platform, request, state);
		return null;
	}
	
	private static Ret loadzenstatusinformation(IOLogger log, Platform platform, HttpServletRequest request, HashMap<String, String> state)
	{
		ArrayList<String> dcl = new ArrayList<String>();
		Ret r = zutils.getzenstatusaslist(platform, log, dcl);
		// A Ret from zutils means failure; nothing is set on the request, and the servlet then
		// includes the error section.
		if (r != null)
			return r;
    request.setAttribute(ConsoleDefs.JSP_DISPLAY_CONNETED_LIST, dcl);
    // Points the output section at the zen info JSP, which the servlet then includes on its own.
    state.put(ConsoleDefs.OUTPUT_SECTION, ConsoleDefs.JSP_ZEN_INFO);
		return null;
	}
}
