/*
 * Checks peer discovery end to end: node a runs inside this JVM, node b runs as a child process,
 * and a's status listing must show b only while the two share a zone.
 */
package net.galnevan;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class FindPeersTest
{
	/**
	 * The port was free when checked; the socket is closed before the number is returned.
	 */
	static int freeport() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static File node(String name, int port, String zones, String peers) throws Exception
	{
		// Node directories under target/nodes are reused across runs, and each call overwrites
		// their three files.
		File dir = new File("target/nodes/" + name);
		dir.mkdirs();
		// minpeersperzone 1 and maxpeers 5 let a single shared peer satisfy the finder.
		Files.writeString(new File(dir, "settings").toPath(), "displayname=" + name + "\nport=" + port + "\nminpeersperzone=1\nmaxpeers=5\n");
		Files.writeString(new File(dir, "zones").toPath(), zones);
		Files.writeString(new File(dir, "peers").toPath(), peers);
		return dir;
	}

	static ArrayList<String> status(String line, long millis) throws Exception
	{
		ArrayList<String> list = new ArrayList<String>();
		// Polls every 500 ms until the condition holds or time runs out, and returns the last list
		// either way; a null line waits for an empty list.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(500))
		{
			list.clear();
			// A new PlatformJava on each poll reads galnevan.dir, which must still point at node
			// a.
			if (zutils.getzenstatusaslist(new PlatformJava(null), null, list) == null && (line == null ? list.isEmpty() : list.contains(line)))
				break;
		}
		return list;
	}

	static Process start(File dir) throws Exception
	{
		// The child uses the same Java and classpath, with -Dgalnevan.dir naming its own
		// directory.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dgalnevan.dir=" + dir.getAbsolutePath(), "net.galnevan.Galnevan", "-noconsole").inheritIO().start();
	}

	@Test
	public void twonodesfindeachotherwhentheyshareazone() throws Exception
	{
		int porta = freeport();
		int portb = freeport();
		File a = node("a", porta, "shared\n", "");
		System.setProperty("galnevan.dir", a.getAbsolutePath());
		new Thread(() -> Galnevan.main(new String[] { "-noconsole" })).start();
		String line = "b 127.0.0.1:" + portb + " zones: shared";

		Process b = start(node("b", portb, "other\nshared\n", "127.0.0.1:" + porta + "\n"));
		try
		{
			assertTrue(status(line, 20000).contains(line));
		}
		finally
		{
			b.destroy();
			b.waitFor();
		}
		// After b is killed, a's next re-greet fails and b is dropped within the 15-second wait.
		assertTrue(status(null, 15000).isEmpty());

		// The restarted b shares no zone with a, so record never keeps it.
		b = start(node("b", portb, "other\n", "127.0.0.1:" + porta + "\n"));
		try
		{
			Thread.sleep(8000);
			assertTrue(status(null, 1000).isEmpty());
			// The log check confirms b was really up and listening during the wait.
			assertTrue(Files.readString(new File("target/nodes/b/galnevan.log").toPath()).contains("Listening for peers on port " + portb));
		}
		finally
		{
			b.destroy();
		}
	}
}
