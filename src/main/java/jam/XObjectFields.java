/*
 * Shows the fields of an XObjectMBean's object with name, modifiers plus type, and value.
 * loadFields fills the table from the MBean info. A model listener writes Value edits back through
 * setField and then reloads everything. The listener is detached while rows are cleared or added,
 * so filling the table never writes back.
 */
package jam;

import java.awt.Component;
import java.awt.EventQueue;
import java.lang.reflect.Modifier;

import javax.management.Attribute;
import javax.management.MBeanInfo;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import utils.Utils;

import widgets.DnDTable;
import widgets.ThreadDialog;

public class XObjectFields extends DnDTable {

	private static final String[] columnNames = new String[] {
		"Name",
		"Type",
		"Value"
	};

	private boolean editable = true;
	private XObjectMBean mbean;
	private ExtendedMBeanInfo mbeanInfo;
	private MBeanFieldInfo[] fieldsInfo;
	private TableModelListener fieldsListener;

	public XObjectFields() {
		((DefaultTableModel) getModel()).setColumnIdentifiers(columnNames);
		getModel().addTableModelListener(
			(fieldsListener = new FieldsListener(this)));
	}

	public XObjectFields(String[] columnNames) {
		((DefaultTableModel) getModel()).setColumnIdentifiers(columnNames);
		getModel().addTableModelListener(
			(fieldsListener = new FieldsListener(this)));
	}

	public boolean isTableEditable() {
		return true;
	}

	public void setTableValue(Object value, int row) {
		if (row != -1) {
			setValueAt(value, row, 2);
		}
	}

	public boolean isColumnEditable(int column) {
		if (column != -1) {
			return getColumnName(column).equals("Value");
		}
		return false;
	}

	/**
	 * The view row is converted before indexing fieldsInfo, whose order matches the rows
	 * loadFields adds.
	 */
	public String getClassName(int row) {
		row = convertRowToIndex(row);
		if (row != -1) {
			return fieldsInfo[row].getType();
		}
		return null;
	}

	public String getValueName(int row) {
		row = convertRowToIndex(row);
		if (row != -1) {
			return fieldsInfo[row].getName();
		}
		return null;
	}

	public Object getValue(int row) {
		if (row != -1) {
			return ((DefaultTableModel) getModel()).getValueAt(row, 2);
		}
		return null;
	}

	public boolean isReadable(int row)
	{
		row = convertRowToIndex(row);
		if (row != -1) {
			return fieldsInfo[row].isReadable();
		}
		return false;
	}

	public boolean isWritable(int row)
	{
		row = convertRowToIndex(row);
		if (row != -1) {
			return fieldsInfo[row].isWritable();
		}
		return false;
	}

	public boolean isCellError(int row, int column) {
		return false;
	}

	/**
	 * The casts require an XObjectMBean and an ExtendedMBeanInfo. A pending edit is cancelled so
	 * it cannot land in the new rows. The i-th attribute is taken as the i-th field's value, so
	 * getFields must answer in name order. A final static int field shows "final static int".
	 */
	public synchronized void loadFields(XMBean mbean, MBeanInfo mbeanInfo)
		throws Exception {

		this.mbean = ((XObjectMBean) mbean);
		this.mbeanInfo = (ExtendedMBeanInfo) mbeanInfo;

		if (isEditing()) {
			getCellEditor().cancelCellEditing();
		}

		DefaultTableModel tableModel = (DefaultTableModel) getModel();

		tableModel.removeTableModelListener(fieldsListener);

		emptyTable();

		this.fieldsInfo = this.mbeanInfo.getFields();
		Object[] rowValues = new Object[3];

		Attribute[] atts = null;
		atts = this.mbean.getFields(this.fieldsInfo).toArray(
			new Attribute[0]);

		for (int i = 0; i < fieldsInfo.length; i++) {
			MBeanFieldInfo fieldInfo = fieldsInfo[i];

			rowValues[0] = fieldInfo.getName();

			String modifiers;

			if (Modifier.isFinal(fieldInfo.getModifiers())) {
				modifiers = "final ";
			} else {
				modifiers = "";
			}

			if (Modifier.isStatic(fieldInfo.getModifiers())) {
				modifiers += "static ";
			}

			rowValues[1] =
				modifiers + Utils.getReadableClassName(fieldInfo.getType());

			rowValues[2] = atts[i].getValue();

			tableModel.addRow(rowValues);
		}
		tableModel.newDataAvailable(new TableModelEvent(tableModel));
		tableModel.addTableModelListener(fieldsListener);
	}

	/**
	 * Reuses the MBean and info from the last loadFields. Failures are printed and shown in an
	 * error dialog queued on the event thread, not thrown.
	 */
	public synchronized void refreshFields()
	{
		try
		{
			loadFields(this.mbean, this.mbeanInfo);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			Throwable actual = Utils.getActualException(t);
			actual.printStackTrace();
			Utils.do4261459WorkAround();
			EventQueue.invokeLater(new widgets.ThreadDialog(this,
				actual.toString() + "\n" + actual.getMessage(),
				"Problem refreshing fields",
				JOptionPane.ERROR_MESSAGE));
		}
	}

	public synchronized void emptyTable()
	{
		((DefaultTableModel) getModel()).removeTableModelListener(fieldsListener);
		super.emptyTable();
	}

	class FieldsListener implements TableModelListener {
		private Component component;

		public FieldsListener(Component c) {
			super();
			component = c;
		}

		/**
		 * Only Value-column events count; a whole-table event has column -1 and is skipped. Text
		 * is converted to the field's type before setField. refreshFields runs even after a failed
		 * write, so the cell shows the real value. loadFields detaches this listener, so the
		 * reload does not call back in here.
		 */
		public void tableChanged(TableModelEvent e) {
			try {
				TableModel model = (TableModel) e.getSource();
				if (isColumnEditable(e.getColumn())) {
					Object o = model.getValueAt(e.getFirstRow(), e.getColumn());
					if (o instanceof String) {
						o = Utils.createObjectFromString(getClassName(e.getFirstRow()),
							(String) o);
					}
					String name = getValueName(e.getFirstRow());
					Attribute a = new Attribute(name, o);
					mbean.setField(a);
				}
			} catch (Throwable t) {
				t.printStackTrace();
				Throwable actual = Utils.getActualException(t);
				actual.printStackTrace();
				Utils.do4261459WorkAround();
				EventQueue.invokeLater(new widgets.ThreadDialog(component,
					actual.toString() + "\n" + actual.getMessage(),
					"Problem setting attribute",
					JOptionPane.ERROR_MESSAGE));
			}
			refreshFields();
		}
	}

}
