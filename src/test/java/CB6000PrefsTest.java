/*
 * Checks preferences against a cleared store. With nothing stored, the location is null and each
 * path key falls back to the user's home directory. A saved path also answers for the unset load
 * path, but later settings do not overwrite each other. Points keep negative coordinates.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Point;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class CB6000PrefsTest
{
	@Test
	void pathsFallBackToHomeAndFillEachOtherOnce() throws Exception
	{
		// Clears the stored node, so values from earlier runs cannot change the fallbacks.
		Preferences.userRoot().node("/com/evvemex/cb6000util").clear();
		CB6000Prefs prefs = new CB6000Prefs();
		String home = System.getProperty("user.home");
		assertNull(prefs.getPref(CB6000Prefs.APP_LOC_key));
		for (int key = CB6000Prefs.LOAD_PATH_key; key <= CB6000Prefs.IMAGE_PATH_key; ++key)
			assertEquals(home, prefs.getPref(key));

		prefs.setPref(CB6000Prefs.SAVE_PATH_key, "/saved");
		assertEquals("/saved", prefs.getPref(CB6000Prefs.LOAD_PATH_key));
		prefs.setPref(CB6000Prefs.LOAD_PATH_key, "/loaded");
		// Setting the load path afterwards leaves the save path as it was.
		assertEquals("/saved", prefs.getPref(CB6000Prefs.SAVE_PATH_key));
		prefs.setPref(CB6000Prefs.IMAGE_PATH_key, "/images");
		assertEquals("/loaded", prefs.getPref(CB6000Prefs.LOAD_PATH_key));
		assertEquals("/images", prefs.getPref(CB6000Prefs.IMAGE_PATH_key));

		// A negative x, as for a window placed left of the main screen, must survive storage.
		prefs.setPref(CB6000Prefs.APP_LOC_key, new Point(-100, 50));
		assertEquals(new Point(-100, 50), prefs.getPref(CB6000Prefs.APP_LOC_key));
	}
}
