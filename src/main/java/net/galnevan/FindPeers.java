/*
 * Keeps a table of peer nodes that share at least one zone with this node, filled from hello lines
 * exchanged over TCP. Instances built with the same config path share one static queue and one
 * table. That lets a listener thread hand accepted sockets to an answering thread, while a finding
 * thread re-greets known peers and dials configured ones every few seconds. The table maps
 * host:listenport to a pair of display name and shared zones, and other code reads it through
 * getconnected.
 */
package net.galnevan;

import io.utils.IOLogger;
import io.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Mode 1 finds peers, mode 2 answers the hellos on the incoming queue, mode 3 listens for them.
 * A hello is one line: galnevan, display name, listen port and zones (comma separated), tab separated.
 */
public class FindPeers implements Runnable
{
	/**
	 * Seconds the finder sleeps between rounds; TIMEOUT below is in milliseconds and bounds both
	 * connecting and each read.
	 */
	private static final int ROUNDSECONDS = 3;
	private static final int TIMEOUT = 3000;

	// one incoming queue and one table of connected peers (address to name and shared zones) per node
	private static final ConcurrentHashMap<String, LinkedBlockingQueue<Object[]>> queues = new ConcurrentHashMap<String, LinkedBlockingQueue<Object[]>>();
	private static final ConcurrentHashMap<String, ConcurrentHashMap<String, String[]>> tables = new ConcurrentHashMap<String, ConcurrentHashMap<String, String[]>>();

	private IOLogger log;
	private int mode;
	private Platform platform;
	private Thread child;
	private LinkedBlockingQueue<Object[]> incoming;
	private ConcurrentHashMap<String, String[]> connected;

	public FindPeers(IOLogger log, int mode, String cfgpath, Platform platform)
	{
		this.log = log;
		this.mode = mode;
		this.platform = platform;
		// computeIfAbsent hands every instance with the same cfgpath the same queue and table,
		// even when they are built concurrently.
		incoming = queues.computeIfAbsent(cfgpath, k -> new LinkedBlockingQueue<Object[]>());
		connected = tables.computeIfAbsent(cfgpath, k -> new ConcurrentHashMap<String, String[]>());
	}

	/**
	 * Gives null until a FindPeers has been constructed for that path.
	 */
	public static Map<String, String[]> getconnected(String cfgpath)
	{
		return tables.get(cfgpath);
	}

	/**
	 * Must be called before run, because run logs child.getName() outside its try block.
	 */
	public void setchild(Thread th)
	{
		child = th;
	}

	public void run()
	{
		log.info("FindPeers mode " + mode + " running in thread " + child.getName());
		try
		{
			if (mode == 1)
				findpeers();
			else if (mode == 2)
				runincoming();
			else if (mode == 3)
				listen();
		}
		catch (Exception e)
		{
			// Any exception ends this mode's loop for good and is only logged.
			log.error("FindPeers mode " + mode + " ended: " + Utils.getstacktrace(e));
		}
	}

	private void listen() throws IOException
	{
		try (ServerSocket ss = new ServerSocket(platform.getlistenport()))
		{
			log.info("Listening for peers on port " + ss.getLocalPort());
			while (true)
			{
				Socket s = ss.accept();
				try
				{
					// The read timeout keeps a silent client from holding the listener thread
					// longer than TIMEOUT.
					s.setSoTimeout(TIMEOUT);
					// On success the socket stays open and the answering thread closes it; a
					// client that closes without sending queues a null line, which parse later
					// rejects.
					incoming.add(new Object[] { reader(s).readLine(), s });
				}
				catch (IOException e)
				{
					s.close();
				}
			}
		}
	}

	private void runincoming() throws InterruptedException
	{
		while (true)
		{
			Object[] in = incoming.take();
			// try-with-resources closes the queued socket after the reply, whether or not the
			// hello was valid.
			try (Socket s = (Socket) in[1])
			{
				// The reply goes out even when the received line is not a valid hello.
				send(s, hello());
				String[] h = parse((String) in[0]);
				if (h != null)
					record(s.getInetAddress().getHostAddress() + ":" + h[2], h);
			}
			catch (IOException e)
			{
				log.debug("Unable to answer hello: " + e.getMessage());
			}
		}
	}

