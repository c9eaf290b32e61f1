package jam;

import java.awt.event.ActionEvent;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;

/**
 * Print stream that sends every write into a text area. Constructing one replaces System.out with
 * it.
 */
public class XConsolePrintStream extends PrintStream {
    
    private JTextArea text;
    
    public XConsolePrintStream(OutputStream out, JTextArea text) {
        super(out) ;
        this.text = text ;
        System.setOut(this) ;
    }
    
    public void write(int b) {
        // since the text area is expected not to be editable,
        //  we start by enabling it, append the new text, then disable it again.
        // beware : not synchronized.
        text.setEditable(true) ;
        // Each byte becomes one char, so only single-byte characters come through intact.
        text.append(String.valueOf((char) b)) ;
        text.setEditable(false) ;
    }
    
    public void write(byte[] b, int off, int len) {
        text.setEditable(true) ;
        // Decodes with the platform default charset. Neither write method passes bytes on to out.
        text.append(new String(b, off, len)) ;
        text.setEditable(false) ;
    }
    
    
    public void actionPerformed(ActionEvent e) {
        // since the text area is expected not to be editable,
        //  we start by enabling it, clear it, then disable it again.
        text.setEditable(true) ;
        text.setText("") ;
        text.setEditable(false) ;
        
    }
}
