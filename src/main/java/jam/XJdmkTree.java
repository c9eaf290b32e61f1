/*
 * Tree of MBeans that files adaptor and connector servers under an Adaptors node and cascading,
 * monitor, timer and discovery MBeans under a Services node, leaving all other MBeans to the base
 * tree's placement. removeAll clears the tree and rebuilds both group nodes, so they exist only
 * once it has run.
 */
package jam;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.swing.tree.DefaultMutableTreeNode;

public class XJdmkTree extends XMBeanTree {
    
    private DefaultMutableTreeNode adaptorsRoot;
    private DefaultMutableTreeNode servicesRoot;
    
    public XJdmkTree() {
        super() ;
        this.setTitle("XJdmk Tree") ;
    }
    
    
    public void removeAll() {
        super.removeAll() ;
        adaptorsRoot = new DefaultMutableTreeNode("Adaptors") ;
        addChildNode(getRoot(), adaptorsRoot) ;
        servicesRoot = new DefaultMutableTreeNode("Services") ;
        addChildNode(getRoot(), servicesRoot) ;
    }
    
    
    public void addMBeanToView(XMBServerSkeleton skeleton, ObjectName objname) throws InstanceNotFoundException {
        try {
            XMBean mbean = new XMBean(objname, skeleton) ;
            String lower = mbean.getClassName().toLowerCase() ;
            // Matching uses the lower-cased class name, for example a class name containing
            // "htmladaptorserver" after a package prefix goes under Adaptors.
            if (lower.indexOf("adaptorserver") > 0 | lower.indexOf("connectorserver") > 0) {
                addChildNode(adaptorsRoot,
                        new DefaultMutableTreeNode(mbean)) ;
                return ;
            } else
                if (lower.indexOf("com.sun.jdmk.cascading") >= 0
                | lower.indexOf("javax.management.monitor") >= 0
                | lower.indexOf("javax.management.timer") >= 0
                | lower.indexOf("com.sun.jdmk.discovery") >= 0) {
                    addChildNode(servicesRoot,
                        new DefaultMutableTreeNode(mbean)) ;
                    return ;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }  
        super.addMBeanToView(skeleton, objname) ;
    }
    
    
    public void delMBeanFromView(XMBServerSkeleton skeleton, ObjectName objname) {
        super.delMBeanFromView(skeleton, objname) ;
    }
}
