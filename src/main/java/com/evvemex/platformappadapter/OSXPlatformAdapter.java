package com.evvemex.platformappadapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class OSXPlatformAdapter
{	
	/**
	 * Codes accepted by setHandler(int); any other value matches no case and registers nothing.
	 */
	public static final int QUIT_HANDLER_REF = 1;
	public static final int ABOUT_HANDLER_REF = 2;
	public static final int PREF_HANDLER_REF = 3;
	public static final int OPENA_HANDLER_REF = 4;
	public static final int OPENF_HANDLER_REF = 5;
	public static final int PRINT_HANDLER_REF = 6;
	/**
	 * Each string must equal an ApplicationListener method name, because isCorrectMethod compares
	 * it with the name of the method the proxy receives.
	 */
	protected static final String QUIT_SIGNATURE = "handleQuit";
	protected static final String ABOUT_SIGNATURE = "handleAbout";
	protected static final String PREF_SIGNATURE = "handlePreferences";
	protected static final String OPENA_SIGNATURE = "handleOpenApplication";
	protected static final String OPENF_SIGNATURE = "handleOpenFile";
	protected static final String PRINT_SIGNATURE = "handlePrintFile";

	// The single adapter instance whose proxy methods receive the application events
	protected static OSXPlatformAdapter theAdapter;
	
	// Reflected com.apple.eawt.Application and the frame the events are routed to
	protected static Object theApplication;
	protected static PlatformAdapterFrame theAppFrame;
	protected static Class<?>[] listenerArg;
	protected static Method addListenerMethod;
		
	//
	// Constructor; the Apple EAWT classes are only reached through the reflection APIs,
	// so this class can still be loaded on Windows and *nix platforms
	//
	protected OSXPlatformAdapter(PlatformAdapterFrame theFrame) throws Exception
	{
		// Throws ClassNotFoundException when the EAWT is absent;
		// PlatformAdapterFrame.registerWithAdapter catches this and carries on without menu
		// handling.
		Class<?> theApplicationClass = Class.forName("com.apple.eawt.Application");
	
		//theApplication = new Application()
		theApplication = theApplicationClass.getConstructor((Class[]) null).newInstance((Object[]) null);
	
		//theAppListenerClass = ApplicationListener
		Class<?> theAppListenerClass = Class.forName("com.apple.eawt.ApplicationListener");
			
		//theApplication.addApplicationListener()
		listenerArg   = new Class[] { theAppListenerClass };
		// getDeclaredMethod finds only methods declared on Application itself, not inherited ones.
		addListenerMethod = theApplicationClass.getDeclaredMethod("addApplicationListener", listenerArg);   
			
		// Application, listener type and frame are static, so every adapter instance shares
		// whatever the latest constructor stored.
		theAppFrame = theFrame;
	}
		
	//
	// Get things rolling: create the adapter if needed and register the default handlers
	//
	public static void registerOSXPlatformApplication(PlatformAdapterFrame theFrame) throws Exception
	{
		// Only the first call creates the adapter and binds its frame; later calls keep that frame
		// and register the three default handlers again.
		if (null == theAdapter)
			theAdapter = new OSXPlatformAdapter(theFrame);
		theAdapter.registerApplication();
	}
		
	public void registerApplication() throws Exception
	{
		// Proxy callbacks are always invoked on theAdapter, which is this instance only if no
		// adapter existed yet.
		if (null == theAdapter)
			theAdapter = this;
		setHandler(QUIT_HANDLER_REF);
		setHandler(ABOUT_HANDLER_REF);
		setHandler(PREF_HANDLER_REF);			
	}
		
	//
	// Our generic setter method for handling specific Mac OS X handlers
	//
	public static void setHandler(int handlerRef) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException
	{
		switch (handlerRef)
		{
			case QUIT_HANDLER_REF:
			{
				theAdapter.setHandler(QUIT_SIGNATURE, "quitProxy", null);
				break;
			}	
			case ABOUT_HANDLER_REF:
			{
				theAdapter.setOptionalHandler(ABOUT_SIGNATURE, "aboutProxy", "setEnabledAboutMenu");
				break;
			}
			case PREF_HANDLER_REF:
			{
				// Without a preferences Action no listener is registered, and the Preferences menu
				// item is disabled.
				String prefsProxyKey = (theAppFrame.hasPreferences()) ? "prefProxy" : null;
				theAdapter.setOptionalHandler(PREF_SIGNATURE, prefsProxyKey, "setEnabledPreferencesMenu");
				break;
			}	
			case OPENA_HANDLER_REF:
			{
				theAdapter.setHandler(OPENA_SIGNATURE, "openAppProxy", null);
				break;
			}						
			case OPENF_HANDLER_REF:
			{
				// The only proxy taking a parameter; callTarget supplies the filename for this
				// signature alone.
				theAdapter.setHandler(OPENF_SIGNATURE, "openFileProxy", new Class<?>[] { String.class });
				break;
			}						
			case PRINT_HANDLER_REF:
			{
				theAdapter.setHandler(PRINT_SIGNATURE, "printProxy", null);
				break;
			}						
		}
	}
	
	//
	// this method uses reflection to add an application event handler
	// it is meant to be general, but there are no guarantees 
	// that it will work for arbitrary interfaces
	//
	protected void setHandler(String proxySignature, String proxyKey, Class<?>[] proxyParamSig) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException
	{
		// A null parameter array means a no-argument method. getDeclaredMethod does not search
		// superclasses, so the proxy method must be declared on the adapter's runtime class.
		Method handlerMethod = getClass().getDeclaredMethod(proxyKey, proxyParamSig);
		// The proxy implements only ApplicationListener, so every listener callback lands in
		// OSXAdapterProxy.invoke.
		Object newAppListenerProxy = Proxy.newProxyInstance(OSXAdapterProxy.class.getClassLoader(),
			listenerArg, new OSXAdapterProxy(proxySignature, handlerMethod));
		
		addListenerMethod.invoke(theApplication, newAppListenerProxy);
	}
		
	// Sets an optional handler through a Proxy.newProxyInstance listener
	// and enables or disables the matching menu item.
	//
	// so for the BooleanHandler methods, we had to give
	// the set method, the pointer to 'my' method for handing the callback,
	// and the 'enabler' method
	//
	protected void setOptionalHandler(String proxySignature, String proxyKey, String enablerMethodKey) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException
	{
		// The same flag goes to the enabler, so the menu item is enabled exactly when a handler
		// was registered.
		boolean enableMethod = (null != proxyKey);
		if (enableMethod)
			setHandler(proxySignature, proxyKey, null);
		
		try
		{
			// Failure is only logged, so an already registered handler stays in place even if the
			// menu state cannot be set.
			theApplication.getClass().getDeclaredMethod(enablerMethodKey, new Class[] { boolean.class }).invoke(theApplication, new Object[] { enableMethod });
		}
		catch (Exception ex)
		{
			System.err.println("OSXPlatformAdapter could not access menu enabler: " + enablerMethodKey);
			ex.printStackTrace();
		}
	}

	//
	// Each object that I wish to register with Mac OS X as a handler for
	// application menu items must implement an interface 'proxy' of sorts
	//
	protected class OSXAdapterProxy implements InvocationHandler
	{
		protected Method targetMethod;
		protected String proxySignature;

		public OSXAdapterProxy(String proxySignature, Method handler)
		{
			this.proxySignature = proxySignature;
			targetMethod = handler;
		}
			
		//
		// this is the key "Apple-to-Java" bridge (well, one of them...), it will route all the caught Apple menu
		// messages to the target Java handler for processing.
		// the Object arg holds a reference to the ApplicationEvent sent to the handler
		//
		public boolean callTarget(Object appEvent) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException
		{
			Object result = null;
			Object[] args = null;
			// Only open-file events carry a filename
			if (proxySignature.equals(OPENF_SIGNATURE))
			{
				String filename = (String) appEvent.getClass().getDeclaredMethod("getFilename", (Class[]) null).invoke(appEvent, (Object[]) null);
				args = new Object[] { filename };
			}
			// A null args array calls a no-argument proxy method.
			result = targetMethod.invoke(OSXPlatformAdapter.theAdapter, args);
			// A null result counts as handled. Otherwise the text is parsed, so "true" in any case
			// gives true and anything else false.
			if (result == null)
				return true;
			return Boolean.valueOf(result.toString());
		}
		
		//
		// This is where we are fielding the proxy objects from Apple and routing them to the local handlers
		//
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// Calls to the other listener methods are ignored, so one proxy per event type can be
			// registered without interference.
			if (isCorrectMethod(method, args))
			{
				boolean handled = callTarget(args[0]);
				// The target's boolean result is written back to the event.
				setApplicationEventHandled(args[0], handled);
			}
			// All of the ApplicationListener methods are void; return null regardless of what happens
			return null;
		}
			
		//
		// Compare the method that was called to the intended method when the
		// object was registered, and require a single event argument
		//
		protected boolean isCorrectMethod(Method method, Object[] args)
		{		
			return (targetMethod != null && proxySignature.equals(method.getName()) && args.length == 1);
		}
	}
	
	//
	// The Apple Menu item "About" method.  This method links to the registered generic 
	// "About" method in your program.
	//
	public boolean aboutProxy()
	{
		return theAppFrame.doAbout();
	}
	
	//
	// The Dock icon "Open Application" menu item
	//
	public boolean openAppProxy()
	{
		return theAppFrame.doOpenApplication();
	}
	
	//
	// The Apple (capital 'A') menu item and Dock menu item "Open File" method.
	//					
	public boolean openFileProxy(String filename)
	{
		return theAppFrame.doOpenFile(filename);
	}	
	
	//
	// The Apple Menu item "Preferences" method.
	//
	public boolean prefProxy()
	{
		return theAppFrame.doPreferences();
	}
	
	//
	// The Dock icon "Print File" method
	//
	public boolean printProxy()
	{
		return theAppFrame.doPrintFile();
	}
	
	//
	// The Apple Menu item "Quit" method.	
	//
	public boolean quitProxy()
	{
		return theAppFrame.doQuit();
	}
	
	//
	// setApplicationEventHandled marks the ApplicationEvent as handled.
	// Note the odd use of Object.  The event is only reached through reflection so that
	// this adapter can also be loaded on Windows or *nix
	//		
	protected void setApplicationEventHandled(Object ae, boolean handled)
	{
		// A null event is skipped; reflection failures are logged and not rethrown.
		if (ae != null)
		{
			try
			{
				Method m = ae.getClass().getDeclaredMethod("setHandled", new Class[] { boolean.class });
				m.invoke(ae, Boolean.valueOf(handled));
			}
			catch (Exception ex)
			{
				System.err.println("OSXPlatformAdapter was unable to handle an ApplicationEvent: " + ae);
				ex.printStackTrace();
			}
		}
	}
}
