/*
 * A row of input fields for one reflected method: one drag-and-drop text field per parameter,
 * framed by parentheses and commas. getParameters converts their text back into arguments using
 * the parameter type names.
 */
package jam;

import java.awt.FlowLayout;
import java.io.Serializable;
import java.lang.reflect.Method;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.Utils;

import widgets.DnDTextField;

public class XObjectBrowserMethodEntry extends JPanel implements Serializable
{
	private Method m;
	private JComboBox sigs;
	private java.awt.Dimension preferredSize;
	private DnDTextField[] inputs;

	public XObjectBrowserMethodEntry(Method m)
	{
		super(new FlowLayout(FlowLayout.LEFT));
		this.m = m;
		setPanel();
	}

	public Method getMethod()
	{
		return this.m;
	}

	/**
	 * Gives the parameter types as Class.getName values, e.g. "int" and "java.lang.String" for
	 * (int, String).
	 */
	public String[] getSignature()
	{
		Class[] c  = m.getParameterTypes();
		String[] sig = new String[c.length];
		for (int i = 0; i < sig.length; i++)
		{
			sig[i] = c[i].getName();
		}
		return sig;
	}

	/**
	 * Cuts the text at " throws" and removes "java.lang." prefixes. For example, "public int
	 * java.lang.String.indexOf(java.lang.String)" becomes "public int String.indexOf(String)". A
	 * match at index 0 stops the loop.
	 */
	private String preProcessSignature(String sig)
	{
		int i;
		// remove the throws clause
		if ((i = sig.indexOf(" throws")) > 0)
		{
			sig = sig.substring(0, i);
		}

		// fake trim the java.lang
		while ((i = sig.indexOf("java.lang.")) > 0)
		{
			sig = sig.substring(0, i) + sig.substring(i + 10, sig.length());
		}
		return sig;
	}


	/**
	 * Two parameters give "(", field, ",", field, ")". Each field starts at a default for its
	 * type, and its tooltip shows the full type name.
	 */
	private void setPanel()
	{
		try
		{
			String[] sig = getSignature();
			add(new JLabel("(", JLabel.CENTER));
			inputs = new DnDTextField[sig.length];

			for (int i = 0; i < sig.length; i++)
			{
				add(inputs[i] = new DnDTextField(Utils.getDefaultValue(sig[i]), Utils.getClass(sig[i]), 5));
				inputs[i].setToolTipText(sig[i]);
				inputs[i].setHorizontalAlignment(JTextField.CENTER);
				if (i < sig.length - 1)
				{
					add(new JLabel(",", JLabel.CENTER));
				}
			}
			add(new JLabel(")", JLabel.CENTER));
			validate();
			doLayout();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Object[] getParameters() throws Exception
	{
		return Utils.getParameters(inputs, getSignature());
	}
}
