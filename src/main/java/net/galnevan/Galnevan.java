/*
 * Starts the process: it sets up the shared logger and config, writes a pid file, then starts up
 * to three background threads (a local Jetty web console, an incoming-queue worker and a
 * listen-socket worker) before running peer finding on the calling thread itself. The command-line
 * arguments are stored in Platform.cmdlineparams first, and init runs before the other
 * PlatformJava objects are built, since it is what assigns the static log they are given. The
 * three FindPeers instances differ only by their mode number, 1, 2 or 3, and go returns only when
 * the mode 1 run returns.
 */
package net.galnevan;

import io.utils.IOLogger;
import io.utils.Utils;

import java.awt.Desktop;
import java.net.InetSocketAddress;
import java.net.URI;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

public class Galnevan
{
	/**
	 * Shared static logger, null until init assigns it; the console servlet reads it as
	 * Galnevan.log.
	 */
	public static IOLogger log = null;
	
	public static void main(String[] args)
	{
		new Galnevan().go(args);
	}
	
	private void go(String[] args)
	{
		Platform.cmdlineparams = args;
		
		// The PlatformJava on the next line therefore receives a non-null logger, while the one
		// built inside init is created with null and given the logger afterwards through setlog.
		init(); //log gets init'd here in log
		Platform platform = new PlatformJava(log);
		
		String cfgpath = platform.getcachestoragedirectory();
		platform.writepidfile(cfgpath, "galnevan.pid");
		
		// iamzendemic and -noconsole both turn the console off; -nobrowser only stops the browser
		// from being opened, and the console web server still runs.
		boolean console = true;
		boolean browser = true;
		if (platform.iamzendemic())
		{
			console = false;
			log.info("I am galnevan, not starting console thread.");
		}
		if (Platform.hasparam("-noconsole"))
		{
			console = false;
			log.info("noconsole param set, not starting console thread.");
		}
		if (Platform.hasparam("-nobrowser"))
		{
			browser = false;
			log.info("nobrowser param set, not showing browser link.");
		}
		if (console)
			startconsolethread(cfgpath, browser);
		
		// Both worker threads are started before peer finding begins, and each builds its own
		// PlatformJava and cfgpath.
		startincomingqueuethread();
		startlistensocketthread();
		
		// mode 1: peer finding, run on the current thread
		FindPeers fp = new FindPeers(log, 1, cfgpath, platform);
		// setchild gets the current thread rather than a new one, because mode 1 is run directly
		// through run() here instead of Thread.start.
		Thread th = Thread.currentThread();
		th.setName("findpeers");
		fp.setchild(th);
		
		fp.run();
	}
	
	/**
	 * Rethrows any unavailable exception that Jetty recorded while starting the context, so
	 * server.start fails and the error reaches the catch in consolethreadrunner.run instead of a
	 * broken context being served.
	 */
	public class WebAppContextPlus extends WebAppContext
	{
		@Override
		protected void doStart() throws Exception
		{
		  super.doStart();
		  if (getUnavailableException() != null)
		  	throw (Exception) getUnavailableException();
		}
	}

	private void startconsolethread(String cfgpath, boolean browser)
	{
		consolethreadrunner r = new consolethreadrunner(cfgpath, browser);
		Thread th = new Thread(r);
		th.setName("console");
		th.start();
	}
	
	/**
	 * Carries the config path and browser flag from go into the console thread.
	 */
	private class consolethreadrunner implements Runnable
	{
		private String cfgpath;
		private boolean browser;
		
		public consolethreadrunner(String p, boolean b)
		{
			cfgpath = p;
			browser = b;
		}
		
