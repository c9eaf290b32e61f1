package jam;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import utils.Resources;

/**
 * Picks each MBean node's icon from its class name and gives the tree's title node a fixed icon.
 */
public class XJdmkTreeRenderer extends DefaultTreeCellRenderer {
    
    
    /*
     * This is the only method defined by TreeCellRenderer. We just reconfigure the JLabel each time we're called.
     */
    public Component getTreeCellRendererComponent(
                                                 JTree tree,
                       Object value,               // value to display
                       boolean sel,                // is the cell selected
                       boolean expanded,           // is the node expanded
                       boolean leaf,               // is the node a leaf node
                       int row,                    // row index
                       boolean hasFocus) {         // does the node have focus
        
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
                                           hasFocus) ;
        
        // Every node must be a DefaultMutableTreeNode; any other type throws ClassCastException.
        Object nodeObj = ((DefaultMutableTreeNode)value).getUserObject() ;
        
        if (nodeObj instanceof XMBean) {
            XMBean mbean = (XMBean)nodeObj ;
            // The icon is computed once and cached on the XMBean.
            if (mbean.getIcon() == null) {
               mbean.setIcon(getIcon(mbean)) ;
            }
            setIcon((ImageIcon)((XMBean)nodeObj).getIcon()) ;
        }
        
        // Over-ridden to set some nice icons for root nodes:
        if (value.toString().equals(((XMBeanTree)tree).getTitle()) ) {
            setIcon(Resources.getSmallIcon(44)) ;
        }
        
        return this ;
    }
    
    
    // Returns the Resources icon index matching the MBean class name.
    public int  queryXMBeanType(XMBean mbean) {
        
        // Checking for JDMK4.0 stuff:
        String lower = null ;
        // Test order decides ties: the delegate first, then "server", then "client", then the
        // package prefix. A name containing both "server" and "client" is classed as a server.
        int beantype = 0 ;
        try {
            lower = mbean.getClassName().toLowerCase() ;
        } catch (Exception e) {
            // When the MBean class name cannot be read, the Java class name of the XMBean is used
            // instead.
            lower = mbean.getClass().getName().toLowerCase() ;
        }
    
        try {
            if (lower.equals("javax.management.mbeanserverdelegate")) {
                beantype = 27 ;
            } else
            if (lower.indexOf("server") >= 0) {
                // "https" is tested before "http" because every name containing "https" also
                // contains "http".
                if (lower.indexOf("https") >= 0)
                    beantype = 19 ;
                else if (lower.indexOf("http") >= 0)
                    beantype = 17 ;
                else if (lower.indexOf("html") >= 0)
                    beantype = 21 ;
                else if (lower.indexOf("rmi") >= 0)
                    beantype = 23 ;
                else if (lower.indexOf("snmp") >= 0)
                    beantype = 25 ;
                else beantype = 15 ;
            } else if (lower.indexOf("client") >= 0) {
                if (lower.indexOf("https") >= 0)
                    beantype = 11 ;
                else if (lower.indexOf("http") >= 0)
                    beantype = 9 ;
                else if (lower.indexOf("rmi") >= 0)
                    beantype = 13 ;
                else beantype = 7 ;
            } else if (lower.indexOf("com.sun.cgha") >= 0) {
                if (lower.indexOf("genericcomponentaccessor") >= 0)
                    beantype = 40 ;
                else if (lower.indexOf("managementagent") >= 0)
                    beantype = 41 ;
                else if (lower.indexOf("componentadaptor") >= 0)
                    beantype = 42 ;
                else  beantype = 43 ;
            } else {
                beantype = 2 ;
            }
        } catch (Throwable t) { // in case we could not compare lower strings.
            // Any failure falls back to index 2, the same as an unmatched name.
            beantype = 2 ;
        }
    
        return beantype ;
    
    
    }
    
    public Icon getIcon(XMBean mbean) {
        return Resources.getIcon(queryXMBeanType(mbean)) ;
    }
}
