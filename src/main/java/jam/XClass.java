/*
 * Abstract read-only table listing an MBean's class hierarchy with interface and array flags;
 * subclasses fill the rows through loadClasses, and emptyTable clears them.
 */
package jam;

import java.io.Serializable;

import javax.management.MBeanInfo;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public abstract class XClass extends JTable implements Serializable {
    
    private final String columnNames[] = {"Class hierarchy", "isInterface", "isArray"};
    
    public XClass() {
        super();
        setCellSelectionEnabled(false);
        setRowSelectionAllowed(false);
        setColumnSelectionAllowed(false);
        ((DefaultTableModel)dataModel).setColumnIdentifiers(columnNames);
        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        getColumnModel().getColumn(1).setMaxWidth(80);
        getColumnModel().getColumn(2).setMaxWidth(80);
    }
    
    public void emptyTable() {
        invalidate();
        // Always removes row 0, so the remaining rows shift up until none are left.
        while (dataModel.getRowCount() > 0)
            ((DefaultTableModel)dataModel).removeRow(0);
        validate();
    }
    
    public abstract void loadClasses(XMBean mbean, MBeanInfo mbi) ;
}
