/*
 * Shows the details of one selected XMBean: the centre of the panel holds a swappable tabbed pane,
 * and the bottom edge holds a Refresh button. A selection arrives through displaySelectedPaths,
 * displaySelectedMBeans or a selection-changed notification, and each of these ends in display.
 * display picks the MBean, object or array pane by the bean's type, creates that pane once and
 * then reuses it, loads it, swaps it in and restores the tab last chosen for that bean.
 * currentType records which pane is showing, and clear and refresh act on that pane. Other
 * notifications refresh the visible table or hand operation results to the object browser.
 */
package jam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanInfo;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import utils.Utils;

import widgets.DnDTabbedPane;
import widgets.ThreadDialog;

public class XSheet
    extends JPanel
    implements ActionListener, NotificationListener, Serializable {

    /**
     * Component now in the centre slot. It starts as the empty placeholder from setupScreen and
     * later holds one of the XPane instances; updatePanel compares it by identity to decide
     * whether a swap is needed.
     */
    private JComponent lastPanel;

    /**
     * Bean shown last. It is the key under which the outgoing tab index is saved, and value-update
     * notifications are matched against it.
     */
    private XMBean mbean;
    /**
     * Each pane is created and initialised by its getter on first use, then reused for every later
     * bean of the same kind.
     */
    private XPane mbeanPane;
    private XPane objectPane;
    private XPane arrayPane;

    /**
     * Only one of these two fields is set, depending on the constructor; objectBrowser stays null
     * for a tree-backed sheet, so operation results are not added anywhere.
     */
    private XObjectBrowser objectBrowser;
    private XMBeanTree mbeanTree;

    private JButton refreshButton;

    /**
     * Maps each displayed XMBean to the Integer index of its selected tab; clearCurrentPane
     * empties it completely.
     */
    private HashMap tabIndex = new HashMap();

    /**
     * -1 until the first successful type choice in display; while it is -1, clear and refresh do
     * nothing and getCurrentPane returns null.
     */
    protected int currentType = -1;

    protected static final int MBEAN = 1;
    protected static final int OBJECT = 2;
    protected static final int ARRAY = 3;

    /**
     * Use this constructor if the XSheet widget is associated
     * to an instance of XMBeanTree.
     */
    public XSheet(XMBeanTree tree) {
        // Single selection matches the display methods, which show only the first selected entry.
        this.mbeanTree = tree;
        mbeanTree.getSelectionModel().
            setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setupScreen();
    }

    /**
     * Use this constructor if the XSheet widget is associated
     * to an instance of XObjectBrowser.
     */
    public XSheet(XObjectBrowser browser) {
        this.objectBrowser = browser;
        setupScreen();
    }

     private void setupScreen() {
        setLayout(new BorderLayout());
        // Placeholder, so that the first remove(lastPanel) in updatePanel removes a real child.
        add(lastPanel = new JPanel(), BorderLayout.CENTER);
        Container p = new JPanel();
        // p keeps JPanel's default flow layout, which centres the button; p itself is what gets
        // placed at the south edge below.
        p.add(refreshButton = new JButton("Refresh"), BorderLayout.SOUTH);
        // actionPerformed identifies this button by its "Refresh" text, so changing the label also
        // changes that check.
        refreshButton.addActionListener(this);
        add(p,BorderLayout.SOUTH);
    }

    /**
     * Called when a different component is
     * selected from within the tree.  This method displays
     * the MBean held by the first selected path, or clears
     * the current pane if nothing is selected.
     */
    public void displaySelectedPaths(List selectedObjects) {
        // A null list and an empty list are handled the same way: the current pane is cleared and
        // nothing new is loaded.
        if (selectedObjects == null) { 
            clearCurrentPane();
            return;
        }

        if (selectedObjects.size() == 0) { 
            clearCurrentPane();
            return;
        }

        try {
            // Each element must be a TreePath whose last node carries an XMBean user object; a
            // cast failure or any error from display lands in the catch below.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                ((TreePath)(selectedObjects.get(0))).getLastPathComponent();
            XMBean mbean = (XMBean)node.getUserObject();
            display(mbean);
        } catch (Throwable e) {
            // Work around for 4261459
            Utils.do4261459WorkAround();
            // The error dialog is queued on the event thread with the exception message rather
            // than shown inline, and the method returns normally.
            EventQueue.invokeLater(new ThreadDialog(this,
                                                    e.getMessage(),
                                                    "Problem displaying MBean(s)",
                                                    JOptionPane.ERROR_MESSAGE));
            return;
        }
    }

    /**
     * Displays the first of the selected MBeans, or clears
     * the current pane if nothing is selected.
     */
    public void displaySelectedMBeans(List selectedObjects) {
        if (selectedObjects == null) { 
            clearCurrentPane();
            return;
        }

        if (selectedObjects.size() == 0) { 
            clearCurrentPane();
            return;
        }

        try {
            // Unlike displaySelectedPaths, the list elements here are the XMBeans themselves, not
            // tree paths.
            XMBean mbean = (XMBean)selectedObjects.get(0);
            display(mbean);
        } catch (Throwable e) {
            // Work around for 4261459
            Utils.do4261459WorkAround();
            EventQueue.invokeLater(new ThreadDialog(this,
                                                    e.getMessage(),
                                                    "Problem displaying MBean(s)",
                                                    JOptionPane.ERROR_MESSAGE));
            return;
        }
    }

    /**
     * On the first call the pane is built and initialised, which creates its tabs and registers
     * this sheet as its operations listener.
     */
    protected XPane getMBeanPane(XMBean mbean) {
        if (mbeanPane == null) {
            mbeanPane = new XMBeanPane(this);
            mbeanPane.init();
        }
        return mbeanPane;
    }

    protected XPane getObjectPane(XMBean mbean) {
        if (objectPane == null) {
            objectPane = new XObjectPane(this);
            objectPane.init();
        }
        return objectPane;
    }

    protected XPane getArrayPane(XMBean mbean) {
        if (arrayPane == null) {
            arrayPane = new XArrayPane(this);
            arrayPane.init();
        }
        return arrayPane;
    }

    /**
     * Any non-negative type other than MBEAN or OBJECT maps to arrayPane; -1 yields null.
     */
    protected XPane getCurrentPane() {
        if (currentType != -1) {
            if (currentType == MBEAN)
                return mbeanPane;
            else if (currentType == OBJECT)
                return objectPane;
            else
                return arrayPane;
        } else return null;
    }

    /**
     * Saves the tab state of the outgoing bean, loads the matching pane, swaps it in, restores the
     * saved tab, and only then records the new bean.
     */
    public void display(XMBean mbean) throws Exception {
        // Saves the last tab status in a HashMap
        //
        if (lastPanel instanceof DnDTabbedPane) {
            // this.mbean still refers to the previous bean here; on the very first call it is
            // null, and HashMap accepts that as a key.
            int index = ((DnDTabbedPane)lastPanel).getSelectedIndex();
            tabIndex.put(this.mbean, new Integer(index));
        }

        // Fetched once and passed to the pane's load, so every tab works from the same metadata.
        MBeanInfo info = mbean.getMBeanInfo();

        // XObjectMBean is checked before the general case; arrays and plain objects get their own
        // panes, and every other XMBean uses the MBean pane.
        if (mbean instanceof XObjectMBean) {
            if (((XObjectMBean)mbean).isArray()) {
                // currentType is set before updatePanel because updatePanel reads it to decide
                // whether the Refresh button is visible.
                currentType = ARRAY;
                XPane p = getArrayPane(mbean);
                p.load(mbean, info);
                updatePanel(p);
            } else {
                currentType = OBJECT;
                XPane p = getObjectPane(mbean);
                p.load(mbean, info);
                updatePanel(p);
            }
        } else {
            currentType = MBEAN;
            XPane p = getMBeanPane(mbean);
            p.load(mbean, info);
            updatePanel(p);
        }

        // Selects the tab
        //
        if (tabIndex.containsKey(mbean)) {
            // Restores the tab saved for this bean, which relies on the loaded pane being a
            // DnDTabbedPane. For example, if tab 2 was selected when the user left this bean, tab
            // 2 is selected again.
            int index = ((Integer)tabIndex.get(mbean)).intValue();
            ((DnDTabbedPane)lastPanel).setSelectedIndex(index);
        } else {
            ((DnDTabbedPane)lastPanel).setSelectedIndex(0);
            // A bean seen for the first time opens on tab 0, and 0 is recorded so that the map
            // always holds an entry for a bean that has been shown.
            tabIndex.put(mbean, new Integer(0));
        }

        // Assigned last, so that the save step at the top of the next call stores the tab under
        // this bean.
        this.mbean = mbean;
    }

    private void updatePanel(JComponent panel) {
        // The component tree changes only when the pane kind changes; reloading the same pane
        // keeps it in place. Refresh is shown only for the MBean pane.
        if (lastPanel != panel) {
            invalidate();
            remove(lastPanel);
            lastPanel = panel;
            add(lastPanel, BorderLayout.CENTER);
            if (currentType == MBEAN) refreshButton.setVisible(true);
            else refreshButton.setVisible(false);
            validate();
        }
        // Validated and repainted even without a swap, so freshly loaded content is laid out.
        validate();
        repaint();
    }

    /**
     * Empties the visible pane but leaves it installed and keeps currentType; every saved tab
     * index is forgotten, not only the one for the current bean.
     */
    private void clearCurrentPane() {
        if (currentType != -1) {
            invalidate();
            getCurrentPane().clear();
            tabIndex.clear();
            validate();
            repaint();
        }
    }

    public void refreshCurrentTable() {
        // Delegates to the pane's own refresh, which reloads only that pane's first tab.
        if (currentType != -1) getCurrentPane().refresh();
    }

    // -------------------------------
    //
    // Public methods implementing the
    // NotificationListener interface
    //
    // --<Begin>------------------------
    public void handleNotification(Notification n, Object hb) {
        // The handback's meaning depends on the type: a List of TreePaths for selection changes,
        // the updated XMBean for value updates, and the operation's return value for invoke
        // results.
        if (n.getType().equals("jam.xmbean.selection.changed")) {
            displaySelectedPaths((List)hb);
        } else
            if (n.getType().equals("jam.xmbean.value.update")) {
                // Refreshes only when the update concerns the bean on screen.
                if (((XMBean)hb).equals(mbean)) refreshCurrentTable();
            } else  if (n.getType().equals("jam.xoperations.invoke.result")) {
                // If result of operation is not null this might indicate 
                // that this operation creates an object.
                //
                if ((objectBrowser != null) &&
                    (hb != null)) {
                    // A non-null result is wrapped and added only when a browser is attached; the
                    // current table is refreshed in either case.
                    XObject o = new XObject(hb);
                    objectBrowser.addXObject(o);
                }
                refreshCurrentTable();
            }
    }
    // --<End>--------------------------


    // -------------------------------
    //
    // Public methods implementing the
    // ActionListener interface
    //
    // --<Begin>------------------------
    public void actionPerformed(ActionEvent ae) {
        // Only a JButton whose text is "Refresh" triggers a refresh; other sources are ignored.
        if ((ae.getSource() instanceof JButton) &&
            ((JButton)ae.getSource()).getText().equals("Refresh")) {
            refreshCurrentTable();
            return;
        }
    }
    // --<End>--------------------------

    protected XSheet getSheet() {
        // The nested panes call this to register the owning sheet as their operations listener.
        return this;
    }


    /**
     * Tabs for Attributes, Operations and Info. init must run before load, clear or refresh,
     * because those components are created there.
     */
    protected static class XMBeanPane extends XPane {
        
        private XMBeanAttributes mbeanAttributes;
        private XMBeanOperations mbeanOperations;
        private XMBeanInfo xmbeanInfo;

        /**
         * Sheet that receives this pane's operation notifications.
         */
        private final XSheet owner;

        public XMBeanPane(XSheet sheet) {
            owner = sheet;
        }

        public void init() {
            add("Attributes", new JScrollPane(mbeanAttributes = new XMBeanAttributes()));
            add("Operations", new JScrollPane(mbeanOperations = new XMBeanOperations()));
            mbeanOperations.addOperationsListener(owner.getSheet());
            add("Info", new JScrollPane(xmbeanInfo = new XMBeanInfo()));
        }

        public void load(XMBean mbean, MBeanInfo info) {
            mbeanAttributes.loadAttributes(mbean, info);
            mbeanOperations.loadOperations(mbean, info);
            xmbeanInfo.loadInfo(mbean, info);
        }

        public void clear() {
            mbeanAttributes.emptyTable();
            mbeanOperations.removeOperations();
            xmbeanInfo.emptyTable();
        }

        /**
         * Only attributes are reloaded; the operations and info tabs keep what load put there.
         */
        public void refresh() {
            mbeanAttributes.refreshAttributes();
        }

    }

    /**
     * Tabs for Fields, Methods and Class; its Methods tab reports to the owning sheet just as the
     * MBean pane's operations tab does.
     */
    protected static class XObjectPane extends XPane {
        
        private XObjectFields objectFields;
        private XObjectOperations objectOperations;
        private XObjectClass objectClass;

        private final XSheet owner;
        
        public XObjectPane(XSheet sheet) {
            owner = sheet;
        }

        public void init() {
            add("Fields", new JScrollPane(objectFields = new XObjectFields()));
            add("Methods", new JScrollPane(objectOperations = new XObjectOperations()));
            objectOperations.addOperationsListener(owner.getSheet());
            add("Class", new JScrollPane(objectClass = new XObjectClass()));
        }

        /**
         * Exceptions from the loaders propagate through display to the catch blocks of the
         * selection methods.
         */
        public void load(XMBean mbean, MBeanInfo info) throws Exception {
            objectFields.loadFields(mbean, info);
            objectOperations.loadOperations(mbean, info);
            objectClass.loadClasses(mbean, info);
        }

        public void clear() {
            objectFields.emptyTable();
            objectOperations.removeOperations();
            objectClass.emptyTable();
        }

        public void refresh() {
            objectFields.refreshFields();
        }

    }

    /**
     * Tabs for Content and Class only; no operations listener is registered, so this pane produces
     * no invoke-result notifications.
     */
    public static class XArrayPane extends XPane {
        
        private XArrayContent arrayContent;
        private XObjectClass arrayClass;

        private final XSheet owner;
        
        public XArrayPane(XSheet sheet) {
            owner = sheet;
        }

        public void init() {
            add("Content", new JScrollPane(arrayContent = new XArrayContent()));
            add("Class", new JScrollPane(arrayClass = new XObjectClass()));
        }

        public void load(XMBean mbean, MBeanInfo info) throws Exception {
            arrayContent.loadContent(mbean, info);
            arrayClass.loadClasses(mbean, info);
        }

        public void clear() {
            arrayContent.emptyTable();
            arrayClass.emptyTable();
        }

        /**
         * Only the Content tab is reloaded.
         */
        public void refresh() {
            arrayContent.refreshContent();
        }

    }

}
