package widgets;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * A message dialog to be shown later, typically queued with EventQueue.invokeLater from a
 * drag-and-drop or event callback.
 */
public class ThreadDialog implements Runnable {

    private Component parent;
    private String message;
    private String title;
    private int type;

    public ThreadDialog(Component parent, String message, String title, int type) {
        this.parent = parent;
        this.message = message;
        this.title = title;
        this.type = type;
    }

    public void run() {
        JOptionPane.showMessageDialog(parent, message, title, type);
    }
}
