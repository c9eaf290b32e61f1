package jam;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * What the tests share: a home of their own, free ports, waiting, finding components and
 * dialogs, and drops made without a mouse.
 */
public class TestSupport {

    /**
     * Gives the test JVM a fresh home, so no preferences file is shared between test classes.
     * Must run before utils.Preferences is loaded.
     */
    public static File isolateHome() throws Exception {
        File home = Files.createTempDirectory("jamhome").toFile();
        System.setProperty("user.home", home.getPath());
        return home;
    }

    public static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    public static void waitFor(String what, Callable condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Starts jam the way its main does, without the window listener that ends the JVM.
     */
    public static Jam startJam() throws Exception {
        final Jam jam = new Jam();
        JFrame frame = new JFrame();
        frame.getContentPane().add(jam);
        frame.setJMenuBar(jam.getMenuBar());
        frame.pack();
        frame.setSize(800, 600);
        jam.postAdd();
        frame.setVisible(true);
        jam.postAddAfterVisible();
        return jam;
    }

    private static String textOf(Component c) {
        if (c instanceof AbstractButton) {
            return ((AbstractButton) c).getText();
        }
        if (c instanceof JLabel) {
            return ((JLabel) c).getText();
        }
        if (c instanceof javax.swing.text.JTextComponent) {
            return ((javax.swing.text.JTextComponent) c).getText();
        }
        if (c instanceof JInternalFrame) {
            return ((JInternalFrame) c).getTitle();
        }
        return null;
    }

    private static boolean matches(String text, String wanted) {
        if (wanted == null) {
            return true;
        }
        if (wanted.endsWith("*")) {
            return text != null && text.startsWith(wanted.substring(0, wanted.length() - 1));
        }
        return wanted.equals(text);
    }

    /**
     * The first component of the type, and with the text when one is given (a text ending in *
     * matches by its start), under root.
     */
    public static Component find(Container root, Class type, String text) {
        Component children[] = root instanceof javax.swing.JMenu ?
            ((javax.swing.JMenu) root).getMenuComponents() : root.getComponents();
        for (int i = 0; i < children.length; i++) {
            Component c = children[i];
            if (type.isInstance(c) && matches(textOf(c), text)) {
                return c;
            }
            if (c instanceof Container) {
                Component found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static JInternalFrame frame(Jam jam, String title) {
        JInternalFrame frames[] = jam.getDesktopPane().getAllFrames();
        for (int i = 0; i < frames.length; i++) {
            if (title.equals(frames[i].getTitle())) {
                return frames[i];
            }
        }
        return null;
    }

    /**
     * Waits for a shown dialog or frame with the title and returns it.
     */
    public static Window shown(final String title) throws Exception {
        final Window found[] = new Window[1];
        waitFor("window " + title, new Callable() {
            public Object call() {
                Window windows[] = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    String shownTitle = windows[i] instanceof java.awt.Dialog ?
                        ((java.awt.Dialog) windows[i]).getTitle() :
                        windows[i] instanceof java.awt.Frame ? ((java.awt.Frame) windows[i]).getTitle() : null;
                    if (windows[i].isShowing() && title.equals(shownTitle)) {
                        found[0] = windows[i];
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
        return found[0];
    }

    public static JDialog dialog(String title) throws Exception {
        return (JDialog) shown(title);
    }

    public static String messageOf(JDialog dialog) {
        javax.swing.JOptionPane pane =
            (javax.swing.JOptionPane) find(dialog.getContentPane(), javax.swing.JOptionPane.class, null);
        return String.valueOf(pane.getMessage());
    }

    public static void close(final Window window) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                window.dispose();
            }
        });
    }

    /**
     * Drops the object on the listener the way a drag from another jam view does: the drag puts
     * it on the clipboard through getTransferData.
     */
    public static DropTargetDropEvent drop(Component target, final XObject object) {
        DropTarget dropTarget = target.getDropTarget();
        return new DropTargetDropEvent(dropTarget.getDropTargetContext(), new Point(1, 1),
                                       DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public Transferable getTransferable() {
                return object;
            }
        };
    }
}
