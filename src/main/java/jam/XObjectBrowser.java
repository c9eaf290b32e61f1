/*
 * An internal frame that lists wrapped objects above a property sheet. Selecting an entry calls
 * setObjectDetail, which turns the wrapped value into an MBean, keeping one per object, and passes
 * it to the sheet. The Remove buttons edit the list and clear the sheet. The list and sheet are
 * static, so every instance and the static getObjects use those built by the most recently
 * constructed frame. Construction also runs a date check that can end the process.
 */
package jam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.Preferences;
import utils.Resources;
import utils.Utils;

import widgets.DnDList;

public class XObjectBrowser extends JInternalFrame implements ActionListener, DragSourceListener, DragGestureListener, ListSelectionListener, Serializable {

	// model related components
	private static DnDList objectList;
	private JPanel detailPane;
	private JLabel classLabel;
	private DragSource ds;
	private Object detailObject;

	// others

	private JSplitPane splitPane;
	private static XSheet sheet;

	private Hashtable methodEntryTable;
	/**
	 * Maps each wrapped object to its XObjectMBean, so selecting an object again reuses the same
	 * MBean; lookups rely on the objects' own equals and hashCode.
	 */
	private Hashtable objectsTable;

	public XObjectBrowser() {
		super("Object Browser", true, false, true, true);
		try {
			setupScreen();
			expire();
			setFrameIcon(Resources.getSmallIcon(40));
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}



	/**
	 * Compares the current time with the millisecond value in Preferences.dongle. Once that moment
	 * has passed, it calls Utils.expire and exits with status 0.
	 */
	private static void expire()
	{
		Date now = new Date();
		Date limit = new Date(Preferences.dongle);
		if (now.after(limit))
		{
			Utils.expire();
			System.exit(0);
		}
	}


	/**
	 * Each time the frame is shown, the divider goes back to half the height of the vertical
	 * split.
	 */
	public  void setVisible(boolean state)
	{
		super.setVisible(state);
		if (state)
		{
			splitPane.setDividerLocation(0.5);
		}
	}

	public void addXObject(XObject o) {
		objectList.addItem(o);
	}

	public Object getCorrespondingMethodEntry(JButton button) {
		return methodEntryTable.get(button);
	}

	/**
	 * Both tables are created before the list listener is attached, since setObjectDetail uses
	 * objectsTable on the first selection.
	 */
	private void setupScreen() {
		methodEntryTable = new Hashtable();
		objectsTable = new Hashtable();


		Container parent = getContentPane();

		objectList = new DnDList();
		objectList.addListSelectionListener(this);

		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.setBorder(new TitledBorder(new EtchedBorder(), "Objects"));
		leftPanel.add(new JScrollPane(objectList), BorderLayout.CENTER);

		JPanel panel1 = new JPanel();
		JButton remove;
		panel1.add(remove = new JButton("Remove"));
		remove.addActionListener(this);
		JButton removeAll;
		panel1.add(removeAll = new JButton("Remove all"));
		removeAll.addActionListener(this);
		leftPanel.add(panel1, BorderLayout.SOUTH);

		JPanel rightPanel = new JPanel(new BorderLayout());

		sheet = new XSheet(this);
		rightPanel.add(sheet, BorderLayout.CENTER);

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, leftPanel, rightPanel);

		parent.setLayout(new BorderLayout());
		parent.add(splitPane, BorderLayout.CENTER);

		ds = new DragSource();
		ds.createDefaultDragGestureRecognizer(detailPane, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}




	/**
	 * Joins the desktop, is packed and then fixed at 240 by 480, and is iconified before being
	 * shown. A vetoed iconify is only printed.
	 */
	public void postAdd (JDesktopPane desktop)
	{
		desktop.add(this);
		pack();
		setSize(240, 480);
		try {
			setIcon(true);
		} catch (PropertyVetoException ex) {
			ex.printStackTrace();
		}
		setVisible(true);
	}

	/**
	 * Null clears the sheet, and the object already shown returns at once. An XMBean is shown as
	 * it is; any other value gets a cached XObjectMBean that copies the label's icon and text.
	 */
	private void setObjectDetail(XObject object) {
		if (object != null) {

			if (detailObject != null && detailObject.equals(object.getObject())) {
				return;
			}

			detailObject = object.getObject();

			ArrayList MBeans = new ArrayList(1);
			XMBean MBean;

			if (detailObject instanceof XMBean)
			{
				MBean = (XMBean) detailObject;
				MBeans.add(MBean);
			}
			else
			{
				if (objectsTable.containsKey(detailObject))
				{
					MBean = (XObjectMBean) objectsTable.get(detailObject);
				}
				else
				{
					MBean = new XObjectMBean(detailObject);
					MBean.setIcon(object.getIcon());
					MBean.setText(object.getText());
					objectsTable.put(detailObject, MBean);
				}
				MBeans.add(MBean);
			}

			sheet.displaySelectedMBeans(MBeans);

		} else {
			detailObject = null;
			sheet.displaySelectedMBeans(new ArrayList(0));
		}
	}

	public void valueChanged (ListSelectionEvent e)
	{
		XObject object;
		// The cast requires every list entry to be an XObject; a null value clears the sheet.
		object = (XObject) objectList.getSelectedValue();
		setObjectDetail(object);
	}

	/**
	 * Buttons are told apart by their text, so the strings here must match those in setupScreen.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() instanceof JButton)
		{

			if (((JButton)e.getSource()).getText().equals("Remove"))
			{
				objectList.removeSelected();
				setObjectDetail(null);
				return;
			}

			if (((JButton)e.getSource()).getText().equals("Remove all"))
			{
				objectList.clear();
				setObjectDetail(null);
				return;
			}
		}


	}

	/**
	 * Copies the static list's model in display order; setupScreen must have run first.
	 */
	public static ArrayList getObjects()
	{
		ArrayList returnValue = new ArrayList(objectList.getModel().getSize());
		for (int i = 0; i < objectList.getModel().getSize(); i++)
		{
			returnValue.add(objectList.getModel().getElementAt(i));
		}
		return returnValue;
	}

	public void dragGestureRecognized(DragGestureEvent e)
	{
	}

	public void dragDropEnd(DragSourceDropEvent e)
	{
		if (e.getDropSuccess())
		{
			// we are not moving anything out, so we do not need to take any action
		}
	}
	public void dragEnter(DragSourceDragEvent e)
	{
	}
	public void dragExit(DragSourceEvent e)
	{
	}
	public void dragOver(DragSourceDragEvent e)
	{
	}
	public void dropActionChanged(DragSourceDragEvent e)
	{
	}

}
