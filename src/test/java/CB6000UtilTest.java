import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.apple.eawt.Application;

/** One test a job, through the real frame. */
class CB6000UtilTest
{
	private final List<CB6000Util> frames = new ArrayList<CB6000Util>();

	private CB6000Util frame(boolean restorePosition) throws Exception
	{
		CB6000Util frame = Gui.frame(restorePosition);
		frames.add(frame);
		return frame;
	}

	@AfterEach
	void closeFrames() throws Exception
	{
		Gui.onEdt(() -> {
			for (CB6000Util frame : frames)
			{
				frame.aboutBox.dispose();
				frame.dispose();
			}
			return null;
		});
	}

	private static String run(String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("CB6000Util");
		for (String arg : args) command.add(arg);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
		{
			for (String line; null != (line = reader.readLine()); ) out.append(line).append('\n');
		}
		return process.waitFor() + ":" + out;
	}

	@Test
	void commandLinePrintsVersionOrUsage() throws Exception
	{
		assertEquals("0:Version: 2.0.1\n", run("-v"));
		String usage = run("-x");
		assertTrue(usage.startsWith("1:>>Unknown option: -x\nUsage: CB6000Util [-e][-p][-V][-v]"), usage);
	}

	@Test
	void startsWithOnlyOpenEnabled() throws Exception
	{
		CB6000Util f = frame(false);
		assertTrue(f.mi_Open.isEnabled());
		for (Component c : new Component[] { f.mi_Save, f.mi_SaveAs, f.mi_Convert, f.m_imgsel, f.b_import, f.b_clear, f.b_info })
			assertFalse(c.isEnabled());
	}

	@Test
	void openShowsImageOneAndEnablesControls() throws Exception
	{
		CB6000Util f = frame(false);
		File file = Gui.v1File("open.cfg");
		Gui.open(f, file);
		Gui.onEdt(() -> null);

		assertEquals("v 1", f.l_vers.getText());
		assertEquals("CB-6000 Utility (open.cfg)", f.getTitle());
		for (Component c : new Component[] { f.mi_Save, f.mi_SaveAs, f.mi_Convert, f.m_imgsel, f.b_import, f.b_clear, f.b_info })
			assertTrue(c.isEnabled());
		// 200 x 100 is centred: it starts at (60, 70), its blue corner first
		BufferedImage shown = Gui.canvas(f);
		assertEquals(Color.BLACK.getRGB(), shown.getRGB(30, 30));
		assertEquals(Color.BLUE.getRGB(), shown.getRGB(70, 80));
		assertEquals(Color.RED.getRGB(), shown.getRGB(160, 120));

		File bad = new File(Gui.DIR, "bad.cfg");
		Files.write(bad.toPath(), "NotOurs!\u0001\u0000\u0021\u0001".getBytes());
		Gui.open(f, bad);
		assertEquals("Error in file 'bad.cfg': Unrecognized data file (bad header)", Gui.answer(JOptionPane.OK_OPTION));
		Gui.onEdt(() -> null);
		for (Component c : new Component[] { f.mi_Save, f.mi_SaveAs, f.mi_Convert, f.m_imgsel, f.b_import, f.b_clear, f.b_info })
			assertFalse(c.isEnabled());
	}

	@Test
	void selectorShowsSlotOrClearsCanvas() throws Exception
	{
		CB6000Util f = frame(false);
		Gui.open(f, Gui.v1File("select.cfg"));
		Gui.select(f, 1);
		assertTrue(f.b_info.isEnabled());
		assertEquals(Color.GREEN.getRGB(), Gui.canvas(f).getRGB(300, 200));

		Gui.select(f, 2);
		assertFalse(f.b_info.isEnabled());
		assertEquals(Color.BLACK.getRGB(), Gui.canvas(f).getRGB(300, 200));
	}

	@Test
	void importCropsToTopLeft() throws Exception
	{
		CB6000Util f = frame(false);
		Gui.open(f, Gui.v1File("crop.cfg"));
		BufferedImage big = Gui.picture(400, 300, Color.WHITE);
		big.setRGB(319, 239, Color.RED.getRGB());
		Gui.select(f, 2);
		assertEquals("Image cropped", Gui.importPicture(f, big, "big.png"));
		File saved = new File(Gui.DIR, "crop2.cfg");
		Gui.saveAs(f, saved);

		CB6000Image image = Gui.read(saved).getImage(2);
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
		assertEquals(Color.BLUE.getRGB(), image.getRGB(0, 0));
		assertEquals(Color.RED.getRGB(), image.getRGB(319, 239));
		assertEquals(Color.WHITE.getRGB(), image.getRGB(318, 239));

		File unreadable = new File(Gui.DIR, "unreadable.png");
		Files.write(unreadable.toPath(), new byte[] { 1, 2, 3 });
		Gui.click(f.b_import);
		Gui.choose(unreadable);
		assertTrue(Gui.answer(JOptionPane.OK_OPTION).startsWith("Error importing file: unreadable.png"));
	}

