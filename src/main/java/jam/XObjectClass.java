/*
 * Lists the object's class and each superclass up to Object, one row each, marking interfaces and
 * arrays.
 */
package jam;

import javax.management.MBeanInfo;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

import utils.Utils;

public class XObjectClass extends XClass {

	public synchronized void loadClasses(XMBean mbean, MBeanInfo beanInfo)
	{
		emptyTable();
		DefaultTableModel tableModel = (DefaultTableModel) getModel();
		Class c = ((XObjectMBean) mbean).getObject().getClass();
		// One array serves every row because DefaultTableModel copies it into a new row.
		Object[] rowValues = new Object[3];
		while (c != null)
		{
			rowValues[0] = Utils.getReadableClassName(c.getName());
			rowValues[1] = new Boolean(c.isInterface());
			rowValues[2] = new Boolean(c.isArray());
			tableModel.addRow(rowValues);
			c = c.getSuperclass();
		}
		tableModel.newDataAvailable(new TableModelEvent(tableModel));

	}

}
