/*
 * Shows an MBean's description as Name/Value rows that cannot be edited. loadInfo clears the table
 * and then writes rows for the object name, the class name and the description. It adds one
 * Notification row per notification type, so a bean with three notification types in all gets six
 * rows.
 */
package jam;

import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Read-only two-column table describing an MBean: its object name, class name, description and
 * the notification types it declares.
 */
public class XMBeanInfo extends JTable {

    private static final String columnNames[] = {"Name", "Value"};

    public XMBeanInfo() {
        super(new DefaultTableModel(columnNames, 0) {
            // Every cell is read-only.
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
    }

    public void loadInfo(XMBean mbean, MBeanInfo info) {
        // Clearing first stops rows of the previously shown bean from remaining.
        emptyTable();
        DefaultTableModel model = (DefaultTableModel) getModel();
        model.addRow(new Object[] {"ObjectName", mbean.getObjectName()});
        model.addRow(new Object[] {"ClassName", info.getClassName()});
        model.addRow(new Object[] {"Description", info.getDescription()});
        MBeanNotificationInfo notifications[] = info.getNotifications();
        for (int i = 0; i < notifications.length; i++) {
            String types[] = notifications[i].getNotifTypes();
            for (int j = 0; j < types.length; j++) {
                model.addRow(new Object[] {"Notification", types[j]});
            }
        }
    }

    public void emptyTable() {
        ((DefaultTableModel) getModel()).setRowCount(0);
    }
}