	@Test
	void fileExtensionIsTheLowerCasedTextAfterTheLastDot()
	{
		assertEquals("cfg", CB6000Util.getFileExtension(new File("dir.x/LOGO.CFG")));
		assertEquals("gz", CB6000Util.getFileExtension(new File("a.tar.gz")));
		for (String name : new String[] { ".cfg", "a.", "dir.x/logo" })
			assertNull(CB6000Util.getFileExtension(new File(name)), name);
	}

	@Test
	void importOfManyColoursReducesTheTable() throws Exception
	{
		CB6000Util f = frame(false);
		Gui.open(f, Gui.v1File("reduce.cfg"));
		BufferedImage gradient = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 320; ++x)
			for (int y = 0; y < 240; ++y)
				gradient.setRGB(x, y, new Color(x * 255 / 319, y * 255 / 239, 96 + (x / 40) * 16).getRGB());
		assertEquals("Image color table reduced", Gui.importPicture(f, gradient, "gradient.png"));
		File saved = new File(Gui.DIR, "reduce2.cfg");
		Gui.saveAs(f, saved);

		CB6000Image image = Gui.read(saved).getImage(0);
		long[] error = new long[3];
		for (int x = 0; x < 320; ++x)
			for (int y = 0; y < 240; ++y)
			{
				int rgb = image.getRGB(x, y);
				for (int c = 0; c < 3; ++c)
					error[c] += Math.abs(((rgb >> (8 * c)) & 0xff) - ((gradient.getRGB(x, y) >> (8 * c)) & 0xff));
			}
		for (long e : error)
			assertTrue(e / (320 * 240) < 12, "mean error " + e / (320 * 240));

