/*
 * Serves every console request, GET and POST alike, along one path. process_params collects the
 * parameters and decodes the carried state, AjaxHandlers gets the first try and causes a bare
 * error section to be rendered when it fails, and otherwise MainFunctions runs the command and
 * loads the page data. The state map passes through all of them and decides the output: an allowed
 * section name is included by itself, JSP_NONE renders nothing, and otherwise the base page is
 * included with the chosen sub page. The state is re-encoded into a request attribute so the page
 * can send it back on the next request.
 */
package net.galnevan.console;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnevan.PlatformJava;
import net.galnevan.Galnevan;

/**
 * Servlet implementation class Consoleservlet
 */
public class Consoleservlet extends HttpServlet implements Servlet
{
	static final long serialVersionUID = 1L;

	/**
	 * When true, process_params also logs all headers and attributes of each request; false by
	 * default.
	 */
	public static boolean debugmode = false;

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Exceptions are passed to Ret.r and not rethrown, so the client receives whatever had
		// been written before the failure.
		try
		{
			process(request, response);
		}
		catch (Exception e)
		{
			Ret.r(Galnevan.log, "Unable to process request: " + e.getMessage());
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			process(request, response);
		}
		catch (Exception e)
		{
			Ret.r(Galnevan.log, "Unable to process request: " + e.getMessage());
		}
	}

	private void process(HttpServletRequest request, HttpServletResponse response)
	{
		IOLogger log = Galnevan.log;

		ArrayList<Object> params = new ArrayList<Object>();
		process_params(request, log, params);

		HashMap<String, String> jsp_to_java_params;
		HashMap<String, String> state = null;
		String command;
		String invalue;

		// Reads the four entries back in the order process_params adds them: parameter map, state
		// map, raw state string, command; changing the order on either side breaks these casts.
		int i = 0;
		jsp_to_java_params = (HashMap<String, String>) params.get(i++);
		state = (HashMap<String, String>) params.get(i++);
		invalue = (String) params.get(i++);
		command = (String) params.get(i++);

		String ip = request.getRemoteAddr();
		log.info("Incoming request from: " + ip + "");

		PlatformJava platform = new PlatformJava(log);

		try
		{
			// A missing cmd parameter arrives as "" and is treated as the main command.
			if (command.length() == 0)
				command = ConsoleDefs.CMD_MAIN;

			{
				// A non-null Ret means the command failed; only the error section is included, and
				// MainFunctions is skipped.
				Ret ret = AjaxHandlers.process(platform, request, response, jsp_to_java_params, log, command, state);
				if (ret != null)
				{
					String dest = ConsoleDefs.JSP_ERRORSECTION;
					log.debug("Including jsp section: " + dest);
					ServletContext context = request.getSession().getServletContext();
					RequestDispatcher rd = context.getRequestDispatcher("/" + dest);
					rd.include(request, response);
					log.debug("Back from include jsp section.");
					return;
				}
			}

			{
				// Also runs after a successful AjaxHandlers command, so the main page data is
				// loaded every time; a failure here switches the sub page to the error page.
				Ret ret = MainFunctions.process(platform, request, jsp_to_java_params, log, command, state);
				if (ret != null)
					errorpage(request, log, state, ret);
			}

			// Encoded after the handlers have run, so any changes they made to the state are
			// carried back to the page.
			request.setAttribute(ConsoleDefs.OUTTOJSP_STATESTR, State.encodestate(state));
			request.setAttribute(ConsoleDefs.OUTTOJSP_STATE, state);

			String subpage = state.get(ConsoleDefs.OUTPUT_SECTION);
			// Only names accepted by isconsolesection can be included directly, because the state
			// comes from the client; for example, os=foo.jsp is logged and the base page is shown
			// instead.
			if (subpage != null && !isconsolesection(subpage))
			{
				log.debug("Unknown jsp section requested, showing base page: " + subpage);
				subpage = null;
			}
			if (subpage != null)
			{
				if (subpage.compareTo(ConsoleDefs.JSP_NONE) == 0)
				{
					log.debug("Not forwarding to jsp.");
					return;
				}

				log.debug("Including jsp section: " + subpage);
				ServletContext context = request.getSession().getServletContext();
				RequestDispatcher rd = context.getRequestDispatcher("/" + subpage);
				rd.include(request, response);
				log.debug("Back from include jsp section.");
			}
			else
			{
				// show the base page with the chosen sub page inside it
				String top_page = ConsoleDefs.JSP_BASEPAGE;
				String tgt = ConsoleDefs.SUBPAGE_MAIN;
				// MainFunctions sets this to console_main.jsp, or errorpage sets it to
				// errorpage.jsp; the default applies only when the key is missing.
				String arg = state.get(ConsoleDefs.OUTPUT_SUBPAGE);
				if (arg != null)
				{
					if (arg.compareTo(ConsoleDefs.JSP_NONE) == 0)
					{
						log.debug("Not forwarding to jsp.");
						return;
					}
					tgt = arg;		
				}									

				String dest = "/" + top_page;
				// The base page finds the name of the sub page to show in this attribute.
				request.setAttribute(ConsoleDefs.OUTPUT_SUBPAGE, tgt);
				log.debug("showing sub page to: " + dest + " " + tgt);
				ServletContext context = request.getSession().getServletContext();
				RequestDispatcher rd = context.getRequestDispatcher(dest);
				rd.include(request, response);
			}
		}
		catch (Throwable t)
		{
			// Catches Errors as well as exceptions; it only logs the problem and sets the error
			// attribute and state, and includes no page afterward.
			safelogger(log, "FATAL ERROR. Somebody didn't catch something. stack trace: " + Utils.getstacktrace(t));
			errorpage(request, log, state, Ret.r(log, "Fatal Internal Error: " + t.getMessage()));
		}
		finally
		{
			if (log != null)
				log.info("process_request ending");
		}
	}

	/**
	 * Fills params with exactly four entries in a fixed order: the parameter map, the state map,
	 * the raw state string (null when absent) and the command ("" when absent). The state starts
	 * empty and is replaced by the decoded state when statestringin is present.
	 */
	public static void process_params(HttpServletRequest request, IOLogger log, ArrayList<Object> params)
	{
		Enumeration en;

		String key;
		String val;

		if (debugmode)
		{
			// Headers
			en = request.getHeaderNames();
			log.debug("Headers: ");
			while (en.hasMoreElements())
			{
				key = (String) en.nextElement();
				val = request.getHeader(key);
				log.debug("Header in: " + key + " = [" + val + "]");
			}

			// Attributes
			en = request.getAttributeNames();
			log.debug("Attributes: ");
			while (en.hasMoreElements())
			{
				key = (String) en.nextElement();
				Object o = request.getAttribute(key);
				val = o.toString();
				log.debug("Attribute in: " + key + " = [" + val + "]");
			}
		}

		String contenttype = request.getContentType();
		log.debug("request content type: " + contenttype);

		HashMap<String, String> state = new HashMap<String, String>();
		String command = null;
		String invalue = null;

		// Parameters
		HashMap<String, String> jsp_to_java_params = new HashMap<String, String>();
		en = request.getParameterNames();
		while (en.hasMoreElements())
		{
			key = (String) en.nextElement();
			String o = request.getParameter(key);
			if (o instanceof String)
			{
				String t = o;
				// Shortens long values for the log only, while the map keeps the full value; a
				// 150-character value is logged as its first 99 characters.
				if (t.length() > 100)
					t = t.substring(0, 99);
				log.debug("Param in: " + key + " = [" + t + "]");
			}
			// For a parameter sent more than once, getParameter gives only its first value.
			jsp_to_java_params.put(key, o);
		}
		invalue = jsp_to_java_params.get(ConsoleDefs.INFROMJSP_STATESTR);
		if (request != null)
		{
			command = jsp_to_java_params.get(ConsoleDefs.INFROMJSP_CMD);
		}

		if (command == null)
			command = "";

		if (invalue != null)
		{
			// An undecodable string yields an empty map, which resets the console state.
			state = State.decodestate(invalue);
		}

		params.clear();
		params.add(jsp_to_java_params);
		params.add(state);
		params.add(invalue);
		params.add(command);
	}

	/**
	 * Sets the app message as the error attribute and points the sub page at the error JSP; the
	 * error only appears if the base page is included afterward.
	 */
	private void errorpage(HttpServletRequest request, IOLogger log, HashMap<String, String> state, Ret ret)
	{
		safelogger(log, "Rendering error page: " + ret.getappmsg() + "/" + ret.geterrmsg());
		request.setAttribute(ConsoleDefs.OUTTOJSP_ERRORSTRING, ret.getappmsg());
		state.put(ConsoleDefs.OUTPUT_SUBPAGE, ConsoleDefs.JSP_ERROR);
	}

	/**
	 * Allowlist of the JSP sections that can be included on their own.
	 */
	private static boolean isconsolesection(String s)
	{
		return s.equals(ConsoleDefs.JSP_ZEN_INFO) || s.equals(ConsoleDefs.JSP_ERRORSECTION) || s.equals(ConsoleDefs.JSP_NONE);
	}

	/**
	 * Falls back to stderr when no logger exists yet.
	 */
	private void safelogger(IOLogger log, String s)
	{
		if (log == null)
			System.err.println(s);
		else
			log.error(s);
	}

	/**
	 * Error text for the page to display.
	 */
	public static void showerror(HttpServletRequest request, String s)
	{
		request.setAttribute(ConsoleDefs.OUTTOJSP_ERRORSTRING, s);
	}

	public static void showmessage(HttpServletRequest request, String s)
	{
		request.setAttribute(ConsoleDefs.OUTTOJSP_MESSAGESTRING, s);
	}
}
