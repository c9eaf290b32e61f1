/*
 * A label that stands for an arbitrary object in lists and drag-and-drop. setObject derives the
 * icon and text from the wrapped object. equals compares the wrapped objects. The Transferable
 * methods offer one flavor, and asking for its data puts the label itself on the clipboard.
 */
package jam;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;

import utils.Resources;
import utils.Utils;

public class XObject extends javax.swing.JLabel implements Transferable
{

	/**
	 * The wrapped value; equality and the displayed icon and text all come from it.
	 */
	private Object object;
	private String labelText;

	public static final DataFlavor XOBJECT_FLAVOR = new DataFlavor(XObject.class, "XObject");
	public static DataFlavor xobjectDataFlavors[] =
	{
		XOBJECT_FLAVOR
	};

	public XObject(Object object, Icon icon)
	{
		this(object);
		setIcon(icon);
	}

	public XObject(Object object)
	{
		setObject(object);
		setHorizontalAlignment(JLabel.LEFT);
	}

	/**
	 * Two labels are equal when their wrapped objects are equal. A null wrapped object throws
	 * inside the try, so the trace is printed and false is returned.
	 */
	public boolean equals(Object o)
	{
		try
		{
			if (o instanceof XObject)
			{
				return this.object.equals(((XObject) o).getObject());
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}

	public Object getObject()
	{
		return this.object;
	}

	/**
	 * A label or button lends its own icon and text; anything else gets a fixed resource icon and
	 * its toString. The hash code is appended so that objects with the same text stay apart: a
	 * button titled "OK" with hash code 42 shows "OK     (42)". Text is only replaced while the
	 * current text is not null.
	 */
	public void setObject(Object object)
	{
		this.object = object;
		try
		{
			if (object instanceof JLabel)
			{
				setIcon(((JLabel) object).getIcon());
				if (getText() != null)
				{
					setText(((JLabel) object).getText() + "     (" + object.hashCode() + ")");
				}
			}
			else if (object instanceof JButton)
			{
				setIcon(((JButton) object).getIcon());
				if (getText() != null)
				{
					setText(((JButton) object).getText() + "     (" + object.hashCode() + ")");
				}
			}
			else
			{
				setIcon(Resources.getIcon(1));
				if (getText() != null)
				{
					setText(object.toString() + "     (" + object.hashCode() + ")");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Whatever flavor is asked for, this places the label on the clipboard through Utils and
	 * returns the fixed string "dummy".
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
		IOException
	{
		Utils.setClipboardContents(this);
		return "dummy";
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return xobjectDataFlavors;
	}

	/**
	 * equals compares the representation class as well as the MIME type, so a serialized-object
	 * flavor of another class is not supported.
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		for (int i = 0; i < xobjectDataFlavors.length; i++)
		{
			if (xobjectDataFlavors[i].equals(flavor))
			{
				return true;
			}
		}
		return false;
	}

}
