package jam;

import javax.swing.Icon;

import utils.Resources;

public class XTreeRenderer extends XJdmkTreeRenderer {

    /**
     * Returns the icon associated to 
     * the specified <code>XMBean</code>.
     */
    public Icon getIcon(XMBean mbean) {
	// The small icon is chosen by the type queryXMBeanType reports.
	return Resources.getSmallIcon(queryXMBeanType(mbean)); 
    }
}
