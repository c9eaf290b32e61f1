/*
 * Shows an array's contents in a three-column table of index, type and value, reusing the
 * inherited field-table loading and refreshing.
 */
package jam;

import javax.management.MBeanInfo;

public class XArrayContent extends XObjectFields {

    private static final String columnNames[] = {"Index", "Type", "Value"};

    public XArrayContent() {
        super(columnNames);

    }

    public void refreshContent() {
        super.refreshFields();
    }

    public synchronized void loadContent(XMBean selectedMBean, MBeanInfo mbi)
    throws Exception {
        super.loadFields(selectedMBean, mbi);
    }
}
