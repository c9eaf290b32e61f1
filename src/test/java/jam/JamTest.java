/*
 * Starts a fresh Jam in each test and controls its startup through the system properties
 * useconsole, devmode, master.host, master.port and jam.tree.class. Each test that sets one of
 * these clears it, in a finally block or right after the construction that reads it, so later
 * tests start from the defaults. The home is isolated once for the class. Menu actions go through
 * menu, which passes the item's text as the command; the About dialog is opened with invokeLater
 * because it is modal.
 */
package jam;

import static jam.TestSupport.*;
import static org.junit.Assert.*;

import agent.Agent;

import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;

import javax.management.ObjectName;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, console, window items, master view and pluggable tree classes.
 */
public class JamTest {

    @BeforeClass
    public static void home() throws Exception {
        isolateHome();
    }

    /**
     * Unlike DevModeTest's events, this one carries the item's label as the command string.
     */
    private static void menu(Jam jam, JMenuItem item) {
        jam.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getText()));
    }

    @Test
    public void startsWithConsoleAndNotificationsIconified() throws Exception {
        // Cleared first so that the default applies even if the property was set earlier in the
        // run.
        System.clearProperty("useconsole");
        Jam jam = startJam();
        assertTrue(frame(jam, "Console").isIcon());
        assertTrue(frame(jam, "Notifications").isIcon());
        assertNull(frame(jam, "Object Browser"));
    }

    @Test
    public void startsWithoutConsoleWhenAsked() throws Exception {
        System.setProperty("useconsole", "false");
        try {
            Jam jam = startJam();
            assertNull(frame(jam, "Console"));
            assertNotNull(frame(jam, "Notifications"));
            // With the console off, both its frame and its menu item are missing.
            assertNull(find(jam.getMenuBar(), JMenuItem.class, "Console"));
        } finally {
            System.clearProperty("useconsole");
        }
    }

    @Test
    public void consoleShowsOutputAndClears() throws Exception {
        Jam jam = startJam();
        JInternalFrame console = frame(jam, "Console");
        JTextArea text = (JTextArea) find(console.getContentPane(), JTextArea.class, null);
        // The check follows the println directly, so output must reach the text area
        // synchronously.
        System.out.println("line for the console");
        assertTrue(text.getText().contains("line for the console"));
        ((JButton) find(console.getContentPane(), JButton.class, "Clear")).doClick();
        assertEquals("", text.getText());
    }

    @Test
    public void windowItemsShowAndHideFrames() throws Exception {
        Jam jam = startJam();
        JCheckBoxMenuItem notifications =
            (JCheckBoxMenuItem) find(jam.getMenuBar().getMenu(1), JCheckBoxMenuItem.class,
                                     "Notifications browser");
        // The checkbox state is set before the action is sent; the frame's visibility follows that
        // state.
        notifications.setSelected(false);
        menu(jam, notifications);
        assertFalse(frame(jam, "Notifications").isVisible());
        notifications.setSelected(true);
        menu(jam, notifications);
        assertTrue(frame(jam, "Notifications").isVisible());

        // An item that is not in any menu, with the same label and unchecked, is enough to hide
        // the console.
        JCheckBoxMenuItem console = new JCheckBoxMenuItem("Console", false);
        menu(jam, console);
        assertFalse(frame(jam, "Console").isVisible());

        final JMenuItem about = (JMenuItem) find(jam.getMenuBar(), JMenuItem.class, "About");
        final Jam shown = jam;
        // About opens a modal dialog, so it is sent later while the test thread waits for the
        // dialog.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                menu(shown, about);
            }
        });
        JDialog dialog = dialog("About");
        assertTrue(messageOf(dialog).contains("1.0"));
        close(dialog);
    }

    @Test
    public void tileRestoresAndArrangesTheFrames() throws Exception {
        System.setProperty("devmode", "true");
        try {
            Jam jam = startJam();
            assertNotNull(find(jam.getMenuBar(), JMenuItem.class, "Object browser"));
            // After Tile, every visible frame must be de-iconified and narrower than the desktop.
            menu(jam, new JMenuItem("Tile"));
            JInternalFrame frames[] = jam.getDesktopPane().getAllFrames();
            for (int i = 0; i < frames.length; i++) {
                if (frames[i].isVisible()) {
                    assertFalse(frames[i].getTitle(), frames[i].isIcon());
                    assertTrue(frames[i].getWidth() < jam.getDesktopPane().getWidth());
                }
            }
        } finally {
            System.clearProperty("devmode");
        }
    }

    @Test
    public void masterViewOpensIconifiedAndRestoresTheTreeClass() throws Exception {
        int port = freePort();
        // The agent's HTTP port is passed to Jam through master.port.
        Agent master = new Agent("master", "127.0.0.1", 0, port, 0);
        System.setProperty("master.host", "127.0.0.1");
        System.setProperty("master.port", String.valueOf(port));
        try {
            final Jam jam = startJam();
            JInternalFrame frame = frame(jam, "Master MBeanServer");
            assertTrue(frame.isIcon());
            // The master view uses XNHASMasterTree, yet jam.tree.class reads jam.XTree afterwards,
            // so building the master view left that property set back to the plain tree.
            assertTrue(((XMBSImplementation) frame).getTree() instanceof nhas.XNHASMasterTree);
            assertEquals("jam.XTree", System.getProperty("jam.tree.class"));
            // More than one row shows that the remote contents were loaded.
            assertTrue(((XMBSImplementation) frame).getTree().getRowCount() > 1);
        } finally {
            System.clearProperty("master.host");
            System.clearProperty("master.port");
            master.stop();
        }
    }

    @Test
    public void pluggableTreeGroupsAdaptorsAndFallsBack() throws Exception {
        Jam jam = startJam();
        // The property is read when the XMBeanServer is constructed. With XJdmkTree, the HTML
        // adaptor lands under an "Adaptors" node at index 0 and the timer under the node at index
        // 1.
        System.setProperty("jam.tree.class", "jam.XJdmkTree");
        XMBeanServer grouped = new XMBeanServer(jam);
        grouped.createMBean("com.sun.jdmk.comm.HtmlAdaptorServer", new ObjectName("local:name=Html"));
        grouped.createMBean("javax.management.timer.Timer", new ObjectName("local:name=Timer"));
        DefaultMutableTreeNode root = grouped.getTree().getRoot();
        assertEquals("Adaptors", root.getChildAt(0).toString());
        assertEquals("Html", root.getChildAt(0).getChildAt(0).toString());
        assertEquals("Timer", root.getChildAt(1).getChildAt(0).toString());

        // An unknown class name falls back to XTree and writes a message to the console. The
        // property is cleared right after the construction that reads it.
        System.setProperty("jam.tree.class", "jam.NoSuchTree");
        XMBeanServer fallback = new XMBeanServer(jam);
        System.clearProperty("jam.tree.class");
        assertEquals(XTree.class, fallback.getTree().getClass());
        JTextArea console = (JTextArea) find(frame(jam, "Console").getContentPane(), JTextArea.class, null);
        assertTrue(console.getText().contains("Failed to load tree :jam.NoSuchTree (using jam.XTree instead)"));
    }
}
