/*
 * Drives the dev-mode Jam user interface by calling actionPerformed, drop and Swing component
 * methods directly. It checks the results on a local XMBeanServer frame, the Object Browser, the
 * Class Browser, the tool bar, the saved preferences file and a standalone JFileTree window. start
 * sets the devmode property before startJam, then opens the local server through its menu item;
 * every test shares that Jam and server, so MBeans and objects created in one test remain for the
 * others. Actions that open a modal dialog go through later, so the test thread can then find the
 * dialog and press its buttons.
 */
package jam;

import static jam.TestSupport.*;
import static org.junit.Assert.*;

import agent.Agent;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.ObjectName;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

import utils.ExtensionFileFilter;
import utils.Preferences;

import widgets.JFileTree;

/**
 * Dev mode: the local server and its menus, drops, the create dialogs, the object and class
 * browsers, the toolbar, the preferences and the file tree.
 */
public class DevModeTest {

    /**
     * The isolated home directory. It is used to read .jam.properties back and as an expected
     * entry in the file tree listing.
     */
    private static File home;
    private static Jam jam;
    /**
     * The frame titled "MBeanServer" that the "New MBeanServer" item opens. count queries it.
     */
    private static XMBeanServer local;

    @BeforeClass
    public static void start() throws Exception {
        home = isolateHome();
        // Set before startJam. The tests depend on dev-mode items such as "Cascade over https" and
        // the Object and Class Browser frames.
        System.setProperty("devmode", "true");
        jam = startJam();
        jam.actionPerformed(event(new JMenuItem("New MBeanServer")));
        local = (XMBeanServer) frame(jam, "MBeanServer");
    }