		public void run()
		{
			PlatformJava p = new PlatformJava(log);
			int port = p.getconsoleport();
			// A console port of 0 counts as unset and falls back to 1122.
			if (port == 0)
				port = 1122;
		  try
		  {
				System.setProperty("org.apache.jasper.compiler.disablejsr199", "true");
			  // Both contexts use the same descriptors and resource base, one at /galnevan and one
			  // at /; the collection routes each request to the context with the longest matching
			  // path, so /galnevan/console.jsp reaches the first one.
			  WebAppContext zendem = new WebAppContextPlus();
			  zendem.setDefaultsDescriptor(cfgpath + "WebContent/WEB-INF/webdefault.xml");
			  zendem.setDescriptor(cfgpath + "WebContent/WEB-INF/web.xml");
			  zendem.setResourceBase(cfgpath + "WebContent/");
				zendem.setContextPath("/galnevan");
				// Limits the container jars scanned for tag libraries to those whose file name
				// contains "taglibs".
				zendem.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*taglibs.*\\.jar$");
			  WebAppContext default_ctx = new WebAppContextPlus();
			  default_ctx.setDefaultsDescriptor(cfgpath + "WebContent/WEB-INF/webdefault.xml");
			  default_ctx.setDescriptor(cfgpath + "WebContent/WEB-INF/web.xml");
			  default_ctx.setResourceBase(cfgpath + "WebContent/");
				default_ctx.setContextPath("/");
				default_ctx.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*taglibs.*\\.jar$");
				ContextHandlerCollection contexts = new ContextHandlerCollection();
				contexts.setHandlers(new ContextHandler[] { zendem, default_ctx });
	      // Bound to the loopback address, so the console is reachable only from this machine.
	      InetSocketAddress inet = new InetSocketAddress("127.0.0.1", port);
	      Server server = new Server(inet);
	      // Adds annotation processing to the server's webapp configurations, placed before
	      // JettyWebXmlConfiguration.
	      Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
	      server.setHandler(contexts);
	      log.debug("Starting jetty server, listening on port: " + port);
	      server.start();
	      System.out.println("\n\n");
			  System.out.println("Connect to the galnevan server console at: http://127.0.0.1:" + port + "/galnevan/console.jsp");
				System.out.println("\n\n");
				if (browser)
				{
					log.debug("Starting browser call for galnevan console display...");
					// isDesktopSupported is false on headless systems, in which case only a
					// message is printed.
					if (Desktop.isDesktopSupported())
						Desktop.getDesktop().browse(new URI("http://127.0.0.1:" + port + "/galnevan/console.jsp"));
					else
					{
					  System.out.println("\n\n");
						System.out.println("Starting a browser session is not supported.");
						System.out.println("\n\n");
					}
				}

	      // Blocks the console thread until the server stops.
	      server.join();
		  }
	    catch (Exception e) 
	    {
	    	// Any failure while setting up, starting or opening the browser ends up here; only the
	    	// console thread ends, and the other threads keep running.
	    	log.error("Error starting up galnevan console webserver: " + e.getMessage() + " stacktrace: " + Utils.getstacktrace(e));
	    }
		}
	}

	private void startincomingqueuethread()
	{
		Platform platform = new PlatformJava(log);
		String cfgpath = platform.getcachestoragedirectory();
		// mode 2: incoming queue
		FindPeers fp = new FindPeers(log, 2, cfgpath, platform);
		Thread th = new Thread(fp);
		th.setName("runincoming");
		fp.setchild(th);
		th.start();
	}

	private void startlistensocketthread()
	{
		Platform platform = new PlatformJava(log);
		String cfgpath = platform.getcachestoragedirectory();
		// mode 3: listen socket
		FindPeers fp = new FindPeers(log, 3, cfgpath, platform);
		Thread th = new Thread(fp);
		th.setName("listensocket");
		fp.setchild(th);
		th.start();
	}

	private void log_version()
	{
		log.info("galnevan build version: " + GalnevanVersion.GALNEVAN_VERSION);
	}

	private void init()
	{
		// log is still null at this point, so the platform is created without a logger and
		// receives it through setlog below.
		Platform platform = new PlatformJava(log);
		String logfile = platform.getlogfile();
		// With -stdout, the name "stdout" is handed to IOLogger in place of the platform's log
		// file path.
		if (Platform.hasparam("-stdout"))
			logfile = "stdout";
		int loglevel = 0;
		String logprefix = "zen";
		log = new IOLogger(logfile, loglevel, logprefix);
		platform.setlog(log);
		// Runs only after the logger exists, so config setup can log.
		zutils.initialzenconfigsetup(platform, log);
		log_version();
	}
}
