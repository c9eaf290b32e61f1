/*
 * Creates a key pair in a store under the isolated home with the JDK keytool, and points the JSSE
 * key and trust store properties at that store. It then starts an Agent on an HTTPS port and
 * connects to it from a dev-mode Jam through the File menu. The dialog is opened with invokeLater
 * because it is modal. The remote frame fills in asynchronously, so the test polls until its tree
 * has more than two rows.
 */
package jam;

import static jam.TestSupport.*;
import static org.junit.Assert.*;

import agent.Agent;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * File > Connect to remote (https) in dev mode, with the key and trust stores the README gives.
 */
public class HttpsTest {

    @Test
    public void connectsOverHttpsFromTheFileMenu() throws Exception {
        File home = isolateHome();
        File store = new File(home, "jam.jks");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "jam", "-keyalg", "RSA", "-keystore", store.getPath(),
            "-storepass", "changeit", "-keypass", "changeit", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2").inheritIO().start();
        // A nonzero keytool exit status fails the test here.
        assertEquals(0, keytool.waitFor());
        // These are set before the agent is created and Jam is started, so both sides use this one
        // store.
        System.setProperty("javax.net.ssl.keyStore", store.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        int port = freePort();
        // The port is in the fifth argument, the HTTPS one.
        Agent agent = new Agent("secure", "127.0.0.1", 0, 0, port);
        System.setProperty("devmode", "true");
        final Jam jam = startJam();
        try {
            final JMenuItem item = (JMenuItem) find(jam.getMenuBar().getMenu(0), JMenuItem.class,
                                                    "Connect to remote (https)");
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    jam.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, ""));
                }
            });
            JDialog dialog = dialog("Connect to Remote (https)");
            ((JTextField) find(dialog.getContentPane(), JTextField.class, "")).setText("127.0.0.1");
            ((JTextField) find(dialog.getContentPane(), JTextField.class, "8084")).setText(String.valueOf(port));
            ((javax.swing.JButton) find(dialog.getContentPane(), javax.swing.JButton.class, "OK")).doClick();
            waitFor("the remote frame", new java.util.concurrent.Callable() {
                public Object call() {
                    XMBSImplementation frame = (XMBSImplementation) frame(jam, "Remote MBeanServer");
                    return Boolean.valueOf(frame != null && frame.getTree().getRowCount() > 2);
                }
            });
            // The root's second child is expected to carry the agent's domain name.
            assertEquals("secure", ((XMBSImplementation) frame(jam, "Remote MBeanServer"))
                         .getTree().getRoot().getChildAt(1).toString());
        } finally {
            agent.stop();
        }
    }
}
