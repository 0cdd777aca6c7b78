// Stand-in for Apple's macOS application framework, so the platform adapter runs off a Mac.
package com.apple.eawt;

public class ApplicationEvent
{
	private final String filename;
	private boolean handled = false;

	public ApplicationEvent(String filename)
	{
		this.filename = filename;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public boolean isHandled()
	{
		return handled;
	}
}
