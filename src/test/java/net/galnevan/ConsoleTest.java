/*
 * Starts the whole program inside this JVM against a prepared node directory and drives its web
 * console over HTTP. One test checks that each console command changes both the rendered page and
 * the files on disk, and that invalid input is rejected with a message while those files stay
 * untouched. The other test starts a second node as a separate process and waits for it to appear
 * in the console's peer section.
 */
package net.galnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConsoleTest
{
	/**
	 * Set once in startconsole and shared by both tests.
	 */
	static File dir;
	/**
	 * This node's peer listen port, which the second node dials.
	 */
	static int port;
	static String url;

	@BeforeClass
	public static void startconsole() throws Exception
	{
		// The console port is appended to the settings file after node has written the base
		// settings.
		int consoleport = FindPeersTest.freeport();
		port = FindPeersTest.freeport();
		dir = FindPeersTest.node("console", port, "home\n", "");
		// APPEND keeps the display name, port and peer limits that node already wrote.
		Files.writeString(new File(dir, "settings").toPath(), "consoleport=" + consoleport + "\nemail=a@b\n", StandardOpenOption.APPEND);
		Files.writeString(new File(dir, "registeredapps").toPath(), "chat friends\nmail work\n");
		Path src = Paths.get("WebContent");
		try (Stream<Path> files = Files.walk(src))
		{
			// Files.walk visits each directory before its contents, so folders exist before their
			// files are copied into the node directory.
			for (Path f : (Iterable<Path>) files::iterator)
			{
				Path dst = dir.toPath().resolve("WebContent").resolve(src.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(dst);
				else
					Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Set before main starts, so PlatformJava uses the node directory as its cache directory.
		System.setProperty("galnevan.dir", dir.getAbsolutePath());
		new Thread(() -> Galnevan.main(new String[] { "-nobrowser" })).start();
		url = "http://127.0.0.1:" + consoleport + "/galnevan/console.jsp";
		// Retries an empty POST up to 100 times, 200 ms apart, which is about 20 seconds; if none
		// succeeds, setup returns silently and the tests fail later.
		for (int i = 0; i < 100; i++)
		{
			try
			{
				post();
				return;
			}
			catch (IOException e)
			{
				Thread.sleep(200);
			}
		}
	}

	static String post(String... params) throws Exception
	{
		StringBuilder body = new StringBuilder();
		// params are name and value pairs; only the values are URL-encoded, and a trailing & is
		// left on the body.
		for (int i = 0; i < params.length; i += 2)
			body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		// setDoOutput makes the request a POST, and the body is written before the response is
		// read.
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		// getInputStream throws IOException for an error status or a refused connection, which the
		// startup loop treats as not yet ready.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static String saved() throws Exception
	{
		// Both files are joined into one string so a single comparison covers them.
		return Files.readString(new File(dir, "settings").toPath()) + Files.readString(new File(dir, "zones").toPath());
	}

	/**
	 * The message appears HTML-escaped in the page, as with "&gt;" below.
	 */
	static void refused(String message, String... params) throws Exception
	{
		String before = saved();
		assertTrue(post(params).contains(message));
		assertEquals(before, saved());
	}

	@Test
	public void eachcommandissavedandshown() throws Exception
	{
		String page = post();
		assertTrue(page.contains("<option>home</option>") && page.contains("value=\"console\"") && page.contains("value=\"a@b\""));
		// Built after galnevan.dir is set, so it reads the same files as the running program.
		PlatformJava p = new PlatformJava(null);

		assertTrue(post("cmd", "az", "azn", "work").contains("<option>work</option>"));
		// The zones are reloaded from disk because the cached set would otherwise keep its earlier
		// contents.
		p.getzonelistfromdisk(null);
		assertTrue(p.getzonelist(null).contains("work"));
		refused("Invalid zone name", "cmd", "az", "azn", "Bad zone");
		assertFalse(post("cmd", "dz", "zonelistselect", "work").contains("<option>work</option>"));
		p.getzonelistfromdisk(null);
		assertFalse(p.getzonelist(null).contains("work"));
		refused("You must select a zone to delete.", "cmd", "dz");

		assertTrue(post("cmd", "une", "name", "bob", "email", "b@c").contains("value=\"bob\"> <input name=\"email\" value=\"b@c\""));
		assertEquals("bob b@c", p.getdisplayname() + " " + p.getemail());
		refused("Name can not be blank.", "cmd", "une", "name", "", "email", "x@y");
		refused("Email can not be blank.", "cmd", "une", "name", "x", "email", " ");

		assertTrue(post("cmd", "up", "port", "2222").contains("value=\"2222\""));
		assertEquals(2222, p.getlistenport());
		// Port 1024 itself is refused, so the lowest accepted port is 1025.
		refused("You must select a port number &gt; 1024", "cmd", "up", "port", "1024");

		assertTrue(post("cmd", "uc", "minconn", "2", "maxconn", "7").contains("value=\"2\"> max <input name=\"maxconn\" value=\"7\""));
		assertEquals(2, p.getminpeersperzone());
		assertEquals(7, p.getmaxpeers());
		// A minimum of 0 and a minimum above the maximum are both refused.
		refused("must be at least 1", "cmd", "uc", "minconn", "0", "maxconn", "3");
		refused("can not be less than minimum", "cmd", "uc", "minconn", "3", "maxconn", "2");

		assertTrue(post("cmd", "ud", "dbg", "true").contains("\"true\" selected"));
		assertTrue(p.getdebugging());
		assertTrue(post("cmd", "ud", "dbg", "false").contains("\"false\" selected"));
		assertFalse(p.getdebugging());

		// dra removes the entry named in dat1, and the file keeps only the other line.
		assertFalse(post("cmd", "dra", "dat1", "chat friends").contains("chat friends"));
		assertEquals(List.of("mail work"), Files.readAllLines(new File(dir, "registeredapps").toPath()));
	}

	@Test
	public void peersectionshowsconnectedpeers() throws Exception
	{
		assertTrue(post("cmd", "zstat").contains("No connected peers."));
		int portb = FindPeersTest.freeport();
		// Node b2 lists this node's listen port as its peer and shares the zone home, so b2 dials
		// this node.
		Process b = FindPeersTest.start(FindPeersTest.node("b2", portb, "home\n", "127.0.0.1:" + port + "\n"));
		try
		{
			String line = "b2 127.0.0.1:" + portb + " zones: home";
			String section = "";
			// Polls up to 40 times, sleeping 500 ms after each failed check, which is about 20
			// seconds.
			for (int i = 0; i < 40 && !section.contains(line); i++, Thread.sleep(500))
				section = post("cmd", "zstat");
			// The last page is passed as the assertion message so a failure shows it.
			assertTrue(section, section.contains("<li>" + line + "</li>"));
		}
		finally
		{
			b.destroy();
		}
	}
}
