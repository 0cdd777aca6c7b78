package com.evvemex;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

// Help > About window: the program's name, version and copyright years.
// Not modal, and hidden (not disposed) when closed, so it can be shown again.
public class AboutBox extends JFrame
{
	// Serialization version
	private static final long serialVersionUID = 20181024020001L;

	public AboutBox(String appName, String version, String copyright)
	{
		super("About " + appName);

		setDefaultCloseOperation(HIDE_ON_CLOSE);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 24, 12, 24));

		panel.add(new JLabel(appName));
		panel.add(new JLabel("Version " + version));
		panel.add(new JLabel("Copyright " + copyright));

		setContentPane(panel);
		pack();
		setLocationRelativeTo(null);
	}
}