	private void findpeers() throws InterruptedException
	{
		while (true)
		{
			// Every known peer is re-greeted each round; a failed or invalid reply removes it.
			// Removing entries while iterating is allowed on a ConcurrentHashMap key set.
			for (String addr : connected.keySet())
			{
				String[] h = greet(addr);
				if (h != null)
					record(addr, h);
				else if (connected.remove(addr) != null)
					log.info("Peer dropped: " + addr);
			}
			// The peers file is reread each round, so edits take effect on the next round; an
			// address is dialed only if it is not already connected and needpeers still says more
			// are wanted.
			for (String addr : platform.readlines("peers"))
			{
				if (connected.containsKey(addr) || !needpeers())
					continue;
				String[] h = greet(addr);
				if (h != null)
					record(addr, h);
			}
			Thread.sleep(ROUNDSECONDS * 1000);
		}
	}

	/**
	 * Returns false once the table holds maxpeers entries. Otherwise it returns true as soon as
	 * one of this node's zones is listed by fewer than min peers: with min 3 and zones home and
	 * work, two peers listing home give true. With no zones it gives false.
	 */
	private boolean needpeers()
	{
		if (connected.size() >= platform.getmaxpeers())
			return false;
		int min = platform.getminpeersperzone();
		for (String zone : myzones())
		{
			int n = 0;
			for (String[] v : connected.values())
				if (Arrays.asList(v[1].split(", ")).contains(zone))
					n++;
			if (n < min)
				return true;
		}
		return false;
	}

	private String[] greet(String addr)
	{
		// lastIndexOf lets the host part keep any earlier colons; an address with no colon or a
		// bad port throws inside the try and yields null.
		int i = addr.lastIndexOf(':');
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress(addr.substring(0, i), Integer.parseInt(addr.substring(i + 1))), TIMEOUT);
			s.setSoTimeout(TIMEOUT);
			send(s, hello());
			// The greeting side sends its hello first, then reads one line back; any failure or
			// timeout gives null.
			return parse(reader(s).readLine());
		}
		catch (Exception e)
		{
			log.debug("No answer from " + addr + ": " + e.getMessage());
			return null;
		}
	}

	private void record(String addr, String[] h)
	{
		// The shared zones are the intersection of the peer's zones with this node's, sorted: a
		// peer sending "other,shared" to a node with only shared keeps "shared".
		TreeSet<String> shared = new TreeSet<String>(Arrays.asList(h[3].split(",")));
		shared.retainAll(myzones());
		// No shared zone removes the peer, even one already known.
		if (shared.isEmpty())
			connected.remove(addr);
		else if (connected.containsKey(addr) || connected.size() < platform.getmaxpeers())
		{
			// put returns null only for a new key, so the connect message is logged once per peer.
			if (connected.put(addr, new String[] { h[1], String.join(", ", shared) }) == null)
				log.info("Peer connected: " + h[1] + " " + addr);
		}
	}

	private HashSet<String> myzones()
	{
		// The zones file is reread on every call, so edits reach the next hello and the next
		// needpeers check.
		platform.getzonelistfromdisk(log);
		return platform.getzonelist(log);
	}

	private String hello()
	{
		// Tabs in the display name become spaces because tab separates the fields.
		return "galnevan\t" + platform.getdisplayname().replace('\t', ' ') + "\t" + platform.getlistenport() + "\t" + String.join(",", myzones());
	}

	private static String[] parse(String line)
	{
		// The limit of -1 keeps trailing empty fields, so a node with no zones still yields four
		// fields.
		String[] h = line == null ? null : line.split("\t", -1);
		if (h == null || h.length != 4 || !h[0].equals("galnevan"))
			return null;
		return h;
	}

	private static BufferedReader reader(Socket s) throws IOException
	{
		return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
	}

	private static void send(Socket s, String line) throws IOException
	{
		// Autoflush makes println send the line at once; the writer is left open and the socket's
		// owner closes it.
		new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true).println(line);
	}
}
