/*
 * Starts one agent with rmi and http connectors holding a Probe MBean, then opens jam and an
 * http-connected remote frame once for the whole class. The tests drive that frame's tree, sheet,
 * attribute table, operations panel, notification listener and create dialog, and check the
 * results on the agent's MBeanServer or in the Probe's public fields. All static state is shared,
 * so a test that changes the Probe leaves it changed for later tests: setting Count to 42 is never
 * undone. Tests that open their own frames or agents release them with cleanupJDMK and stop.
 */
package jam;

import static jam.TestSupport.*;
import static org.junit.Assert.*;

import agent.Agent;

import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.HttpConnectorAddress;
import com.sun.jdmk.comm.RmiConnectorAddress;

import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import widgets.DnDTabbedPane;

/**
 * A Remote MBeanServer frame connected to an agent: connection, tree, sheet, attributes,
 * operations, notifications and reconnection.
 */
public class RemoteServerTest {

    private static Agent agent;
    private static MBeanServer agentServer;
    private static int rmiPort;
    private static int httpPort;
    private static Jam jam;
    private static XRemoteMBeanServer remote;
    /**
     * The single Probe registered as node:type=Probe,name=p1; tests read its fields directly to
     * see what the remote frame wrote through the agent.
     */
    private static Probe probe = new Probe();

    @BeforeClass
    public static void connect() throws Exception {
        // Must come before startJam, so jam's preferences live in a fresh temporary home.
        isolateHome();
        // freePort closes its socket before returning, so each port is only likely to be free when
        // the agent binds it.
        rmiPort = freePort();
        httpPort = freePort();
        // The node name "node" becomes the default domain of the agent's Timer, Memory, Runtime,
        // Threading and Connector MBeans; an https port of 0 leaves https out.
        agent = new Agent("node", "127.0.0.1", rmiPort, httpPort, 0);
        agentServer = agent.getMBeanServer();
        // Registered before the remote frame connects, so p1 is already on the agent when the
        // frame first reads it.
        agentServer.registerMBean(probe, new ObjectName("node:type=Probe,name=p1"));
        jam = startJam();
        remote = new XRemoteMBeanServer(jam, new HttpConnectorAddress("127.0.0.1", httpPort,
                                                                      new AuthInfo("", "")));
    }

    @AfterClass
    public static void stop() {
        // Only the shared agent is stopped; the jam window from startJam stays open.
        agent.stop();
    }

    /**
     * Walks down from the root one path segment at a time, matching each child's toString exactly;
     * when several children match, the last one wins. Returns null as soon as a segment has no
     * match, so "extra/Probe/p2" gives null until that domain appears.
     */
    private static DefaultMutableTreeNode node(XMBeanTree tree, String path) {
        String names[] = path.split("/");
        DefaultMutableTreeNode node = tree.getRoot();
        for (int i = 0; i < names.length && node != null; i++) {
            DefaultMutableTreeNode next = null;
            for (int j = 0; j < node.getChildCount(); j++) {
                if (node.getChildAt(j).toString().equals(names[i])) {
                    next = (DefaultMutableTreeNode) node.getChildAt(j);
                }
            }
            node = next;
        }
        return node;
    }

    private static XSheet sheetOf(XMBSImplementation frame) {
        // The first XSheet anywhere under the frame's content pane, or null.
        return (XSheet) find(frame.getContentPane(), XSheet.class, null);
    }

    private static void select(XMBSImplementation frame, String path) {
        // A path missing from the tree makes node return null, and this line then throws a
        // NullPointerException.
        frame.getTree().setSelectionPath(new TreePath(node(frame.getTree(), path).getPath()));
    }

    private static JTable attributes(XMBSImplementation frame) {
        // The attribute table is found as an XMBeanAttributes and used as a JTable; the tests read
        // names from column 0 and values from column 3.
        return (JTable) find(sheetOf(frame), XMBeanAttributes.class, null);
    }