		Gui.open(f, saved);
		File again = new File(Gui.DIR, "reduce3.cfg");
		Gui.saveAs(f, again);
		CB6000Image reopened = Gui.read(again).getImage(0);
		for (int x = 0; x < 320; ++x)
			for (int y = 0; y < 240; ++y)
				assertEquals(image.getRGB(x, y), reopened.getRGB(x, y));
	}

	@Test
	void clearedSlotStaysEmptyAfterSaveAndOpen() throws Exception
	{
		CB6000Util f = frame(false);
		Gui.open(f, Gui.v1File("clear.cfg"));
		Gui.click(f.b_clear);
		File saved = new File(Gui.DIR, "clear2.cfg");
		Gui.saveAs(f, saved);

		Gui.open(f, saved);
		Gui.onEdt(() -> null);
		assertFalse(f.b_info.isEnabled());
		assertEquals(Color.BLACK.getRGB(), Gui.canvas(f).getRGB(160, 120));
		assertNull(Gui.read(saved).getImage(0));
	}

	@Test
	void infoShowsDimensionAndColourTable() throws Exception
	{
		CB6000Util f = frame(false);
		File file = Gui.v1File("info.cfg");
		CB6000Image image = Gui.read(file).getImage(0);
		Gui.open(f, file);
		Gui.click(f.b_info);

		JTable table = Gui.find(JTable.class);
		assertEquals("Dimension: 200 X 100", Gui.find(table.getParent(), JLabel.class).getText());
		assertEquals(16, table.getRowCount());
		assertEquals(16, table.getColumnCount());
		for (int i = 0; i < 256; ++i)
			assertEquals(new Color(CB6000Image.Convert565RGB(image.getColorTableValue(i))), table.getValueAt(i / 16, i % 16));
		assertEquals(Color.RED, table.getValueAt(0, 0));
		assertEquals(Color.BLUE, table.getValueAt(0, 1));
		Gui.onEdt(() -> { ((CB6000InfoDialog) table.getTopLevelAncestor()).ok.doClick(); return null; });
	}

	@Test
	void saveWritesBackAndSaveAsAsksBeforeOverwriting() throws Exception
	{
		CB6000Util f = frame(false);
		File file = Gui.v1File("save.cfg");
		Gui.open(f, file);
		Gui.click(f.b_clear);
		Gui.click(f.mi_Save);
		Gui.onEdt(() -> null);
		assertNull(Gui.read(file).getImage(0));

		Gui.saveAs(f, new File(Gui.DIR, "saved.txt"));
		File cfg = new File(Gui.DIR, "saved.cfg");
		byte[] before = Files.readAllBytes(cfg.toPath());
		assertEquals("CB-6000 Utility (saved.cfg)", f.getTitle());

		Gui.select(f, 1);
		Gui.click(f.b_clear);
		Gui.click(f.mi_SaveAs);
		Gui.choose(cfg);
		assertTrue(Gui.answer(JOptionPane.CANCEL_OPTION).startsWith("The file '"));
		Gui.onEdt(() -> null);
		assertArrayEquals(before, Files.readAllBytes(cfg.toPath()));
	}

	private static void convert(CB6000Util f, String target) throws Exception
	{
		Gui.click(f.mi_Convert);
		Gui.answer(JOptionPane.OK_OPTION, target);
		assertTrue(Gui.answer(JOptionPane.OK_OPTION).startsWith("Because version 4 configuration data"));
		Gui.onEdt(() -> null);
	}

	@Test
	void convertOneToFourAndBack() throws Exception
	{
		CB6000Util f = frame(false);
		File file = Gui.v1File("convert.cfg");
		CB6000Data original = Gui.read(file);
		Gui.open(f, file);

		convert(f, CB6000DataV4.VERSION_STR);
		assertEquals("v 4", f.l_vers.getText());
		File four = new File(Gui.DIR, "convert4.cfg");
		Gui.saveAs(f, four);

		convert(f, CB6000DataV1.VERSION_STR);
		assertEquals("v 1", f.l_vers.getText());
		File one = new File(Gui.DIR, "convert1.cfg");
		Gui.saveAs(f, one);

		for (File saved : new File[] { four, one })
		{
			CB6000Data data = Gui.read(saved);
			assertEquals(saved == four ? 4 : 1, data.version());
			assertEquals(original.getImage(0).getRGB(5, 5), data.getImage(0).getRGB(5, 5));
			assertEquals(original.getImage(1).getRGB(300, 200), data.getImage(1).getRGB(300, 200));
			assertNull(data.getImage(2));
		}
	}

	@Test
	void aboutShowsNameVersionAndYears() throws Exception
	{
		int[] abouts = { 0 };
		CB6000Util f = Gui.onEdt(() -> new CB6000Util(false) {
			@Override
			public boolean doAbout() { ++abouts[0]; return super.doAbout(); }
		});
		frames.add(f);
		Gui.click(f.getAboutMenuItem());
		Gui.onEdt(() -> null);
		assertTrue(f.aboutBox.isShowing());
		assertEquals(1, abouts[0]);
		StringBuilder text = new StringBuilder();
		for (Component c : f.aboutBox.getContentPane().getComponents())
			text.append(((JLabel) c).getText()).append('\n');
		assertEquals("CB-6000 Utility\nVersion 2.0.1\nCopyright 2011-2018\n", text.toString());
	}

	@Test
	void quitAnsweredNoKeepsTheWindow() throws Exception
	{
		CB6000Util f = frame(false);
		Gui.click(f.getQuitMenuItem());
		assertEquals("Are you sure you want to quit?", Gui.answer(JOptionPane.NO_OPTION));
		Gui.onEdt(() -> null);
		assertTrue(f.isShowing());
	}

	@Test
	void closingStoresTheWindowOriginForTheNextStart() throws Exception
	{
		CB6000Util f = frame(false);
		Gui.onEdt(() -> { f.setLocation(123, 77); return null; });
		Thread.sleep(500);
		Gui.onEdt(() -> {
			for (WindowListener listener : f.getWindowListeners())
				listener.windowClosing(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
			return null;
		});

		assertEquals(new Point(123, 77), frame(true).getLocation());
		assertNotEquals(new Point(123, 77), frame(false).getLocation());
	}

	@Test
	void macApplicationMenuReachesTheSameHandlers() throws Exception
	{
		// The toolkit and the preferences start before os.name changes, as they do on a Mac.
		Gui.onEdt(() -> new JLabel("x").getPreferredSize());
		Preferences.userRoot();
		String os = System.getProperty("os.name");
		CB6000Util f;
		System.setProperty("os.name", "Mac OS X");
		try
		{
			f = frame(false);
		}
		finally
		{
			System.setProperty("os.name", os);
		}
		Application application = Application.getApplication();
		assertTrue(application.isAboutMenuItemEnabled());
		assertFalse(application.isPreferencesMenuItemEnabled());
		assertNull(f.getAboutMenuItem());

		assertTrue(Gui.onEdt(() -> application.deliver("handleAbout", null)));
		assertTrue(f.aboutBox.isShowing());

		FutureTask<Boolean> quit = new FutureTask<Boolean>(() -> application.deliver("handleQuit", null));
		SwingUtilities.invokeLater(quit);
		assertEquals("Are you sure you want to quit?", Gui.answer(JOptionPane.NO_OPTION));
		assertFalse(quit.get());
		assertTrue(f.isShowing());
	}
}