    /**
     * The source component carries the label of the action; the command string is left empty.
     */
    private static ActionEvent event(Object source) {
        return new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "");
    }

    /**
     * Performs the action later on the event thread, for actions that wait on a modal dialog.
     */
    private static void later(final java.awt.event.ActionListener listener, final Object source) {
        // invokeLater returns at once, so the caller can go on to wait for the modal dialog that
        // the action opens. A direct call would block the test thread until the dialog closed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                listener.actionPerformed(event(source));
            }
        });
    }

    /**
     * Returns the number of names on the local server that match the pattern. For example,
     * count("local:name=Timer*") is 1 after one timer has been added.
     */
    private static int count(String pattern) throws Exception {
        return local.queryNames(new ObjectName(pattern), null).size();
    }

    /**
     * Expands the file tree down to the file and selects it.
     */
    private static void selectFile(JTree tree, File file) throws Exception {
        // Splits the canonical path after its leading slash into name segments: /tmp/x/a.class
        // gives tmp, x and a.class. This assumes '/' separators.
        String parts[] = file.getCanonicalPath().substring(1).split("/");
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getModel().getRoot();
        // Descends into the root's first child before matching the first segment.
        node = (DefaultMutableTreeNode) node.getChildAt(0);
        for (int i = 0; i < parts.length; i++) {
            tree.expandPath(new TreePath(node.getPath()));
            // the file tree reloads an expanded node later, on the event thread
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
            DefaultMutableTreeNode next = null;
            // If several children match, the last one wins. The assertion message names the
            // segment that was not found.
            for (int j = 0; j < node.getChildCount(); j++) {
                if (node.getChildAt(j).toString().equals(parts[i])) {
                    next = (DefaultMutableTreeNode) node.getChildAt(j);
                }
            }
            assertNotNull(parts[i], next);
            node = next;
        }
        tree.setSelectionPath(new TreePath(node.getPath()));
    }

    @Test
    public void localServerMenusAddServicesAndAdaptorsAndUnregister() throws Exception {
        // This item is only expected in dev mode.
        assertNotNull(find(local.getJMenuBar(), JMenuItem.class, "Cascade over https"));
        local.actionPerformed(event(new JMenuItem("Add timer mbean")));
        local.actionPerformed(event(new JMenuItem("Add gauge monitor")));
        // The default adaptors include an SNMP and an HTTPS one, and each pattern below must match
        // exactly one name.
        local.actionPerformed(event(new JMenuItem("Add all default adaptors")));
        assertEquals(1, count("local:name=Timer*"));
        assertEquals(1, count("local:name=Snmp*"));
        assertEquals(1, count("local:name=Https*"));

        // The result of an invoke on the local server is expected to be added to the Object
        // Browser and selected there. It is compared through the object the entry wraps.
        ObjectName timer = (ObjectName) local.queryNames(new ObjectName("local:name=Timer*"), null).iterator().next();
        Object ids = local.invoke(timer, "getNotificationIDs", new Object[] {"none"},
                                  new String[] {"java.lang.String"});
        JList objects = (JList) find(frame(jam, "Object Browser").getContentPane(), JList.class, null);
        assertEquals(ids, ((XObject) objects.getSelectedValue()).getObject());

        // After "Invert selection" the first selected MBean differs from the one "Select all" put
        // first. Unregister then removes the first selected MBean and leaves the selection empty.
        local.actionPerformed(event(new JMenuItem("Select all")));
        XMBean selected = (XMBean) local.getSelected().get(0);
        local.actionPerformed(event(new JMenuItem("Invert selection")));
        assertFalse(selected.equals(local.getSelected().get(0)));
        selected = (XMBean) local.getSelected().get(0);
        local.actionPerformed(event(new JButton("Unregister")));
        assertFalse(local.isRegistered(selected.getObjectName()));
        assertTrue(local.getSelected().isEmpty());
    }

    @Test
    public void cascadeOverHttpProxiesTheAgentOnceStarted() throws Exception {
        int port = freePort();
        // The port is in the HTTP position, to match the "Cascade over http" dialog.
        Agent agent = new Agent("cnode", "127.0.0.1", 0, port, 0);
        try {
            later(local, new JMenuItem("Cascade over http"));
            // The dialog is modal, so it was opened later. Its fields are found by their initial
            // text: an empty host field and a port field that shows 8081.
            JDialog dialog = dialog("Cascade to Remote (http)");
            ((JTextField) find(dialog.getContentPane(), JTextField.class, "")).setText("127.0.0.1");
            ((JTextField) find(dialog.getContentPane(), JTextField.class, "8081")).setText(String.valueOf(port));
            ((JButton) find(dialog.getContentPane(), JButton.class, "OK")).doClick();
            // The cascading agent appears in DefaultDomain some time after OK is pressed, so the
            // test polls for it.
            waitFor("the cascading agent", new Callable() {
                public Object call() throws Exception {
                    return Boolean.valueOf(count("DefaultDomain:name=CascadingAgent*") == 1);
                }
            });
            ObjectName cascade = (ObjectName) local.queryNames(
                new ObjectName("DefaultDomain:name=CascadingAgent*"), null).iterator().next();
            // The remote timer shows up as cnode:type=Timer only after start is invoked on the
            // cascading agent.
            local.invoke(cascade, "start", null, null);
            assertEquals(1, count("cnode:type=Timer"));
        } finally {
            agent.stop();
        }
    }

    @Test
    public void dropsRegisterMBeansAndAutomanagedObjectsOrOpenTheCreateDialog() throws Exception {
        // Dropping an instance that is already an MBean registers it under DefaultDomain with a
        // name starting with Probe.
        local.drop(drop(local, new XObject(new Probe(3))));
        assertEquals(1, count("DefaultDomain:name=Probe*"));

        Point point = new Point(1, 2);
        // A Point is not an MBean. With automanage on, it is registered anyway and exposes a
        // Location attribute, whose x reads back as 1.
        local.drop(drop(local, new XObject(point)));
        ObjectName pointName = (ObjectName) local.queryNames(
            new ObjectName("DefaultDomain:name=Point*"), null).iterator().next();
        assertEquals(new Integer(1), local.getAttribute(pointName, "Location") == null ? null :
                     new Integer(((Point) local.getAttribute(pointName, "Location")).x));

        // Preferences.automanage is static and shared, so the finally block turns it back on for
        // later tests. While it is off, a StringBuffer is refused with the "Not a valid MBean"
        // dialog and nothing is registered.
        Preferences.automanage = false;
        try {
            local.drop(drop(local, new XObject(new StringBuffer("plain"))));
            JDialog dialog = dialog("Not a valid MBean");
            close(dialog);
            assertEquals(0, count("DefaultDomain:name=StringBuffer*"));
        } finally {
            Preferences.automanage = true;
        }

        // Dropping a class rather than an instance opens a window, which is found through shown
        // with the server's string form and then closed.
        local.drop(drop(local, new XObject(Probe.class)));
        close(shown(local.toString()));
    }

    @Test
    public void createMBeanDialogRegistersWithTheChosenConstructor() throws Exception {
        CreateMBeanDialog dialog = new CreateMBeanDialog(local, Probe.class);
        dialog.run();
        // The constructor is picked by its signature ending in "(int)". The fields are then found
        // by their default texts "0", "DefaultDomain" and "name=Probe*", and replaced to give
        // made:type=Probe with argument 5.
        JComboBox constructors = (JComboBox) find(dialog.getContentPane(), JComboBox.class, null);
        for (int i = 0; i < constructors.getItemCount(); i++) {
            if (constructors.getItemAt(i).toString().endsWith("(int)")) {
                constructors.setSelectedIndex(i);
            }
        }
        ((JTextField) find(dialog.getContentPane(), JTextField.class, "0")).setText("5");
        ((JTextField) find(dialog.getContentPane(), JTextField.class, "DefaultDomain")).setText("made");
        ((JTextField) find(dialog.getContentPane(), JTextField.class, "name=Probe*")).setText("type=Probe");
        ((JButton) find(dialog.getContentPane(), JButton.class, "Create")).doClick();
        assertEquals(new Integer(5), local.getAttribute(new ObjectName("made:type=Probe"), "Count"));
    }

    @Test
    public void objectBrowserShowsFieldsMethodsClassAndArrayContent() throws Exception {
        JInternalFrame browser = frame(jam, "Object Browser");
        JList objects = (JList) find(browser.getContentPane(), JList.class, null);
        Point point = new Point(1, 2);
        // addObject appends to the list. Selecting the last index brings that object into the
        // fields, class and method panes.
        jam.addObject(point);
        objects.setSelectedIndex(objects.getModel().getSize() - 1);

        // Columns are name, type and value. Writing "7" into the value column sets x on the live
        // Point.
        JTable fields = (JTable) find(browser.getContentPane(), XObjectFields.class, null);
        assertEquals("x", fields.getValueAt(0, 0));
        assertEquals("int", fields.getValueAt(0, 1));
        fields.setValueAt("7", 0, 2);
        assertEquals(7, point.x);

        // Rows list the class first and its superclass next.
        JTable classes = (JTable) find(browser.getContentPane(), XObjectClass.class, null);
        assertEquals("java.awt.Point", classes.getValueAt(0, 0));
        assertEquals("java.awt.geom.Point2D", classes.getValueAt(1, 0));

        // before counts the list with the point in it. Pressing toString must add exactly one
        // entry and select it.
        XOperations methods = (XOperations) find(browser.getContentPane(), XObjectOperations.class, null);
        int before = objects.getModel().getSize();
        ((JButton) find(methods, JButton.class, "toString")).doClick();
        assertEquals(before + 1, objects.getModel().getSize());
        assertEquals(point.toString(), ((XObject) objects.getSelectedValue()).getObject());

        int numbers[] = {1, 2, 3};
        jam.addObject(numbers);
        objects.setSelectedIndex(objects.getModel().getSize() - 1);
        // Writing "9" into row 2, value column, sets numbers[2] in the live array.
        JTable content = (JTable) find(browser.getContentPane(), XArrayContent.class, null);
        assertEquals(3, content.getRowCount());
        content.setValueAt("9", 2, 2);
        assertEquals(9, numbers[2]);

        ((JButton) find(browser.getContentPane(), JButton.class, "Remove")).doClick();
        // The list held before + 2 entries (the point, the toString result and the array). Remove
        // drops the selected array, which leaves before + 1.
        assertEquals(before + 1, objects.getModel().getSize());
        ((JButton) find(browser.getContentPane(), JButton.class, "Remove all")).doClick();
        assertEquals(0, objects.getModel().getSize());
    }

    /**
     * Looked up again on every call, so calls made after "Add tab" or "Restore defaults" see the
     * ToolBar that the Jam holds at that moment.
     */
    private static ToolBar toolBar() {
        return (ToolBar) find(jam, ToolBar.class, null);
    }

    private static void popup(ToolBar toolBar, java.awt.Component on) {
        // A press at (2, 2) with the popup-trigger flag set. The popup actions sent next act on
        // the component given here, as the label and tab cases show.
        toolBar.mousePressed(new MouseEvent(on, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, true));
    }

    @Test
    public void toolBarDropsAddButtonsAndThePopupCreatesAndEdits() throws Exception {
        ToolBar toolBar = toolBar();
        toolBar.setSelectedIndex(0);
        JPanel tab = (JPanel) toolBar.getSelectedComponent();
        int buttons = tab.getComponentCount();
        // Dropping a class appends a label at index buttons, with the class name as its tool tip.
        toolBar.drop(drop(tab, new XObject(Probe.class)));
        JLabel added = (JLabel) tab.getComponent(buttons);
        assertEquals("jam.Probe", added.getToolTipText());

        popup(toolBar, added);
        // "Create object" on the label opens the Create Object window. Pressing Create there puts
        // a new Probe in the Object Browser, selected.
        toolBar.actionPerformed(event(new JMenuItem("Create object")));
        java.awt.Window create = shown("Create Object");
        ((JButton) find(create, JButton.class, "Create")).doClick();
        JList objects = (JList) find(frame(jam, "Object Browser").getContentPane(), JList.class, null);
        assertTrue(((XObject) objects.getSelectedValue()).getObject() instanceof Probe);

        popup(toolBar, added);
        // Deleting the label brings the tab back to its earlier component count.
        toolBar.actionPerformed(event(new JMenuItem("Delete component")));
        assertEquals(buttons, tab.getComponentCount());

        popup(toolBar, tab);
        // The Input dialog is modal, so the item is sent later. The two default tabs make the new
        // tab index 2 and the count 3.
        later(toolBar, new JMenuItem("Add tab"));
        JDialog dialog = dialog("Input");
        ((JTextField) find(dialog.getContentPane(), JTextField.class, "")).setText("Mine");
        ((JButton) find(dialog.getContentPane(), JButton.class, "OK")).doClick();
        waitFor("the new tab", new Callable() {
            public Object call() {
                return Boolean.valueOf(toolBar().getTabCount() == 3);
            }
        });
        assertEquals("Mine", toolBar.getTitleAt(2));

        // Restoring defaults goes back to two tabs, the second titled Adaptors.
        toolBar.actionPerformed(event(new JMenuItem("Restore defaults")));
        assertEquals(2, toolBar().getTabCount());
        assertEquals("Adaptors", toolBar().getTitleAt(1));
    }

    @Test
    public void preferencesAreEditedSavedAndReadBackAtTheNextStart() throws Exception {
        jam.actionPerformed(event(new JMenuItem("Preferences")));
        JInternalFrame preferences = frame(jam, "Preferences");
        assertTrue(preferences.isVisible());
        ((JCheckBox) find(preferences.getContentPane(), JCheckBox.class,
                          "Automanage inherited members too")).doClick();
        // The checkbox writes straight into the static flag. The test sets it back to false at its
        // end.
        assertTrue(Preferences.automanagedeep);

        // Renaming the first tab before saving lets the tab title be checked after the reload.
        toolBar().setTitleAt(0, "Watch");
        jam.actionPerformed(event(new JMenuItem("Save preferences")));
        Properties saved = new Properties();
        saved.load(new FileInputStream(new File(home, ".jam.properties")));
        assertEquals("true", saved.getProperty("automanagedeep"));

        // A loader with a null parent loads a second copy of utils.Preferences from the same code
        // location, so its static state is set up again from the saved file, as at a new start.
        // Reflection is needed because that copy is a different class from the one this test links
        // against.
        ClassLoader nextStart = new URLClassLoader(new URL[] {
            Preferences.class.getProtectionDomain().getCodeSource().getLocation()}, null);
        Class restored = nextStart.loadClass("utils.Preferences");
        assertEquals(Boolean.TRUE, restored.getField("automanagedeep").get(null));
        assertEquals("Watch", restored.getMethod("getToolTabTitle", new Class[] {int.class})
                     .invoke(null, new Object[] {new Integer(0)}));
        String classes[] = (String[]) restored.getMethod("getToolBarClassNames", new Class[] {int.class})
            .invoke(null, new Object[] {new Integer(0)});
        // The first class name of the first tool bar tab reads back as the Timer class.
        assertEquals("javax.management.timer.Timer", classes[0]);
        Preferences.automanagedeep = false;
    }

    @Test
    public void classBrowserLoadsClassesFromClassAndJarFiles() throws Exception {
        File dir = Files.createTempDirectory("classes").toFile();
        File source = new File(dir, "Thing.java");
        Files.write(source.toPath(), "package made; public class Thing { public int size = 4; }".getBytes());
        // An exit status of 0 means the compile succeeded and wrote made/Thing.class under dir.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));
        File jar = new File(dir, "things.jar");
        // The jar holds the same compiled class under its package path.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("made/Thing.class"));
        out.write(Files.readAllBytes(new File(dir, "made/Thing.class").toPath()));
        out.close();

        ClassBrowser browser = (ClassBrowser) frame(jam, "Class Browser");
        JTree files = (JTree) find(browser.getContentPane(), JTree.class, null);
        // Loading the selected .class file adds made.Thing to the class list and selects it.
        selectFile(files, new File(dir, "made/Thing.class"));
        ((JButton) find(browser.getContentPane(), JButton.class, "Load")).doClick();
        JList classes = (JList) find(browser.getContentPane(), JList.class, null);
        Class thing = (Class) ((XObject) classes.getSelectedValue()).getObject();
        assertEquals("made.Thing", thing.getName());

        selectFile(files, jar);
        ((JButton) find(browser.getContentPane(), JButton.class, "Load")).doClick();
        // The list holds two entries after the second load, from the jar.
        assertEquals(2, classes.getModel().getSize());

        ((JButton) find(browser.getContentPane(), JButton.class, "Create object")).doClick();
        // Thing has only the default constructor, so Create is pressed without filling in any
        // arguments.
        java.awt.Window create = shown("Create Object");
        ((JButton) find(create, JButton.class, "Create")).doClick();
        JList objects = (JList) find(frame(jam, "Object Browser").getContentPane(), JList.class, null);
        assertEquals("made.Thing", ((XObject) objects.getSelectedValue()).getObject().getClass().getName());
    }

    @Test
    public void fileTreeListsWhatItsFilterAccepts() throws Exception {
        File dir = Files.createTempDirectory("listing").toFile();
        new File(dir, "a.class").createNewFile();
        new File(dir, "b.txt").createNewFile();
        // main opens its own frame. The test finds it among the showing frames by the JFileTree it
        // contains; the last match wins.
        JFileTree.main(new String[0]);
        JFrame window = null;
        Frame frames[] = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isShowing() && find(frames[i], JFileTree.class, null) != null) {
                window = (JFrame) frames[i];
            }
        }
        JFileTree fileTree = (JFileTree) find(window, JFileTree.class, null);
        // The filter just added sits at index 1 of the combo box, and selecting that index applies
        // it.
        fileTree.addFilter(new ExtensionFileFilter("class", "Class files"));
        ((JComboBox) find(fileTree, JComboBox.class, null)).setSelectedIndex(1);
        JTree tree = (JTree) find(fileTree, JTree.class, null);
        selectFile(tree, new File(dir, "a.class"));
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
        // b.txt is filtered out, so a.class is the only child of dir.
        assertEquals(1, node.getParent().getChildCount());

        // a collapsed directory gives the files under it and the directories not listed yet
        TreePath temp = tree.getSelectionPath().getParentPath().getParentPath();
        // temp is the parent of dir. With it collapsed and selected, the returned paths must
        // include a.class below it and the isolated home directory.
        tree.collapsePath(temp);
        tree.setSelectionPath(temp);
        java.util.ArrayList paths = fileTree.getSelectedNodes();
        assertTrue(paths.contains(new File(dir, "a.class").getCanonicalPath()));
        assertTrue(paths.contains(home.getCanonicalPath()));
        // The standalone window is closed so that it does not stay open for later tests.
        window.dispose();
    }
}
