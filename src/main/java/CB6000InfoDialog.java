/*
 * Shows a modal dialog with an image's dimensions and its 256 palette entries laid out as a 16 by
 * 16 grid of colored cells. ColorTableModel reads each cell from the image's palette and expands
 * it to a Color. Because the column class is Color, the table draws cells with ColorRenderer,
 * which paints the swatch and sets a tooltip with the index and packed values. The static show
 * method builds, displays and disposes the dialog.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class CB6000InfoDialog extends JDialog implements ActionListener {

	/**
	 * 16 columns by 16 rows covers exactly the 256 palette slots; cell (row, col) shows index
	 * row*16+col.
	 */
	static final int TBL_WIDTH = 16;
	private static final long serialVersionUID = 2011102401001L;
	CB6000Image dimage;
	JButton ok;
	
	public CB6000InfoDialog(JFrame frame,String title,CB6000Image image) 	{
		super(frame,title,true);
		dimage = image;
		
		JPanel mainPanel = new JPanel(null);
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));

		JLabel dims = new JLabel("Dimension: " + image.getWidth() + " X " + image.getHeight());
		mainPanel.add(dims);

		ColorTableModel model = new ColorTableModel();
		JTable ctable = new JTable(model);
		ctable.setDefaultRenderer(Color.class,new ColorRenderer(true));
		// Autoresize is off so the 20-pixel column widths set below are kept rather than stretched
		// to fit the dialog.
		ctable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		for (int i=0; i<model.getColumnCount(); ++i)
			ctable.getColumnModel().getColumn(i).setPreferredWidth(20);
		
		mainPanel.add(ctable);

		
		ok = new JButton("OK");
		ok.addActionListener(this);
		mainPanel.add(ok);
		setContentPane(mainPanel);
		pack();
	}
	

	@Override
	public void actionPerformed(ActionEvent e) {
		// Hiding the modal dialog lets setVisible return inside show, which then disposes it.
		if (e.getSource()==ok)
			setVisible(false);
	}


	/**
	 * Left-pads with spaces to three characters for values 0 to 999; 7 gives "  7".
	 */
	public static String formatInt3(int i) {
		String rStr = "";
		if (i < 100)
			rStr += " ";
		if (i < 10)
			rStr += " ";
		rStr += i;
		return rStr;
	}
	
	/**
	 * Pads Integer.toHexString output with zeros to four digits for values 0 to 0xffff; 0x3f gives
	 * "003f".
	 */
	public static String formatHexInt4(int i) {
		String rStr = "";
		if (i < 0x1000)
			rStr += "0";
		if (i < 0x100)
			rStr += "0";
		if (i < 0x10)
			rStr += "0";
		rStr += Integer.toHexString(i);
		return rStr;
	}

	/**
	 * Pads to two hex digits for values 0 to 0xff; 5 gives "05".
	 */
	public static String formatHexInt2(int i) {
		String rStr = "";
		if (i < 0x10)
			rStr += "0";
		rStr += Integer.toHexString(i);
		return rStr;
	}
	

	/**
	 * A null image shows nothing. setVisible blocks until OK is pressed, because the dialog is
	 * modal; the hidden dialog is then disposed.
	 */
	public static void show(JFrame frame,String title,CB6000Image image) 
	{
		if (null!=image) {
			CB6000InfoDialog nDialog = 	new CB6000InfoDialog(frame,title,image);
			nDialog.setLocationRelativeTo(frame);
			nDialog.setVisible(true);
			nDialog.dispose();
		}
	}
	
	class ColorTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 2011102401001L;
		
		@Override
		public int getColumnCount() {
			return TBL_WIDTH;
		}

		@Override
		public int getRowCount() {
			return 16;
		}

		@Override
		public Object getValueAt(int row, int col) {
			int iColor = dimage.getColorTableValue(row * TBL_WIDTH + col);
			return new Color(CB6000Image.Convert565RGB(iColor));
		}
	
	    @Override
	    public Class<?> getColumnClass(int c) {
	        // Returning the class of a real cell value, a Color here, makes the table use the
	        // renderer registered for Color.class.
	        return getValueAt(0, c).getClass();
	    }

	    @Override
	    public boolean isCellEditable(int row, int col) {
	        return false;
	    }

	}
	
	
	class ColorRenderer extends JLabel implements TableCellRenderer {

		private static final long serialVersionUID = 2011102401001L;
		boolean hasBorder = true;

		public ColorRenderer(boolean hasBorder) {
			this.hasBorder = hasBorder;
			setOpaque(true); // MUST do this for background to show up.
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object color, boolean isSelected, boolean hasFocus, int row,
				int column) {

			Color newColor = (Color) color;
			setBackground(newColor);
			int i=newColor.getRGB();
			int c565 = CB6000Image.ConvertRGB565(i);
			int c332 = CB6000Image.ConvertRGB332(i);

			// The tooltip reads like "23=0xfc00 (0xf0)": index 35 in hex, then the 5-6-5 and 3-3-2
			// forms recomputed from the displayed Color.
			setToolTipText(formatHexInt2((row * TBL_WIDTH) + column) + "=0x"
					+ formatHexInt4(c565) + " (0x"
					+ formatHexInt2(c332) + ")");

			return this;
		}
	}
	

}
