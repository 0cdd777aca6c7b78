/*
 * Runs a single Swing window for opening a CB-6000 config file, browsing its three image slots,
 * importing or clearing a slot's picture, converting the data to another version and saving it.
 * Button, combo and menu events all arrive at actionPerformed, which dispatches to the do*
 * methods. Those methods share currentData, currentFile and graphicRef (the 1-based selected
 * slot), and the ImagePanel draws whichever slot is selected. Data-dependent controls start
 * disabled; a successful doOpen enables them and a failed one disables them again. Preferences
 * remember the last load, save and image directories and the window origin. main parses flags,
 * builds the frame, then calls start to show it.
 */
import com.evvemex.AboutBox;
import com.evvemex.platformappadapter.PlatformAdapterFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

public class CB6000Util extends PlatformAdapterFrame
{
    public static final String APP_NAME = "CB-6000 Utility";
    public static final String VERSION = "2.0.1";
    public static final String COPYRIGHT_YR = "2011-2018";

    /**
     * Read by showMessage and the dbg* helpers; main sets it from -V only after the frame has been
     * constructed.
     */
    public static boolean Verbose = false;

    private static final long serialVersionUID = 20171024020001L;
    
    private CB6000Prefs prefs;

    /**
     * Stays null until an open succeeds and is set back to null when an open fails; convert
     * replaces it with the converted object.
     */
    private CB6000Data currentData = null;
    private File currentFile = null;
    /**
     * Passed to the panel buffer before every overlay; no shown code changes it.
     */
    private boolean use332mode = true;

    /**
     * Filled once in the constructor; its entries are the choices offered by the convert dialog,
     * and a version number is parsed out of the chosen entry.
     */
    private String[] VersionList = null;

    /**
     * The combo box index is 0-based, so graphicRef is that index plus one, and the data slot
     * index is graphicRef-1.
     */
    protected int graphicRef = 0; // 1 .. n, 0 = none

    AboutBox aboutBox;
    /**
     * Its selected index plus one becomes graphicRef through actionPerformed.
     */
    JComboBox<String> m_imgsel;
    JButton b_import;
    JButton b_clear;
    JButton b_info;

    ImagePanel canvas;
    JLabel l_vers;

    JMenuBar jMenuBar1;
    JMenu m_File;
    JMenuItem mi_Open;
    JMenuItem mi_Save;
    JMenuItem mi_SaveAs;
    JMenuItem mi_Convert;
    
