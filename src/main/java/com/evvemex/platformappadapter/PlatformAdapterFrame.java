package com.evvemex.platformappadapter;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class PlatformAdapterFrame extends JFrame implements ActionListener
{	
	/**
	 * These codes double as the indices selectPlatformString reads, 0 to 2.
	 */
	public static final int PlatformOther = 0;
	public static final int PlatformMacOSX = 1;
	public static final int PlatformWindows = 2;
	public int PlatformAdapted;

	// Extra events that can be passed to registerExtraEvent
	public static final int OpenAppEvent = 4;
	/**
	 * Same numbers as OSXPlatformAdapter's handler refs, but registerExtraEvent maps them
	 * explicitly, so they need not stay equal.
	 */
	public static final int OpenFileEvent = 5;
	public static final int PrintFileEvent = 6;

	// JMenuItem hotkey mask
	protected static final int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	
	//Help menu.
	protected JMenu helpMenu = null;
	private JMenuItem aboutMI = null;
	protected Action aboutAction = null;

	//Edit/Preferences menu.
	protected JMenu editMenu = null;
	private JMenuItem preferencesMI = null;
	protected Action preferencesAction = null;

	//File/Quit menu.
	protected JMenu fileMenu = null;
	private JMenuItem quitMI = null;
	protected Action quitAction = null;

	//Internationalizeable Strings.
	protected String helpLabel = null;
	protected String editLabel = null;
	protected String fileLabel = null;
	protected String quitLabel = null;

	protected String quitPrompt;
	protected String quitTitle;

	// Has this frame been registered with our platform adapter?
	private boolean registered = false;
	
	// Serialization version
	private static final long serialVersionUID = 1286511258002L;

	// Sets the Mac OS X system properties for the application menu and screen menu bar.
	public static void prepPlatform(String appName)
	{
		// These properties are read when the AWT starts, so call this before creating the first
		// frame.
		if (System.getProperty("os.name").toLowerCase().startsWith("mac os x"))
		{
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", appName);
			System.setProperty("apple.awt.showGrowBox", "true");
			System.setProperty("apple.laf.useScreenMenuBar", "true");
		}
	}
  
	public PlatformAdapterFrame(String appName)
	{
		super(appName);

		// Prefix match on the lowercased name, so "Windows 10" and "Mac OS X" both match.
		String OSName = System.getProperty("os.name").toLowerCase();
		if (OSName.startsWith("mac os x"))
		  PlatformAdapted = PlatformMacOSX;
		else if (OSName.startsWith("windows"))
		  PlatformAdapted = PlatformWindows;
		else
		  PlatformAdapted = PlatformOther;

		// Default messages.
		helpLabel = "Help";
		editLabel = "Edit";
		fileLabel = "File";
		quitLabel = "Quit";
    
		quitPrompt = "Are you sure you want to quit?";
		quitTitle = "Quit?";
	}
  
	public void registerWithAdapter(JMenuBar theMenuBar)
	{			
		// On Mac OS X the application menu supplies Quit, Preferences and About, so no Swing items
		// are built and the item getters return null.
		if (PlatformMacOSX != PlatformAdapted)
		{
			//Create cross-platform menu items. If we have registered Actions, use them.
			if (null == quitAction)
			{
				// An item built from a label has no Action, so quitAction stays null here.
				quitMI = new JMenuItem(quitLabel);
				quitMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, shortcutKeyMask));
				quitAction = quitMI.getAction();
			}
			else
			{
				quitMI = new JMenuItem(quitAction);
			}

			//File menu.
			if (null == fileMenu)
			{
				fileMenu = new JMenu(fileLabel);
				theMenuBar.add(fileMenu);
			}
			else
			{
				// An existing File menu gets a separator before Quit.
				fileMenu.addSeparator();
			}
			fileMenu.add(quitMI);
			// An item built from a makeAction Action already reaches this frame through it.
			if (!(quitAction instanceof platformAction))
				quitMI.addActionListener(this);		

			//Edit menu (prefereces.)
			if (null != preferencesAction)
			{
				if (null == editMenu)
				{
					editMenu = new JMenu(editLabel);
					theMenuBar.add(editMenu);
				}
				else
				{
					editMenu.addSeparator();
				}
				preferencesMI = new JMenuItem(preferencesAction);
				editMenu.add(preferencesMI);
				if (!(preferencesAction instanceof platformAction))
					preferencesMI.addActionListener(this);

			}

			//Help menu (about.)
			if (null != aboutAction)
			{
				if (null == helpMenu)
				{
					helpMenu = new JMenu(helpLabel);
					theMenuBar.add(helpMenu);
				}
				else
				{
					helpMenu.addSeparator();
				}

				aboutMI = new JMenuItem(aboutAction);
				helpMenu.add(aboutMI);
				if (!(aboutAction instanceof platformAction))
					aboutMI.addActionListener(this);
			}
		}
		// Only Windows gets a window listener here; on that platform closing the window exits
		// without calling handleClose.
		switch (PlatformAdapted)
		{
			case PlatformMacOSX:
				try
				{
					OSXPlatformAdapter.registerOSXPlatformApplication(this);
				}
				catch (NoClassDefFoundError e)
				{
					System.err.println("This version of Mac OS X does not support the Apple EAWT.  Application Menu handling has been disabled ("+e+")");
				}
				catch (ClassNotFoundException e)
				{
					System.err.println("This version of Mac OS X does not support the Apple EAWT.  Application Menu handling has been disabled ("+e+")");
				}
				catch (Exception e)
				{
					System.err.println("Exception while registering OSXPlatformAdapter.");
					e.printStackTrace();
				}
				break;
			case PlatformWindows:
				addWindowListener(new WindowAdapter()
				{
					public void windowClosing(WindowEvent we)
					{
						System.exit(0);
					}
				});  
				break;
		}
		// Set even if Mac registration failed, so a later registerExtraEvent still attempts it and
		// logs any exception.
		registered = true;
	}
	
	// Can be overriden; routes window closing to handleClose
	public void registerCloseListener()
	{
		final PlatformAdapterFrame self = this;
		// JFrame runs window listeners before applying EXIT_ON_CLOSE, so handleClose completes
		// before the JVM exits.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		addWindowListener(new WindowAdapter()
        {
          	public void windowClosing(WindowEvent we)
          	{
          		self.handleClose();
          	}
        });
	}
	
	// Can be overriden, to register extra events
	// Must be called after registerWithAdapter.
	public void registerExtraEvent(int theEventType)
	{
		if (!registered)
		{
			System.err.println("Need to call registerWithAdapter first.");
			return;
		}
		
		// Extra events exist only on Mac OS X; other platforms and unknown event types do nothing.
		switch (PlatformAdapted)
		{
			case PlatformMacOSX:
				// You can override these events with your own handlers
				String theName = null;
				int theRef = 0;
				switch (theEventType)
				{
					case OpenAppEvent:
						theRef = OSXPlatformAdapter.OPENA_HANDLER_REF;
						theName = "OpenAppEvent";
						break;
					case OpenFileEvent:
						theRef = OSXPlatformAdapter.OPENF_HANDLER_REF;
						theName = "OpenFileEvent";
						break;
					case PrintFileEvent:
						theRef = OSXPlatformAdapter.PRINT_HANDLER_REF;
						theName = "PrintFileEvent";
						break;
				}
				if (null != theName)
				{
					try
					{
						OSXPlatformAdapter.setHandler(theRef);
					}
					catch (Exception e)
					{
						System.err.println("Exception while registering "+theName+" with OSXPlatformAdapter.");
						e.printStackTrace();
					}
				}
				break;
		}
	}
  
  	// Given a [0]Linux [1]MacOS X [2]Windows string
  	// pick the correct one
	public String selectPlatformString(String[] 	theStringArray)
	{
		// Returns null when the array is too short for this platform's index, e.g. a two-element
		// array on Windows.
		String theString = null;
		switch (PlatformAdapted)
		{
			case PlatformOther:
				if (theStringArray.length > 0)
					theString = theStringArray[0];
				break;
			case PlatformMacOSX:
				if (theStringArray.length > 1)
					theString = theStringArray[1];
				break;
			case PlatformWindows:
				if (theStringArray.length > 2)
					theString = theStringArray[2];
				break;
		}
		return theString;
	}

	public JMenuItem getAboutMenuItem()
	{
		return aboutMI;
	}
  
	public JMenuItem getPreferencesMenuItem()
	{
		return preferencesMI;
	}
  
	public JMenuItem getQuitMenuItem()
	{
		return quitMI;
	}
  
	public boolean hasPreferences()
	{
		// OSXPlatformAdapter uses this to decide whether to register a Preferences handler and
		// enable that menu item.
		return (null == preferencesAction ? false : true);
	}
  
	// Handle specific actions performed for the menu
	public boolean platformActionPerformed(ActionEvent ae)
	{
		// Sources are compared by identity with the items built in registerWithAdapter; on Mac OS
		// X those are null, so nothing matches here.
		if (ae.getSource() == quitMI)
		{
			doQuit();
			return true;
		}
		else if (ae.getSource() == preferencesMI)
		{
			doPreferences();
			return true;
		}
		else if (ae.getSource() == aboutMI)
		{
			doAbout();
			return true;
		}
		// False for any other source, leaving it to the caller.
		return false;
	}
  
	//Internal class to handle Mac/Windows extra special handlers.  
	public class platformAction extends AbstractAction
	{
		PlatformAdapterFrame platform;

		private static final long serialVersionUID = 1286511258001L;
		
		public platformAction(PlatformAdapterFrame thePlatform, String theString)
		{
			      super(theString);
			      platform = thePlatform;
		}

		public platformAction(PlatformAdapterFrame thePlatform, String theString, KeyStroke theKeyStroke)
		{
			      super(theString);
			      platform = thePlatform;
			      putValue(AbstractAction.ACCELERATOR_KEY, theKeyStroke);
		}
      
    	public void actionPerformed(ActionEvent ae)
    	{
    		// Forwards to the owning frame, so actions from makeAction reach any subclass override
    		// of actionPerformed.
    		platform.actionPerformed(ae);
    	}
	}

	//Convenience methods to allow access to function and map to JMenuItems.
	//Note these are different than regular actions--they always go to their parent.
	public Action makeAction(String theString)
	{
		return new platformAction(this, theString);
	}

	public Action makeAction(String theString, KeyStroke theKeyStroke)
	{
		return new platformAction(this, theString, theKeyStroke);
	}
  
	// Opens a URL, trying Web Start first, then the platform's own mechanism
	public boolean showDocument(URL url)
	{
		try
		{
			Class<?> bsClass = Class.forName("javax.jnlp.BasicService");
			if (null != bsClass)
			{
				Method gsMethod = bsClass.getMethod("showDocument", new Class<?> []{URL.class});	
				if (null != gsMethod)
				{
					// The BasicService instance comes from the ServiceManager.
					Object bs = Class.forName("javax.jnlp.ServiceManager").getMethod("lookup", new Class<?> []{String.class}).invoke(null, new Object [] {bsClass.getName()});
					gsMethod.invoke(bs, new Object [] {url});	
					return true;
				}
			} 
		} catch (Exception ex) { }

		try
		{
			if (PlatformMacOSX == PlatformAdapted)
			{
				Class<?> bsClass = Class.forName("com.apple.mrj.MRJFileUtils");
				if (null != bsClass)
				{
					Method gsMethod = bsClass.getDeclaredMethod("openURL", new Class<?> []{String.class});	
					if (null != gsMethod)
					{
						gsMethod.invoke(null, new Object [] {url.toString()});	
						return true;
					}
				}
			}
			else if (PlatformWindows == PlatformAdapted)
			{ 
				// The empty quoted argument is the window title that start expects, so the quoted
				// URL is not taken as the title.
				Process theProcess = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "start", "\"\"", '"' + url.toString() + '"' });
				theProcess.waitFor();
				return 0 == theProcess.exitValue();
			}		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
  
	// If you want your application to do something particular on this event, override this 
	// These should return "true" if something happened, "false" if not.
	public boolean doAbout()
	{
		// On Mac OS X the returned value is passed to the event's setHandled.
		return false;
	}
  
	public boolean doOpenApplication()
	{
		return false;
	}
  
	/**
	 * The adapter calls only the String overload below.
	 */
	public boolean doOpenFile()
	{
		return false;
	}
	public boolean doOpenFile(String filename)
	{
		return false;
	}
  
	public boolean doPreferences()
	{
		return false;
	}
  
	public boolean doPrintFile()
	{			
		return false;
	}
  
	public boolean doQuit()
	{			
		boolean doSystemExit = false;
		// On Yes, handleClose runs and then the JVM exits, so this method returns only when the
		// user declines.
		int yn = JOptionPane.showConfirmDialog(this, quitPrompt, quitTitle, JOptionPane.YES_NO_OPTION);
		if (yn == JOptionPane.YES_OPTION)
		{
			doSystemExit = false;
			handleClose(); //Call this method explicitly.
      		System.exit(0);
		}
		return doSystemExit;
	}
  
	// If you requested a close handler
	// you must override this, and exit or destroy the JFrame, as necessary
	public void handleClose()
	{
	}

	public void actionPerformed(ActionEvent ae)
	{
		platformActionPerformed(ae);
	}
}
