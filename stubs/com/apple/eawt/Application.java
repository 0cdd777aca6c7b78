// Stand-in for Apple's macOS application framework, so the platform adapter runs off a Mac.
package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

public class Application
{
	// The application most recently created, the one the application menu talks to
	private static Application current;

	// A list, not a set: listeners may be proxies that cannot answer hashCode
	private final List<ApplicationListener> listeners = new ArrayList<ApplicationListener>();
	private boolean aboutMenuEnabled = false;
	private boolean preferencesMenuEnabled = false;

	public Application()
	{
		current = this;
	}

	public static Application getApplication()
	{
		return current;
	}

	public void addApplicationListener(ApplicationListener listener)
	{
		listeners.add(listener);
	}

	public void setEnabledAboutMenu(boolean enable)
	{
		aboutMenuEnabled = enable;
	}

	public void setEnabledPreferencesMenu(boolean enable)
	{
		preferencesMenuEnabled = enable;
	}

	public boolean isAboutMenuItemEnabled()
	{
		return aboutMenuEnabled;
	}

	public boolean isPreferencesMenuItemEnabled()
	{
		return preferencesMenuEnabled;
	}

	// Plays macOS: hands the named event (such as "handleAbout") to every listener and tells
	// whether one of them marked it handled.
	public boolean deliver(String handlerName, String filename) throws Exception
	{
		ApplicationEvent event = new ApplicationEvent(filename);
		for (ApplicationListener listener : listeners)
			ApplicationListener.class.getMethod(handlerName, ApplicationEvent.class).invoke(listener, event);
		return event.isHandled();
	}
}
