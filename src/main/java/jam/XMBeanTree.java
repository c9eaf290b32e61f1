/*
 * Shows a server's beans as tree nodes whose user objects are XMBean instances, and passes tree
 * events to notification listeners. Nodes are inserted through addChildNode, which goes through
 * the tree model. It then re-expands any newly attached path whose text the expansion listener
 * remembered. Selection changes and value changes both go out through sendNotification. The
 * handback carries either the list of selected bean paths or the new user object.
 */
package jam;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import javax.management.InstanceNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree of the MBeans of one server. The root's text is the tree's title. This class places every
 * MBean directly under the root; subclasses build other layouts from the node methods here.
 * Listeners added with addXMBeanListener hear of selection changes and of node value updates.
 * Paths that were expanded are expanded again when their nodes come back, as after a rebuild.
 */
public class XMBeanTree extends JTree
    implements TreeSelectionListener, TreeExpansionListener {

    /**
     * Notification listeners, called in the order they were added.
     */
    private ArrayList listeners = new ArrayList();
    /**
     * Text keys of expanded paths. They are kept after their nodes are removed, so a node with the
     * same path text reopens later.
     */
    private HashSet expandedPaths = new HashSet();
    /**
     * Numbers each notification this tree sends, from 0.
     */
    private long sequenceNumber = 0;

    public XMBeanTree() {
        this(new DefaultMutableTreeNode("Tree"));
    }

    public XMBeanTree(TreeNode root) {
        super(new DefaultTreeModel(root));
        // The root counts as expanded from the start, so it opens once it gains children.
        expandedPaths.add(getExpandedPathKey(new TreePath(root)));
        addTreeSelectionListener(this);
        addTreeExpansionListener(this);
    }

    public DefaultMutableTreeNode getRoot() {
        return (DefaultMutableTreeNode) getModel().getRoot();
    }

    public String getTitle() {
        return getRoot().toString();
    }

    public void setTitle(String title) {
        // The model must be told, or the tree keeps drawing the old title.
        getRoot().setUserObject(title);
        ((DefaultTreeModel) getModel()).nodeChanged(getRoot());
    }

    /**
     * Removes every node under the root.
     */
    public void removeAll() {
        // removeAllChildren bypasses the model, so reload() is needed for the view to update.
        // Remembered expanded paths are kept, so nodes added again reopen.
        getRoot().removeAllChildren();
        ((DefaultTreeModel) getModel()).reload();
    }

    public void addMBeanToView(XMBServerSkeleton mbsc, ObjectName objectName)
        throws InstanceNotFoundException {
        // Each bean goes straight under the root, after the existing children.
        addChildNode(getRoot(), new DefaultMutableTreeNode(new XMBean(objectName, mbsc)));
    }

    /**
     * Removes the node of the MBean, wherever it lies in the tree.
     */
    public void delMBeanFromView(XMBServerSkeleton mbsc, ObjectName objectName) {
        // The search covers the whole tree, so beans nested deeper by a subclass are found too.
        // Only the first node with an equal name is removed, and an absent name changes nothing.
        Enumeration nodes = getRoot().depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if ((node.getUserObject() instanceof XMBean) &&
                ((XMBean) node.getUserObject()).getObjectName().equals(objectName)) {
                removeChildNode(node);
                return;
            }
        }
    }

    public void addChildNode(DefaultMutableTreeNode parent, DefaultMutableTreeNode child) {
        // Appends after the last child.
        addChildNode(parent, child, parent.getChildCount());
    }

    public void addChildNode(DefaultMutableTreeNode parent, DefaultMutableTreeNode child,
                             int index) {
        ((DefaultTreeModel) getModel()).insertNodeInto(child, parent, index);
        // Expansion is restored only when the parent is attached to this tree's root.
        if (parent.getRoot() == getRoot()) {
            // The parent is checked again because the insert may have just turned it from a leaf
            // into an expandable node. Then comes the new node and everything under it, top down,
            // so a parent is expanded before its children.
            restoreExpandedPaths(parent);
            Enumeration nodes = child.breadthFirstEnumeration();
            while (nodes.hasMoreElements()) {
                restoreExpandedPaths((DefaultMutableTreeNode) nodes.nextElement());
            }
        }
    }

    private void restoreExpandedPaths(DefaultMutableTreeNode node) {
        TreePath path = new TreePath(node.getPath());
        // A leaf cannot be expanded and is skipped, but its key stays remembered.
        if (!node.isLeaf() && expandedPaths.contains(getExpandedPathKey(path))) {
            expandNodePath(path);
        }
    }

    public void removeChildNode(DefaultMutableTreeNode node) {
        ((DefaultTreeModel) getModel()).removeNodeFromParent(node);
    }

    /**
     * Gives the node its new user object and tells the listeners that the value changed.
     */
    public void changeNodeValue(DefaultMutableTreeNode node, Object userObject) {
        // The node's text comes from its user object, so this can change the node's expanded-path
        // key.
        node.setUserObject(userObject);
        ((DefaultTreeModel) getModel()).nodeChanged(node);
        sendNotification("jam.xmbean.value.update", userObject);
    }

    /**
     * The key under which an expanded path is remembered: the text of its nodes.
     */
    protected Object getExpandedPathKey(TreePath p) {
        // For a root "Tree" with a child "a" the key is "[Tree, a]". Two paths with the same text
        // share one key.
        return p.toString();
    }

    protected void expandNodePath(TreePath p) {
        // Overridable hook for how a remembered path is reopened.
        expandPath(p);
    }

    public void treeExpanded(TreeExpansionEvent e) {
        expandedPaths.add(getExpandedPathKey(e.getPath()));
    }

    public void treeCollapsed(TreeExpansionEvent e) {
        // Only the collapsed path is forgotten. Keys of expanded descendants stay, so those
        // descendants reopen with it later.
        expandedPaths.remove(getExpandedPathKey(e.getPath()));
    }

    public void addXMBeanListener(NotificationListener listener) {
        listeners.add(listener);
    }

    private void sendNotification(String type, Object handback) {
        // The tree is the source, and the payload travels as the handback rather than inside the
        // notification.
        Notification notification = new Notification(type, this, sequenceNumber++);
        // Looping over a copy lets a listener add listeners during notification without disturbing
        // the loop.
        Object current[] = listeners.toArray();
        for (int i = 0; i < current.length; i++) {
            ((NotificationListener) current[i]).handleNotification(notification, handback);
        }
    }

    /**
     * Sends the selected paths that lead to an MBean.
     */
    public void valueChanged(TreeSelectionEvent e) {
        ArrayList paths = new ArrayList();
        // getSelectionPaths returns null when nothing is selected, hence the null test in the loop
        // condition. An empty list is still sent in that case.
        TreePath selected[] = getSelectionPaths();
        for (int i = 0; selected != null && i < selected.length; i++) {
            if (((DefaultMutableTreeNode) selected[i].getLastPathComponent()).getUserObject()
                instanceof XMBean) {
                paths.add(selected[i]);
            }
        }
        sendNotification("jam.xmbean.selection.changed", paths);
    }

    public boolean isMultiSelect() {
        // Any mode other than single selection counts as multiple.
        return getSelectionModel().getSelectionMode() != TreeSelectionModel.SINGLE_TREE_SELECTION;
    }

    public List getSelectedXMBeans() {
        ArrayList mbeans = new ArrayList();
        TreePath selected[] = getSelectionPaths();
        for (int i = 0; selected != null && i < selected.length; i++) {
            Object userObject =
                ((DefaultMutableTreeNode) selected[i].getLastPathComponent()).getUserObject();
            if (userObject instanceof XMBean) {
                mbeans.add(userObject);
            }
        }
        return mbeans;
    }

    public void unSelectAll() {
        clearSelection();
    }

    public void selectAll() {
        // Selects every bean node in preorder. Nodes that are not beans end up unselected.
        setSelectionPaths(getXMBeanPaths(false));
    }

    public void invertSelection() {
        // The new selection is the bean nodes not selected now, so any selected non-bean nodes are
        // dropped as well.
        setSelectionPaths(getXMBeanPaths(true));
    }

    /**
     * Paths of every MBean node, or with unselected true only of those not selected now.
     */
    private TreePath[] getXMBeanPaths(boolean unselected) {
        ArrayList paths = new ArrayList();
        Enumeration nodes = getRoot().preorderEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            TreePath path = new TreePath(node.getPath());
            if ((node.getUserObject() instanceof XMBean) &&
                !(unselected && isPathSelected(path))) {
                paths.add(path);
            }
        }
        return (TreePath[]) paths.toArray(new TreePath[0]);
    }
}
