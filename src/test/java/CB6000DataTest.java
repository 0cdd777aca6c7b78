/*
 * Checks the version 2 to version 4 conversion of configuration data and the conversion back.
 * Keypad, screen and clock words, and bytes the conversion does not touch, must come back
 * unchanged. GPI trigger events move into event slots 1 and 2, and their links and button
 * references move with them. Button icon names are translated between the two icon sets, or
 * cleared when a set has no match. The helpers build a blank version 2 buffer, wrap it with empty
 * image slots, and read or write the 8-byte icon name kept in each 22-byte button record.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The rules of the version 2 <-> 4 conversion steps. */
class CB6000DataTest
{
	/**
	 * Start of the button table in each version; the record for button b begins at table + 22 * b.
	 */
	private static final int V2_BUTTONS = CB6000DataV2.BTTN_TBL_OFFSET;
	private static final int V4_BUTTONS = CB6000DataV4.BTTN_TBL_OFFSET;

	private static CB6000DataV2 v2(byte[] config) throws Exception
	{
		// Three null image slots, because only the configuration bytes are under test.
		return new CB6000DataV2(config, new CB6000Image[3]);
	}

	private static void setIcon(byte[] config, int table, int button, String name)
	{
		// Zeroes the whole 8-byte name field first, so a short name such as "TV" leaves no
		// trailing bytes from a longer earlier name.
		Arrays.fill(config, table + button * 22 + 4, table + button * 22 + 12, (byte) 0);
		CB6000Data.setString(config, table + button * 22 + 4, name);
	}

	private static String icon(CB6000Data data, int table, int button)
	{
		// Reads the name field at offset 4 of the record and drops the NUL padding, so an empty
		// field reads as "".
		return new String(data.configData, table + button * 22 + 4, 8).replace("\0", "");
	}

	@Test
	void keypadScreenAndClockWordsSurviveTwoToFourAndBack() throws Exception
	{
		byte[] config = new byte[CB6000DataV2.CONFIG_LEN];
		// Fills these ranges with position-dependent values (i % 251 here, i % 241 after the first
		// 40 button records), so a byte that the round trip drops or shifts fails the array
		// compare below.
		for (int i = 282; i < CB6000DataV2.TRIGGER_TBL_OFFSET; ++i) config[i] = (byte) (i % 251);
		for (int i = V2_BUTTONS + 40 * 22; i < config.length; ++i) config[i] = (byte) (i % 241);
		CB6000Data.setLEint(config, CB6000DataV2.CHUNK_1_OFFSET, CB6000DataV2.fmt24HourClock(true));
		CB6000Data.setLEint(config, CB6000DataV2.KEYPAD_MODE_OFFSET, CB6000DataV2.fmtKeypadMode(true, (byte) 3, (byte) 5));
		// Sentinel words whose places in version 4 are checked below: 260 must land at 0x102 and
		// 262 at 0x108.
		CB6000Data.setLEint(config, 260, 0x1234);
		CB6000Data.setLEint(config, 262, 0x5678);

		// Converts a clone, so config still holds the untouched original for the compare after
		// converting back down.
		CB6000DataV4 four = (CB6000DataV4) v2(config.clone()).convertUp();
		assertEquals(3, four.getKeypadMode());
		assertTrue(four.useFeedback());
		assertEquals(3, four.getScreenMode());
		assertEquals(5, four.getScreenFallback());
		assertTrue(four.is24HourClock() && four.isVisibleClock() && four.useWeekday());
		// The clock word written by fmt24HourClock(true) is expected to read back as a 24-hour,
		// visible clock with weekday, and as date format 12.
		assertEquals(12, four.getDateFmt());
		assertEquals(0x1234, CB6000Data.getLEint(four.configData, 0x102));
		assertEquals(0x5678, CB6000Data.getLEint(four.configData, 0x108));

		assertArrayEquals(config, four.convertDown().configData);
		// Asking for the version the data already has returns the same object, not a copy.
		assertSame(four, four.convertToVersion(4));
	}