    /**
     * Scans column 0 in view order, so it still gives the right row after a header sort; returns
     * -1 when no row has the name.
     */
    private static int row(JTable table, String name) {
        for (int i = 0; i < table.getRowCount(); i++) {
            if (name.equals(table.getValueAt(i, 0))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void connectsOverRmiWithTreeAndServerId() throws Exception {
        // A second frame over rmi, besides the shared http one; it is released with cleanupJDMK at
        // the end.
        XRemoteMBeanServer rmi = new XRemoteMBeanServer(jam, new RmiConnectorAddress(
            "127.0.0.1", rmiPort, "name=RmiConnectorServer"));
        assertNotNull(node(rmi.getTree(), "node/Timer"));
        // The agent's MBeanServerId, read straight from its delegate, must be the title of the
        // titled border on the first component of the frame's content pane.
        String id = (String) agentServer.getAttribute(
            new ObjectName("JMImplementation:type=MBeanServerDelegate"), "MBeanServerId");
        assertEquals(id, ((javax.swing.border.TitledBorder) ((javax.swing.JComponent)
            rmi.getContentPane().getComponent(0)).getBorder()).getTitle());
        rmi.cleanupJDMK();
    }

    @Test
    public void connectsOverHttpWithTreeSortedAndNested() throws Exception {
        // An enabled tree shows that the shared http connection is up.
        assertTrue(remote.getTree().isEnabled());
        DefaultMutableTreeNode domain = node(remote.getTree(), "node");
        // Domain children are sorted: Connector and Memory come first, ahead of Probe, Runtime,
        // Threading and Timer.
        assertEquals("Connector", domain.getChildAt(0).toString());
        assertEquals("Memory", domain.getChildAt(1).toString());
        // A name with two keys nests: the type Probe is a folder and the name p1 is its leaf.
        assertNotNull(node(remote.getTree(), "node/Probe/p1"));
    }

    @Test
    public void treeFollowsRegistrationsOnTheAgent() throws Exception {
        final ObjectName name = new ObjectName("extra:type=Probe,name=p2");
        agentServer.registerMBean(new Probe(), name);
        // The tree learns of the registration on its own time, so the test polls every 100 ms, for
        // up to 20 s, instead of checking once.
        waitFor("the new MBean", new Callable() {
            public Object call() {
                return Boolean.valueOf(node(remote.getTree(), "extra/Probe/p2") != null);
            }
        });
        agentServer.unregisterMBean(name);
        // Unregistering the only MBean in domain extra must remove the domain node too, not just
        // the leaf.
        waitFor("the MBean and its empty domain to go", new Callable() {
            public Object call() {
                return Boolean.valueOf(node(remote.getTree(), "extra") == null);
            }
        });
    }

    @Test
    public void sheetShowsAttributesUnavailableInRedAndRemembersTheTab() throws Exception {
        select(remote, "node/Probe/p1");
        XMBeanAttributes table = (XMBeanAttributes) attributes(remote);
        // getBroken always throws, so its value cell reads "unavailable" and is flagged as an
        // error cell.
        int broken = row(table, "Broken");
        assertEquals("unavailable", table.getValueAt(broken, 3));
        assertTrue(table.isCellError(broken, 3));
        // Compared as strings because the cell may hold an Integer; probe.count is read rather
        // than a constant because the attribute test may already have set it to 42.
        assertEquals(String.valueOf(probe.count), String.valueOf(table.getValueAt(row(table, "Count"), 3)));

        // The tab pane is found as an XPane. Tab 1 is chosen on p1, Timer then opens at tab 0, and
        // going back to p1 must bring tab 1 back.
        DnDTabbedPane tabs = (DnDTabbedPane) find(sheetOf(remote), XPane.class, null);
        tabs.setSelectedIndex(1);
        select(remote, "node/Timer");
        assertEquals(0, ((DnDTabbedPane) find(sheetOf(remote), XPane.class, null)).getSelectedIndex());
        select(remote, "node/Probe/p1");
        assertEquals(1, ((DnDTabbedPane) find(sheetOf(remote), XPane.class, null)).getSelectedIndex());
        // Put back to tab 0, so tests that run later find the first tab selected.
        tabs.setSelectedIndex(0);
    }

    @Test
    public void setsAttributesAfterSortingAndReportsRefusals() throws Exception {
        select(remote, "node/Probe/p1");
        JTable table = attributes(remote);
        JTableHeader header = table.getTableHeader();
        // A click 2 pixels inside header column 0 sorts by name, which puts Broken first, ahead of
        // Count and Label.
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0,
                                            header.getHeaderRect(0).x + 2, 2, 1, false));
        assertEquals("Broken", table.getValueAt(0, 0));

        // Each setValueAt goes through to the agent, so the Probe's fields change at once; the row
        // is looked up again each time because of the sort.
        table.setValueAt("hello", row(table, "Label"), 3);
        assertEquals("hello", probe.label);
        table.setValueAt("42", row(table, "Count"), 3);
        assertEquals(42, probe.count);

        // Probe.setCount refuses -1, so a "Problem setting attribute" dialog shows its message,
        // and the cell and the Probe both keep 42.
        table.setValueAt("-1", row(table, "Count"), 3);
        JDialog dialog = dialog("Problem setting attribute");
        assertTrue(messageOf(dialog).contains("negative count"));
        close(dialog);
        assertEquals(42, probe.count);
        assertEquals("42", String.valueOf(table.getValueAt(row(table, "Count"), 3)));

        // Text that is not an int gives the same dialog title, with NumberFormatException in the
        // message.
        table.setValueAt("many", row(table, "Count"), 3);
        dialog = dialog("Problem setting attribute");
        assertTrue(messageOf(dialog).contains("NumberFormatException"));
        close(dialog);
    }

    @Test
    public void invokesOperationsAndShowsTheRealCauseOfAFailure() throws Exception {
        select(remote, "node/Probe/p1");
        XOperations operations = (XOperations) find(sheetOf(remote), XOperations.class, null);
        // A one-element array, so the anonymous listener can hand the result back for the
        // assertion.
        final Object results[] = new Object[1];
        operations.addOperationsListener(new javax.management.NotificationListener() {
            public void handleNotification(javax.management.Notification n, Object result) {
                results[0] = result;
            }
        });
        // The add button is found by its text; the argument fields are components 3 and 5 of its
        // parent row, so this depends on that row's layout.
        JButton add = (JButton) find(operations, JButton.class, "add");
        java.awt.Container row = add.getParent();
        ((JTextField) row.getComponent(3)).setText("2");
        ((JTextField) row.getComponent(5)).setText("3");
        add.doClick();
        // Probe.add(2, 3) comes back as the listener's second argument: Integer 5.
        assertEquals(new Integer(5), results[0]);

        ((JButton) find(operations, JButton.class, "fail")).doClick();
        // The message must name the exception thrown inside Probe.fail, with its class and text.
        JDialog dialog = dialog("Problem invoking fail");
        assertTrue(messageOf(dialog).contains("UnsupportedOperationException: refused by probe"));
        close(dialog);
    }

    @Test
    public void notificationsFromADroppedMBeanUntilRemoved() throws Exception {
        // The Notifications frame is found by title on jam's desktop; if it is not open yet, frame
        // returns null and the lines below fail.
        final XNotificationListener listener = (XNotificationListener) frame(jam, "Notifications");
        final javax.swing.JList broadcasters =
            (javax.swing.JList) find(listener.getContentPane(), javax.swing.JList.class, null);
        XMBean timer = (XMBean) node(remote.getTree(), "node/Timer").getUserObject();
        final JTable table = (JTable) find(listener.getContentPane(), JTable.class, null);
        // Becomes true once any table change arrives off the event dispatch thread; |= keeps it
        // true after that.
        final boolean offEventThread[] = new boolean[1];
        table.getModel().addTableModelListener(new javax.swing.event.TableModelListener() {
            public void tableChanged(javax.swing.event.TableModelEvent e) {
                offEventThread[0] |= !java.awt.EventQueue.isDispatchThread();
            }
        });
        // drop builds a drop event whose transferable is the XObject wrapping the Timer node, so
        // the listener adds the Timer to its broadcaster list without any mouse action.
        listener.drop(drop(broadcasters, new XObject(timer)));
        assertEquals(1, broadcasters.getModel().getSize());
        waitFor("a notification row", new Callable() {
            public Object call() {
                return Boolean.valueOf(table.getRowCount() > 0);
            }
        });
        // The agent's Timer sends the type "node.tick" with the message "Tick from node"; here
        // they sit in columns 4 and 3.
        assertEquals("node.tick", table.getValueAt(0, 4));
        assertEquals("Tick from node", table.getValueAt(0, 3));
        assertFalse("rows added off the event thread", offEventThread[0]);

        // removing the second Timer entry takes the first with it, and Memory still goes
        listener.drop(drop(broadcasters, new XObject(timer)));
        listener.drop(drop(broadcasters, new XObject(node(remote.getTree(), "node/Memory").getUserObject())));
        // The list now holds Timer, Timer, Memory, so indices 1 and 2 select the second Timer and
        // Memory.
        broadcasters.setSelectedIndices(new int[] {1, 2});
        ((JButton) find(listener.getContentPane(), JButton.class, "Remove")).doClick();
        assertEquals(0, broadcasters.getModel().getSize());
        ((JButton) find(listener.getContentPane(), JButton.class, "Clear")).doClick();
        assertEquals(0, table.getRowCount());
        // Waiting one TIMER_PERIOD (3 s) plus 1 s with no new rows shows that the listener on the
        // Timer was really removed.
        Thread.sleep(Agent.TIMER_PERIOD + 1000);
        assertEquals(0, table.getRowCount());
    }

    @Test
    public void createMBeanDialogCreatesOnTheAgentByClassName() throws Exception {
        // Created for the shared remote frame with Probe as the class; the field whose text is
        // DefaultDomain is set to "made".
        CreateMBeanDialog dialog = new CreateMBeanDialog(remote, Probe.class);
        dialog.run();
        ((JTextField) find(dialog.getContentPane(), JTextField.class, "DefaultDomain")).setText("made");
        ((JButton) find(dialog.getContentPane(), JButton.class, "Create")).doClick();
        // Exactly one MBean in domain made on the agent shows that the create was done on the
        // agent.
        assertEquals(1, agentServer.queryNames(new ObjectName("made:*"), null).size());
    }

    @Test
    public void disablesTheTreeWhenTheAgentStopsAndRefillsItWhenItReturns() throws Exception {
        int port = freePort();
        // A separate, http-only agent (rmi and https ports 0), so stopping it leaves the shared
        // agent alone.
        Agent lost = new Agent("lost", "127.0.0.1", 0, port, 0);
        final XRemoteMBeanServer view = new XRemoteMBeanServer(jam, new HttpConnectorAddress(
            "127.0.0.1", port, new AuthInfo("", "")));
        // Stopping this agent's connectors must disable the view's tree within 20 s.
        lost.stop();
        waitFor("the tree to be disabled", new Callable() {
            public Object call() {
                return Boolean.valueOf(!view.getTree().isEnabled());
            }
        });
        // A new agent named back on the same port: the view must reconnect by itself, enable its
        // tree and show back/Timer, which proves the tree was filled again from the new server.
        Agent back = new Agent("back", "127.0.0.1", 0, port, 0);
        try {
            waitFor("the tree to come back", new Callable() {
                public Object call() {
                    return Boolean.valueOf(view.getTree().isEnabled() &&
                                           node(view.getTree(), "back/Timer") != null);
                }
            });
        } finally {
            // Runs even when the wait times out, so the view is still released and the back
            // agent's connector still stopped.
            view.cleanupJDMK();
            back.stop();
        }
    }
}
