/*
 * Constructing it shows, and blocks on, a modal message box giving the program title and the
 * running Java version.
 */
package jam;

import javax.swing.JOptionPane;

/**
 * Shows the program's name and version.
 */
public class AboutDialog {

    public AboutDialog() {
        JOptionPane.showMessageDialog(null, "NHAS 2.0 - Graphical Monitoring Interface  1.0\n" +
                                      "java.version = " + System.getProperty("java.version"),
                                      "About", JOptionPane.INFORMATION_MESSAGE);
    }
}