	@Test
	void gpiTriggersMoveEventsIntoSlotsOneAndTwo() throws Exception
	{
		byte[] config = new byte[CB6000DataV2.CONFIG_LEN];
		// Fills each 20-byte event record with its 1-based number, so the last byte of each
		// version 4 record shows which event it came from.
		for (int e = 0; e < 50; ++e)
			Arrays.fill(config, CB6000DataV2.EVT_PTBL_OFFSET + 20 * e, CB6000DataV2.EVT_PTBL_OFFSET + 20 * e + 20, (byte) (e + 1));
		// The link table has a 2-byte entry for each event, so event e (counting from 1) starts at
		// links + 2 * (e - 1).
		int links = CB6000DataV2.LINK_TBL_OFFSET;
		// Event 5 opens, with a chain on to the entry three further on; event 7 closes.
		config[links + 2 * 4] = 1;
		config[links + 2 * 4 + 1] = 3;
		// A marker 9 on event 8.
		config[links + 2 * 7] = 9;
		config[links + 2 * 6] = 2;
		// Trigger records are 40 bytes long; record 4 belongs to event 5 and record 6 to event 7.
		CB6000Data.setString(config, CB6000DataV2.TRIGGER_TBL_OFFSET + 40 * 4, CB6000DataV2.GPI_OPEN_TRIGGER);
		CB6000Data.setString(config, CB6000DataV2.TRIGGER_TBL_OFFSET + 40 * 6, CB6000DataV2.GPI_CLOSE_TRIGGER);
		// Buttons 0, 1 and 2 refer to events 5, 7 and 3 by the byte at offset 2 of their records.
		config[V2_BUTTONS + 2] = 5;
		config[V2_BUTTONS + 22 + 2] = 7;
		config[V2_BUTTONS + 44 + 2] = 3;

		CB6000DataV4 four = new CB6000DataV4(v2(config));
		byte[] c4 = four.configData;
		// Events 5 and 7 swap places with events 1 and 2: event 1 ends up in slot 5 and event 2 in
		// slot 7, while events 3, 4, 6 and 8 stay put.
		int[] eventFrom = { 5, 7, 3, 4, 1, 6, 2, 8 };
		for (int e = 0; e < eventFrom.length; ++e)
			assertEquals(eventFrom[e], c4[CB6000DataV4.EVNT_TBL_OFFSET + 20 * e + 19], "event " + (e + 1));
		byte[] linked = Arrays.copyOfRange(c4, CB6000DataV4.LINK_TBL_OFFSET, CB6000DataV4.LINK_TBL_OFFSET + 16);
		// Slots 1 and 2 take the link entries of events 5 and 7. The 9 appears both in slot 8 and
		// in slot 4, which is three after slot 1, the distance that event 5's chain names.
		assertArrayEquals(new byte[] { 1, 3, 2, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 9, 0 }, linked);
		// The button references are renumbered along with the swap: 5 becomes 1, 7 becomes 2, and
		// 3 is unchanged.
		assertEquals(1, c4[V4_BUTTONS + 2]);
		assertEquals(2, c4[V4_BUTTONS + 22 + 2]);
		assertEquals(3, c4[V4_BUTTONS + 44 + 2]);

		// Going down puts the two GPI triggers in trigger records 0 and 1 and event 5's parameters
		// in record 0, but the button keeps the renumbered 1.
		CB6000DataV2 two = (CB6000DataV2) four.convertDown();
		assertEquals(CB6000DataV2.GPI_OPEN_TRIGGER, two.getTriggerString(0).trim());
		assertEquals(CB6000DataV2.GPI_CLOSE_TRIGGER, two.getTriggerString(1).trim());
		assertEquals(5, two.getEventParams(0)[0]);
		assertEquals(1, two.configData[V2_BUTTONS + 2]);

		// Event 1 already opens, so event 5, opening too, stays where it is.
		config[links] = 1;
		CB6000Data.setString(config, CB6000DataV2.TRIGGER_TBL_OFFSET, CB6000DataV2.GPI_OPEN_TRIGGER);
		c4 = new CB6000DataV4(v2(config)).configData;
		assertEquals(1, c4[CB6000DataV4.EVNT_TBL_OFFSET + 19]);
		// With an opening trigger already in slot 1, event 5 keeps slot 5 and slot 1 keeps event
		// 1.
		assertEquals(5, c4[CB6000DataV4.EVNT_TBL_OFFSET + 20 * 4 + 19]);
	}

	@Test
	void buttonIconsMapBetweenIconSetsOrAreClearedOrEmpty() throws Exception
	{
		byte[] config = new byte[CB6000DataV2.CONFIG_LEN];
		String[] names = { "PC", "Calendar", "Check", "TV" };
		for (int b = 0; b < names.length; ++b) setIcon(config, V2_BUTTONS, b, names[b]);

		CB6000DataV4 four = new CB6000DataV4(v2(config.clone()));
		// PC maps to Desktop, Check to Select and TV to Display; Calendar has no version 4 match,
		// so its field is cleared.
		String[] mapped = { "Desktop", "", "Select", "Display" };
		for (int b = 0; b < names.length; ++b) assertEquals(mapped[b], icon(four, V4_BUTTONS, b));

		// Amazon has no version 2 match, so it comes back as "", while Desktop and Select map back
		// to PC and Check.
		setIcon(four.configData, V4_BUTTONS, 3, "Amazon");
		CB6000Data two = four.convertDown();
		String[] back = { "PC", "", "Check", "" };
		for (int b = 0; b < names.length; ++b) assertEquals(back[b], icon(two, V2_BUTTONS, b));

		// With USE_EMPTY_ICON set, an unmatched icon becomes "Empty" in both directions instead of
		// being cleared. cbOptions is static and shared, so the finally block removes the option
		// again to keep later tests unaffected.
		CB6000Data.cbOptions.setProperty("USE_EMPTY_ICON", "1");
		try
		{
			assertEquals("Empty", icon(new CB6000DataV4(v2(config.clone())), V4_BUTTONS, 1));
			assertEquals("Empty", icon(four.convertDown(), V2_BUTTONS, 3));
		}
		finally
		{
			CB6000Data.cbOptions.remove("USE_EMPTY_ICON");
		}
	}
}
