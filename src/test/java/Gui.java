import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the real frame on the event thread, answers the modal dialogs it opens, and makes the
 * files the tests open.
 */
class Gui
{
	static final File DIR = newDir();

	private static File newDir()
	{
		try
		{
			new File("target").mkdirs();
			return Files.createTempDirectory(new File("target").toPath(), "files").toFile();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	static <T> T onEdt(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	static CB6000Util frame(boolean restorePosition) throws Exception
	{
		return onEdt(() -> {
			CB6000Util frame = new CB6000Util(restorePosition);
			frame.setVisible(true);
			return frame;
		});
	}

	/** Clicks on the event thread without waiting, so a modal dialog it opens blocks no test. */
	static void click(AbstractButton button)
	{
		SwingUtilities.invokeLater(button::doClick);
	}

	static void select(CB6000Util frame, int index) throws Exception
	{
		onEdt(() -> { frame.m_imgsel.setSelectedIndex(index); return null; });
	}

	/** Waits for a showing dialog that holds a component of the type, and returns that component. */
	static <T extends Component> T find(Class<T> type) throws Exception
	{
		for (int i = 0; i < 400; ++i)
		{
			for (Window window : Window.getWindows())
			{
				T found = window instanceof JDialog && window.isShowing() ? find(window, type) : null;
				if (null != found) return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog with a " + type.getSimpleName());
	}

	static <T extends Component> T find(Component root, Class<T> type)
	{
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof Container)
			for (Component child : ((Container) root).getComponents())
			{
				T found = find(child, type);
				if (null != found) return found;
			}
		return null;
	}

	static void choose(File file) throws Exception
	{
		JFileChooser chooser = find(JFileChooser.class);
		onEdt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); return null; });
	}

	/** Answers the showing option pane, with input when it asks for one, and returns its message. */
	static String answer(Object value, Object input) throws Exception
	{
		JOptionPane pane = find(JOptionPane.class);
		String message = String.valueOf(pane.getMessage());
		onEdt(() -> {
			if (null != input) pane.setInputValue(input);
			pane.setValue(value);
			return null;
		});
		return message;
	}

	static String answer(Object value) throws Exception
	{
		return answer(value, null);
	}

	static void open(CB6000Util frame, File file) throws Exception
	{
		click(frame.mi_Open);
		choose(file);
	}

	static void saveAs(CB6000Util frame, File file) throws Exception
	{
		click(frame.mi_SaveAs);
		choose(file);
		onEdt(() -> null);
	}

	/** Imports the picture into the selected slot and returns the message that it shows. */
	static String importPicture(CB6000Util frame, BufferedImage picture, String name) throws Exception
	{
		File png = new File(DIR, name);
		ImageIO.write(picture, "png", png);
		click(frame.b_import);
		choose(png);
		return answer(JOptionPane.OK_OPTION);
	}

	/** What the canvas shows, as painted. */
	static BufferedImage canvas(CB6000Util frame) throws Exception
	{
		return onEdt(() -> {
			Component canvas = frame.canvas;
			BufferedImage shot = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = shot.createGraphics();
			canvas.paint(g);
			g.dispose();
			return shot;
		});
	}

	/** A picture of the colour with a blue 20 x 20 square at its top-left corner. */
	static BufferedImage picture(int w, int h, Color color)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 20, 20);
		g.dispose();
		return image;
	}

	static CB6000Image slot(int w, int h, Color color)
	{
		return CB6000Image.fromImage(picture(w, h, color), CB6000Data.DEFAULT_IMAGE_SIZE, null);
	}

	/** A version 1 file: a 200 x 100 red picture in slot 1, a 320 x 240 green one in slot 2. */
	static File v1File(String name) throws Exception
	{
		CB6000Image[] images = { slot(200, 100, Color.RED), slot(320, 240, Color.GREEN), null };
		return write(new CB6000DataV1(new byte[CB6000DataV1.CONFIG_LEN], images), name);
	}

	static File write(CB6000Data data, String name) throws Exception
	{
		File file = new File(DIR, name);
		try (FileOutputStream os = new FileOutputStream(file))
		{
			data.saveData(os);
		}
		return file;
	}

	static CB6000Data read(File file) throws Exception
	{
		try (FileInputStream is = new FileInputStream(file))
		{
			return CB6000Data.dataFactory(is);
		}
	}
}
