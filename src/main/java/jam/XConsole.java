/*
 * Internal desktop window that shows standard output in a read-only text area with a Clear button.
 * Given an output stream, it wraps that stream and the text area in an XConsolePrintStream, whose
 * constructor replaces System.out, so later printing is appended to the window. setupWindow has to
 * run before that wrapper is built, because it creates the text area the wrapper writes into. The
 * no-argument constructor attaches no wrapper, so its banner goes to whatever System.out already
 * is.
 */
package jam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import utils.Resources;

public class XConsole extends JInternalFrame
implements ActionListener {
    
    private JTextArea text;
    private XConsolePrintStream ps;
    
    public XConsole() {
        // The window can be resized, maximized and iconified, but not closed.
        super("Console", true, false, true, true) ;
        this.setupWindow() ;
        System.out.println("NHAS 2.0 - Graphical Monitoring Interface  " + "1.0") ;
        System.out.println("java.version = " + System.getProperty("java.version")) ;
        System.out.println("java.vendor  = " + System.getProperty("java.vendor")) ;
        System.out.println("java.home    = " + System.getProperty("java.home")) ;
        setFrameIcon(Resources.getSmallIcon(41)) ;
    }
    
    public XConsole(OutputStream out) {
        super("Console", true, false, true, true) ;
        setupWindow() ;
        // Built after setupWindow so the text area passed in exists; because System.out is
        // redirected here, the banner printed below lands in the window.
        ps = new XConsolePrintStream(out, text) ;
        System.out.println("NHAS 2.0 - Graphical Monitoring Interface  " + "1.0") ;
        System.out.println("java.version = " + System.getProperty("java.version")) ;
        System.out.println("java.vendor  = " + System.getProperty("java.vendor")) ;
        System.out.println("java.home    = " + System.getProperty("java.home")) ;
        setFrameIcon(Resources.getSmallIcon(41)) ;
    }
    
    /**
     * Each call installs a new System.out redirect that writes into the same text area.
     */
    public void setOutputStream(OutputStream out) {
        ps = new XConsolePrintStream(out, text) ;
    }
    
    
    private void setupWindow() {
        Container cp = getContentPane() ;
        cp.setLayout(new BorderLayout()) ;
        JScrollPane sp = new JScrollPane(text = new JTextArea()) ;
        cp.add(sp, BorderLayout.CENTER) ;
        text.setEditable(false) ;
        JButton button ;
        cp.add(button = new JButton("Clear"), BorderLayout.SOUTH) ;
        button.addActionListener(this) ;
    }
    
    public void postAdd(JDesktopPane desktop) {
        desktop.add(this) ;
        pack() ;
        setSize(520,240) ;
        // The console starts minimized; a vetoed iconify is only printed, and the frame is still
        // shown.
        try { setIcon(true) ; } catch (PropertyVetoException ex) {ex.printStackTrace();}
        setVisible(true) ;
    }
    
    public void actionPerformed(ActionEvent e) {
        // since the text area is expected not to be editable,
        //  we start by enabling it, clear it, then disable it again.
        text.setEditable(true) ;
        text.setText("") ;
        text.setEditable(false) ;
        
    }
    
}
