/*
 * Unit checks for the zone-name rule and for the console state surviving an encode and decode
 * round trip.
 */
package net.galnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import net.galnevan.console.State;

import org.junit.Test;

public class RulesTest
{
	@Test
	public void zonenamesfollowtheaddzonerule()
	{
		assertTrue(zutils.isvalidzone("my-zone_x"));
		// Sixty characters is the longest name allowed; sixty-one fails below.
		assertTrue(zutils.isvalidzone("z".repeat(60)));
		assertFalse(zutils.isvalidzone(""));
		assertFalse(zutils.isvalidzone("z".repeat(61)));
		assertFalse(zutils.isvalidzone("my zone"));
		// Digits are outside the allowed characters.
		assertFalse(zutils.isvalidzone("zone1"));
		assertFalse(zutils.isvalidzone("Zone"));
	}

	@Test
	public void consolestatesurvivesencodeanddecode()
	{
		HashMap<String, String> state = new HashMap<String, String>();
		state.put("osp", "console_main.jsp");
		state.put("empty", "");
		// An empty value must survive the round trip unchanged.
		assertEquals(state, State.decodestate(State.encodestate(state)));
		// Input that is not valid Base64 must decode to an empty map rather than throw.
		assertTrue(State.decodestate("not base64 !").isEmpty());
	}
}