    /**
     * Construction order matters: components must exist before menu listeners and adapter
     * registration, and pack inside initComponents must run before the frame size is derived.
     */
    public CB6000Util(boolean restorePosition)
    {
    	super(APP_NAME);

		// Inside the anonymous WindowAdapter, this would refer to the adapter, so the frame is
		// captured here.
		final CB6000Util util = this;
		
		prefs = new CB6000Prefs();

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent w) {
                Point origin = util.getLocationOnScreen();

                // Negative coordinates are clamped to zero before they are stored, e.g. an origin
                // of (-8, 20) is saved as (0, 20).
                if (origin.x < 0) origin.x = 0;
                if (origin.y < 0) origin.y = 0;
                
                prefs.setPref(CB6000Prefs.APP_LOC_key, origin);
                prefs.flush();
            }
        });

        // Must be loaded before any convert action, because doConvert indexes into this array.
        VersionList = CB6000Data.getVersionList();

        JFrame.setDefaultLookAndFeelDecorated(true);
        this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        
        this.setResizable(false);
        
        try 
        {
            // A failure here ends the process with status 1, because every later step dereferences
            // the widgets built here; canvas.clear fills the panel buffer with black.
            initComponents();
            canvas.clear();
        }
        catch (Exception e)
        {
            System.err.println("Error initializing components");
            e.printStackTrace();
            System.exit(1);
        }

        // Must follow initComponents, since the menu items are created there.
        initMenuItemActions();

        aboutBox = new AboutBox(APP_NAME, VERSION, COPYRIGHT_YR);

        // The About action and the File menu are placed in fields of the platform adapter frame
        // before registerWithAdapter is called with the menu bar.
        aboutAction = makeAction("About");
        
        this.fileMenu = m_File;

        registerWithAdapter(jMenuBar1);

        // After pack the canvas sits at its preferred size, so these differences measure
        // everything around it (menu bar, button row, version label, borders); adding them to the
        // canvas size gives the frame size, e.g. a 300-high frame around a 240-high image gives
        // hDif 60. The frame is not resizable, so this size stays fixed.
        int hDif = getHeight() - CB6000Data.DEFAULT_IMAGE_SIZE.height;
        int wDif = getWidth()  - canvas.getWidth();

        Dimension newDim = canvas.getPreferredSize();
        newDim.height += hDif;
        newDim.width  += wDif;
        
        this.setSize(newDim);

        if (restorePosition)
        {
	        // The origin is written only on windowClosing, so it is null on first run and the frame
	        // keeps its default placement.
	        Point origin = (Point) prefs.getPref(CB6000Prefs.APP_LOC_key);
	        if (origin != null) this.setLocation(origin);
        }        
    }

	/**
	 * Queues setVisible on the event dispatch thread; main calls this after construction.
	 */
	public void start() 
	{
		EventQueue.invokeLater(new Runnable() 
		{
            public void run()
            {
                setVisible(true);
            }
        });
	}
    
	@Override
    public boolean doAbout()
    {
        aboutBox.setResizable(false);
        aboutBox.setVisible(true);
        
        return true;
    }
    
    /**
     * Returns false on cancel or on any read error; on success it loads the data, shows slot 1 and
     * enables the data-dependent controls.
     */
    public boolean doOpen()
    {
        // On first run the stored path is null, and JFileChooser then opens in the user's default
        // directory.
        String dir = (String) prefs.getPref(CB6000Prefs.LOAD_PATH_key);
        JFileChooser chooser = new JFileChooser(dir);
        int option;
        String msg = null;

        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new AppFileFilter());
        
        option = chooser.showOpenDialog(this);
        if (option != JFileChooser.APPROVE_OPTION) return false;

        FileInputStream is = null;
        File openFile = chooser.getSelectedFile();

        // The directory is remembered even if loading then fails.
        prefs.setPref(CB6000Prefs.LOAD_PATH_key, openFile.getParent());

        try 
        {
            is = new FileInputStream(openFile);
            // If dataFactory throws, the stream is closed below and currentData keeps nothing
            // useful; the error path below nulls it and disables every data-dependent control.
            currentData = CB6000Data.dataFactory(is);
            is.close();

            int version = currentData.version();
            
            // Refresh GUI with new data
            doGotoGraphic(0);

            m_imgsel.setSelectedIndex(0);
            
            currentFile = openFile;

            setAppTitle(currentFile.getName());
            mi_Save.setEnabled(true);
            mi_SaveAs.setEnabled(true);
            mi_Convert.setEnabled(true);
            m_imgsel.setEnabled(true);
            b_import.setEnabled(true);
            b_clear.setEnabled(true);

            l_vers.setText("v " + version);
        } 
        catch (IOException e) 
        {
            msg = "Error opening file: " + openFile.getName();
        }
        catch (Exception e)
        {
            msg = "Error in file '" + openFile.getName() + "': " + e.getMessage();
        }
        finally
        {
            try { if (is != null) is.close(); } catch (IOException e) { }
        }

        if (msg != null)
        {
            // Type 1 shows an error dialog.
            showMessage(msg, 1);

            // currentData is nulled before doClear so that doClear only blanks the canvas and
            // touches no data.
            currentData = null;
            currentFile = null;
            
            doClear();

            setAppTitle(" ");
            mi_Save.setEnabled(false);
            mi_SaveAs.setEnabled(false);
            mi_Convert.setEnabled(false);
            m_imgsel.setEnabled(false);
            b_import.setEnabled(false);
            b_clear.setEnabled(false);
            b_info.setEnabled(false);
            
            return (false);
        }

        return (true);
    }

    /**
     * With saveAs false and a file already open, writes straight to currentFile without any
     * prompt; otherwise asks for a name. Returns true only after a successful write.
     */
    public boolean doSave(boolean saveAs)
    {
        File saveFile = null;
        String msg = null;

        if (!saveAs && (currentFile != null))
        {
            // Use last-opened
            saveFile = currentFile;
        }
        else
        {
            String dir = (String) prefs.getPref(CB6000Prefs.SAVE_PATH_key);        
        	JFileChooser chooser = new JFileChooser(dir);
            int option;
    
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileFilter(new AppFileFilter());
            
            option = chooser.showSaveDialog(this);
            if (option != JFileChooser.APPROVE_OPTION) return false;
                   
            saveFile = chooser.getSelectedFile();

            // Forces a .cfg suffix: "notes.txt" has ext "txt", so its last 4 characters are
            // dropped and the name becomes "notes.cfg"; "notes" has no extension and becomes
            // "notes.cfg"; "Data.CFG" is kept as it is because getFileExtension lowercases the
            // suffix.
            String ext = getFileExtension(saveFile);
            if ((ext == null) || !ext.equals("cfg"))
            {
                // If file doesn't have proper extension, add one
            	String name = saveFile.getPath();

            	if (ext != null) name = name.substring(0, name.length()-ext.length()-1);
            	name = name + ".cfg";

            	saveFile = new File(name);
            }

            // Overwrite confirmation applies only on the chooser path; a plain Save replaces
            // currentFile silently.
            if (saveFile.exists())
            {
                // Display overwrite confirmation dialog
                option = JOptionPane.showConfirmDialog(this, "The file '" + 
                		                               saveFile.getPath() + 
                		                               "' exists.\n\n" + 
                                                       "Press OK to continue and overwrite the file.",
                                                       "File Exists",
                                                       JOptionPane.OK_CANCEL_OPTION);
                if (option != JOptionPane.OK_OPTION) return false;
            }            

            // The save directory is remembered only once the target has been confirmed.
            prefs.setPref(CB6000Prefs.SAVE_PATH_key, saveFile.getParent());
        }

        if (saveFile != null)
        {
            FileOutputStream os = null;
            try 
            {
                os = new FileOutputStream(saveFile);
                                                           
                currentData.saveData(os);
                os.close();

                // currentFile switches to the written file only after saveData and close have both
                // completed.
                currentFile = saveFile;

                setAppTitle(currentFile.getName());
                // Save stays enabled after a successful write, now for the written file, as
                // does Save As.
                mi_Save.setEnabled(true);

                return (true);
            } 
            catch (IOException e) 
            {
                msg = "Error saving file: " + saveFile.getName();
            }
            catch (Exception e)
            {
                msg = "Error saving file '" + saveFile.getName() + "': " + e.getMessage();
            }
            finally
            {
                try { if (os != null) os.close(); } catch (IOException e) { }
            }

            if (msg != null) 
            {
                showMessage(msg, 1);
                return (false);					
            }
        }

        return (false);
    }
    
    /**
     * A version of 0 means ask the user; any other value is taken as the target. Nothing happens
     * when the target equals the current version or no choice was made. Returns false in every
     * path.
     */
    public boolean doConvert(int version)
    {
        if (0 == version)
        {
            // Preselects the first entry when the data is at version 4, and the last entry
            // otherwise.
            int def = (4 == currentData.version()) ? 0 : VersionList.length - 1;
            String newVers = (String) 
                JOptionPane.showInputDialog(this, 
                                            "Select target version", "Convert Dialog", 
                                            JOptionPane.PLAIN_MESSAGE,
                                            null, VersionList, VersionList[def]);
        
            if ((newVers != null) && (newVers.length() > 0)) 
            {
                // Takes the first run of digits that follows a space: for an entry like "Format 3
                // layout", \D* matches "Format", then the space, and group 1 is "3". When an entry
                // does not match, version stays 0 and no conversion runs.
                Pattern p = Pattern.compile("\\D* (\\d+).*");
                Matcher m = p.matcher(newVers);

                if (m.matches())
                {
                    version = Integer.parseInt(m.group(1));
                }
                else
                {
                    System.err.println("Version match failed on:" + newVers);
                }        	     
            }
        }

        if ((0 != version) && (version != currentData.version()))
        {
            try
            {
              // Any warning is shown as a warning dialog before converting, and the conversion
              // proceeds regardless.
              String warning = CB6000Data.getConversionWarning(currentData.version(), version);
            		  
              if (null != warning)
              {
                  showMessage(warning, 2);
              }

              // Only the in-memory data is replaced; nothing reaches disk until a save.
              currentData = currentData.convertToVersion(version);
    
              l_vers.setText("v " + currentData.version());
            } 
            catch (Exception e)
            {
            	// Gives terse messages context: a null message becomes "(class X: null)", and one
            	// shorter than 5 characters such as "3" becomes "(class
            	// java.lang.ArrayIndexOutOfBoundsException: 3)".
            	String err = e.getMessage();
            	
            	if (null == err)
            	{
            		err = String.format("(%s: null)", e.getClass());
            	}
            	else if (err.length() < 5)
            	{
            		err = String.format("(%s: %s)", e.getClass(), err);
            	}
            	
                showMessage("Error converting file: " + err, 1);
                e.printStackTrace();
            }
        }
        
        return (false);
    }
    
    /**
     * Blanks the canvas and removes the image from the selected slot of the loaded data, so a
     * later save writes that slot empty.
     */
    public boolean doClear()
    {
        canvas.clear();
        
        if (null != currentData)
        {
            currentData.setImage(graphicRef-1, null);
        }

        b_info.setEnabled(false);
        
        return (true);
    }
    
    public boolean doImport()
    {
        // Remembers its own directory, separate from the load and save paths.
        String dir = (String) prefs.getPref(CB6000Prefs.IMAGE_PATH_key);
        JFileChooser chooser = new JFileChooser(dir);
        int option;
    
        chooser.setFileFilter(new ImageFileFilter(null,null));
        
        option = chooser.showOpenDialog(this);
        if (option != JFileChooser.APPROVE_OPTION) return false;
               
        File importFile = chooser.getSelectedFile();

        prefs.setPref(CB6000Prefs.IMAGE_PATH_key, importFile.getParent());

        try 
        {
            BufferedImage fileImage = ImageIO.read(importFile);
            int [] status = new int[1];

            // Fits the image to the default size; status[0] receives flag bits reporting what had
            // to change.
            CB6000Image image = CB6000Image.fromImage(fileImage, 
        			                            CB6000Data.DEFAULT_IMAGE_SIZE,
        			                            status);
            fileImage.flush();
            
            if (0 != status[0])
            {
            	String errMsg = null;

            	// Both flags together produce "Image cropped\nImage color table reduced", shown
            	// once as a warning.
            	if (0 != (status[0] & CB6000Image.IMAGE_CROPPED))
            	{
            		errMsg = "Image cropped";
            	}

            	if (0 != (status[0] & CB6000Image.IMAGE_COLOR_REDUCED))
            	{
            		errMsg = (null == errMsg) ? "" : errMsg + "\n";
                    errMsg = errMsg + "Image color table reduced";
            	}
            	
                showMessage(errMsg, 2);
            }

            // The canvas is updated first; the data only receives the image when a slot is
            // selected.
            canvas.showImage(image);

            if (graphicRef > 0)
            {
                currentData.setImage(graphicRef-1, image);
            }
    
            b_info.setEnabled(true);
        } 
        catch (Exception e)
        {
            showMessage("Error importing file: " + importFile.getName() + "\n" + e.getMessage(), 
            		    1);
            // A failed import also empties the selected slot in the data, not just the screen.
            doClear();
            
            return (false);
        }

        return (true);
    }
    
    /**
     * Returns true only when the slot actually changes. Slot 0, no loaded data, or an empty slot
     * all give a black canvas with Info disabled.
     */
    public boolean doGotoGraphic(int imageNum)
    {
        if (imageNum != graphicRef)
        {
        	CB6000Image image = null;
            
        	graphicRef = imageNum;

            if ((graphicRef > 0) && (null != currentData))
            {
                image = currentData.getImage(graphicRef-1);
            }

            if (null == image)
            {
                canvas.clear();
                
                b_info.setEnabled(false);
            }
            else
            {
                canvas.showImage(image);
                
                b_info.setEnabled(true);
            }
            
            return (true);
        }

        return (false);        
    }

    public boolean doInfo()
    {
        if (graphicRef > 0)
        {
            // Uses the 1-based slot number in the dialog title and the 0-based index for the data.
            CB6000InfoDialog.show(this, "Image " + graphicRef, currentData.getImage(graphicRef-1));
        }
        else
        {
            showMessage("Empty graphic image", 3);
        }
        
        return (true);
    }

    /**
     * Buttons and the combo are checked first, then the inherited platform handler gets the event,
     * and the File menu items are tested only if that handler reports it unhandled.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
    	boolean handled = false;
    
        if (e.getSource() == b_import)
        {
            doImport();
            handled = true;
        }
        else if (e.getSource() == b_clear)
        {
            doClear();
            handled = true;
        }
        else if (e.getSource() == b_info)
        {
            doInfo();
            handled = true;
        }
        else if (e.getSource() == m_imgsel)
        {
            // Converts the 0-based combo index to the 1-based graphicRef.
            doGotoGraphic(m_imgsel.getSelectedIndex()+1);
            handled = true;
        }
        
        if (!handled)
        {
        	handled = platformActionPerformed(e);
        }
		
        if (!handled)
        {
	        if (e.getSource() == mi_Open)
	        {
	            doOpen();
	            handled = true;
	        }
	        else if (e.getSource() == mi_Save)
	        {
	            doSave(false);
	            handled = true;
	        }
	        else if (e.getSource() == mi_SaveAs)
	        {
	            doSave(true);
	            handled = true;
	        }
	        else if (e.getSource() == mi_Convert)
	        {
	            doConvert(0);
	            handled = true;
	        }
        }
    }
    
    /**
     * For example "a.cfg" gives "CB-6000 Utility (a.cfg)", while null gives just the application
     * name.
     */
    private void setAppTitle(String name)
    {
        String title = APP_NAME;
        
        if (name != null)
        {
            title += " (" + name + ")";
        }
        
        this.setTitle(title);
    }

    // type: 1 = error, 2 = warning, otherwise plain message
    private void showMessage(String message, int type)
    {
        // In verbose mode errors are echoed to standard error and other messages to standard
        // output before the modal dialog appears.
        if (1 == type)
        {
            if (Verbose) System.err.println(message);

            JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            if (Verbose) System.out.println(message);

            if (2 == type)
            {
                JOptionPane.showMessageDialog(this, message, "Warning", JOptionPane.WARNING_MESSAGE);
            }
            else
            {
                JOptionPane.showMessageDialog(this, message);
            }
        }
    }
    
    /**
     * Accepts directories so the chooser can navigate, plus files whose lowercased extension is
     * cfg.
     */
    private class AppFileFilter extends FileFilter
    {
    	private String [] ext = { "cfg" };	
    	
    	public String getDescription() 
    	{
            return ("CB-6000 config data");
        }
    
    	public boolean accept(File f) 
    	{
    	    if (f != null)
    	    {
    	    	if (f.isDirectory()) return (true);

    	    	String extension = getFileExtension(f);

    	    	if (extension != null)
    	    	{
    	            for (int i = 0; i < ext.length; i++)
    	            {
    	                if (extension.equals(ext[i])) return (true);
    	            }  
    	    	}
    	    }
    
    	    return (false);
    	}
    }

    /**
     * With a null filter it accepts the standard image extensions; a named filter replaces that
     * list with its single extension and uses the given description or "<ext> files".
     */
    private class ImageFileFilter extends FileFilter
    {
    	private String [] extStd   = { "png", "jpg", "jpeg", "gif", "bmp" };	
        private String [] extNamed = null;
        
        private String namedDescription = null;
        
    	public ImageFileFilter(String filter, String description)
    	{
    		super();
    		
    		if (filter != null)
    		{
    			this.extNamed = new String[] { filter };
    			
            	if (description != null)
            		this.namedDescription = description;
            	else
            		this.namedDescription = filter + " files"; 
    		}
    	}
    	
    	/**
    	 * Reads from whichever list accept uses; an index past the end gives null.
    	 */
    	public String getExtension(int index)
    	{
            String [] ext = (extNamed != null) ? extNamed : extStd;
            
            if (index < ext.length)
            {
            	return (ext[index]);
            }
            
            return (null);
    	}
    	
        public String getDescription() 
	    {
	    	if (extNamed != null)
	    	{
	    		return (namedDescription);
	    	}

	        return ("PNG, JPEG, GIF, & BMP images");
	    }
	
	    public boolean accept(File f) 
	    {
            String [] ext = (extNamed != null) ? extNamed : extStd;
	    	
            if (f != null)
	        {
	        	if (f.isDirectory()) return (true);
	
	        	String extension = getFileExtension(f);
	
	        	if (extension != null)
	        	{
	                for (int i = 0; i < ext.length; i++)
	                {
	                    if (extension.equals(ext[i])) return (true);
	                }  
	        	}
	        }
	
	        return (false);
	    }
    }

    /**
     * Keeps its own buffer at the default image size; showImage writes into that buffer, and
     * painting copies the buffer onto a white background.
     */
    private class ImagePanel extends JPanel
    {
        private static final long serialVersionUID = 2011102401001L;
        private final int OFFSET = 1;

        private CB6000Image panelImage;

        public ImagePanel()
        { 
            setBorder(BorderFactory.createLineBorder(Color.black));

            panelImage = new CB6000Image(CB6000Data.DEFAULT_IMAGE_SIZE);
        }

        /**
         * Grows the width and height by one so the right and bottom edge pixels of the rectangle
         * are included in the repaint.
         */
        private void repaintArea(int x, int y, int w, int h)
        { 
            repaint(x, y, w+1, h+1);
        } 

        @Override
        public void finalize() throws Throwable
        {
            super.finalize();
        }   
        
        /**
         * Returned as both preferred and maximum size, so the vertical BoxLayout never stretches
         * the canvas beyond the image area.
         */
        @Override
        public Dimension getPreferredSize() 
        {
            int x = CB6000Data.DEFAULT_IMAGE_SIZE.width;
            int y = CB6000Data.DEFAULT_IMAGE_SIZE.height;
            
            return new Dimension(x, y);
        }
        
        @Override
        public Dimension getMaximumSize() 
        {
            return getPreferredSize();
        }
        
        @Override
        public void paintComponent(Graphics g) 
        {           
            Graphics2D g2d = (Graphics2D) g;

            // graphicRef is never negative, so the panel is always painted white
            // and then overlaid with the image buffer.
            if (graphicRef >= 0)
            {
                g2d.setColor(Color.white);
                g2d.fillRect(0, 0, getWidth(), getHeight());

                g2d.drawImage(panelImage, null, null);
            }
        }

        public CB6000Image getImage()
        {
            return (panelImage);
        }

        public BufferedImage getSubimage(int x, int y, int w, int h)
        {
        	return (panelImage.getSubimage(x, y, w, h));
        }

        /**
         * Fills the buffer with black and schedules a repaint; showImage relies on this so pixels
         * outside a smaller image are black.
         */
        public void clear()
        {
            Graphics2D g = (Graphics2D) panelImage.getGraphics();
            
            g.setColor(Color.black);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            repaint();
        }

        /**
         * Clears, centres the image within the default area using the padding below, then overlays
         * it into the buffer.
         */
        public void showImage(CB6000Image image)
        {
        	int width  = image.getWidth();
        	int height = image.getHeight();

        	clear();

        	// Images smaller than the default size are centred; e.g. width 300 in the 320-wide area
        	// gives xPad = 10. Larger images get no padding.
        	int xPad = 0;
        	if (width < CB6000Data.DEFAULT_IMAGE_SIZE.width)
        	{
        		xPad = (CB6000Data.DEFAULT_IMAGE_SIZE.width - width) / 2;
        	}
        	
        	int yPad = 0;
        	if (height < CB6000Data.DEFAULT_IMAGE_SIZE.height)
        	{
        		yPad = (CB6000Data.DEFAULT_IMAGE_SIZE.height - height) / 2;
        	}

        	// The reduction mode must be set before the overlay, because it governs how the
        	// overlay writes pixels.
        	panelImage.set332reduction(use332mode);
        	panelImage.overlayImageAt(image, xPad, yPad);

    	    repaint();
        }
    }

    /**
     * The buttons and combo are registered in initComponents; only the menu items are wired here.
     */
    private void initMenuItemActions()
    {
    	mi_Open.addActionListener(this);
    	mi_Save.addActionListener(this);
    	mi_SaveAs.addActionListener(this);
    	mi_Convert.addActionListener(this);
    }
    
	/**
	 * Stacks the button row, the canvas and the version label vertically; every control except
	 * Open starts disabled until a file loads.
	 */
	private void initComponents() throws Exception 
    {
        JPanel panelButtons = new JPanel(null);
        panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.X_AXIS));
        
        m_imgsel    = new JComboBox<String>(new String [] { "Image 1", "Image 2", "Image 3" });
        m_imgsel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        m_imgsel.addActionListener(this);
        m_imgsel.setEnabled(false);
        panelButtons.add(m_imgsel);

        b_import    = new JButton("Import");
        b_import.addActionListener(this);
        b_import.setEnabled(false);
        panelButtons.add(b_import);

        b_clear     = new JButton("Clear");
        b_clear.addActionListener(this);
        b_clear.setEnabled(false);
        panelButtons.add(b_clear);

        b_info      = new JButton("Info");
        b_info.addActionListener(this);
        b_info.setEnabled(false);
        panelButtons.add(b_info);

        canvas = new ImagePanel();

        JPanel panelVersion = new JPanel(null);
        panelVersion.setLayout(new BoxLayout(panelVersion, BoxLayout.X_AXIS));

        l_vers = new JLabel("v -");
        panelVersion.add(l_vers);

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        getContentPane().add(panelButtons);
        getContentPane().add(canvas);
        getContentPane().add(panelVersion);

        jMenuBar1 = new JMenuBar();
        
        m_File      = new JMenu();
        mi_Open     = new JMenuItem();
        mi_Save     = new JMenuItem();
        mi_SaveAs   = new JMenuItem();
        mi_Convert  = new JMenuItem();

        setJMenuBar(jMenuBar1);
        m_File.setText("File");

        // The first setAccelerator exists only so its key code can be read back and combined with
        // the inherited shortcutKeyMask, giving O plus the platform shortcut modifier; Save
        // follows the same pattern.
        mi_Open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, 0));
        mi_Open.setText("Open..");
        mi_Open.setAccelerator(KeyStroke.getKeyStroke(mi_Open.getAccelerator().getKeyCode(), shortcutKeyMask));
        mi_Open.setEnabled(true);
        m_File.add(mi_Open);

        mi_Save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, 0));
        mi_Save.setText("Save");
        mi_Save.setAccelerator(KeyStroke.getKeyStroke(mi_Save.getAccelerator().getKeyCode(), shortcutKeyMask));
        mi_Save.setEnabled(false);
        m_File.add(mi_Save);

        mi_SaveAs.setText("Save As..");
        mi_SaveAs.setEnabled(false);
        m_File.add(mi_SaveAs);

        mi_Convert.setText("Convert..");
        mi_Convert.setEnabled(false);
        m_File.add(mi_Convert);

        jMenuBar1.add(m_File);

        // Packing here gives the constructor real component sizes to measure.
        pack();
    }

    /**
     * Returns the lowercased text after the last dot, e.g. "Photo.PNG" gives "png" and "a.tar.gz"
     * gives "gz". A leading-dot name such as ".cfg" (index 0) or a trailing dot such as "a." gives
     * null.
     */
    public static String getFileExtension(File file)
    {
        if (file != null)
	    {
            String name = file.getName();
            int index = name.lastIndexOf('.');

            if (index > 0 && index < (name.length()-1))
            {
                return (name.substring(index+1).toLowerCase());
            }  
	    }
    
	    return (null);
	}
    
    public static void dbgPrintln(String s)
    {
    	if (Verbose) System.out.println(s);
    }

    public static void dbgPrint(String s)
    {
    	if (Verbose) System.out.print(s);
    }
    
    /**
     * Prints a hex dump, 16 bytes per line, each line labelled with its offset and followed by " |
     * " and the printable characters. A range running past the end is clamped, e.g. 20 bytes of
     * data with offset 10 and length 50 dumps 10 bytes; an offset at or beyond the end prints
     * nothing.
     */
    public static void dbgPrintData(byte [] data, int offset, int length)
    {
    	if (Verbose)
    	{
        	int ofs = 0;
        	int cnt = 0;
        	String str = null;
        	String sch = null;
        	
        	if (offset < data.length)
        	{
        		if ((offset + length) > data.length)
        		{
        			length = data.length - offset;
        		}
        		
        		while (ofs < length)
        		{
        			if (null == str)
        			{
        				str = String.format("%6d:", offset + ofs);
        				sch = String.format(" | ");
        			}
        			
        			// Bytes are signed, so values above 127 arrive negative; the mask prints them
        			// as two hex digits, and the range test shows them as '.'.
        			int l = data[offset + ofs];
        			
        			str = str + String.format(" %02x", l & 0xff);
        			
        			if ((' ' <= l) && (l < 127))
        			{
        				sch = sch + new String(data, offset + ofs, 1);        				
        			}
        			else
        			{
        				sch = sch + ".";
        			}
        			
        			++ofs;
        			if (16 == ++cnt)
        			{
            			System.out.println(str + sch);
            			
            			str = null;
            			sch = null;
            			cnt = 0;
        			}
        		}

        		// A partial last line is padded with three spaces per missing byte so its text
        		// column lines up, e.g. 5 bytes are followed by 11 pads.
        		if (cnt > 0)
        		{
        			while (cnt < 16)
        			{
        				str = str + "   ";
        				++cnt;
        			}
        			
        			System.out.println(str + sch);
        		}
        	}
    	}
    }

    /**
     * Prints the optional reason and the flag summary, then exits with status 1, so it never
     * returns to its caller.
     */
    public static void usage(String name, String m) 
    {
        if (null != m)
        {
        	System.err.println(">>" + m);
        }
        
        System.err.println("Usage: " + name + " [-e][-p][-V][-v]");
        System.err.println("  -e    use 'Empty' for missing icons during conversion (dflt: clear the icon)");
        System.err.println("  -p    ignore any stored window position preference");
        System.err.println("  -V    use verbose messaging (to STDOUT)");
        System.err.println("  -v    print the utility version and exit");
        
        System.exit(1);
    }

    /**
     * Flags are handled left to right: -v exits at once, and an unknown flag exits through usage,
     * even after earlier flags have taken effect.
     */
    public static void main(String[] args)
    {		
    	boolean restorePosition = true;
    	boolean doVerbose = false;
    	
    	String fName = "CB6000Util";

        for (int i = 0; i < args.length; ++i)
        {
            if (args[i].equals("-e"))
            {
            	// Sets an option inside CB6000Data that the usage text describes as using 'Empty'
            	// for missing icons during conversion.
            	CB6000Data.cbOptions.setProperty("USE_EMPTY_ICON", "1");
            }
            else if (args[i].equals("-p"))
            {
            	restorePosition = false;
            }
            else if (args[i].equals("-V"))
            {
            	doVerbose = true;
            }
            else if (args[i].equals("-v"))
            {
            	System.out.println(String.format("Version: %s", VERSION));
            	System.exit(0);
            }
            else
            {
                usage(fName, "Unknown option: " + args[i]);
            }
        }

        CB6000Util util = new CB6000Util(restorePosition);

        // Verbose is set only after construction, so dbg output during construction stays off even
        // with -V.
        if (doVerbose) Verbose = true;

        util.start();
	}
}
