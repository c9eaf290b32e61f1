/*
 * Tabbed pane whose findComponentAt searches its own components directly, goes down into visible
 * containers and returns the first visible component found at the point, or the pane itself.
 */
package widgets;

import java.awt.Component;
import java.awt.Container;
import java.io.Serializable;

import javax.swing.JTabbedPane;

/** 
 * Tabbed pane that finds the component in its tabs under the mouse cursor.
 */

public class DnDTabbedPane extends JTabbedPane implements Serializable {  

  public DnDTabbedPane() { super(); }
  public DnDTabbedPane(int placement) { super(placement); }

  public Component findComponentAt(int x, int y) {

    Component c = null;

    // A point outside the pane gives null.
    if(!contains(x, y)) return null; 

    int ncomponents = getComponentCount();
    for(int i = 0; i < ncomponents; i++) {
        c = getComponentAt(i);
        if(c != null) {
            if(c instanceof Container) {
                if(c.isVisible())
                    c = ((Container)c).findComponentAt(x-c.getX(),y-c.getY());
            } else {
                c = c.getComponentAt(x-c.getX(),y-c.getY());
            }
            if(c!=null && c.isVisible())
                return c;
        }
    }

    // Inside the pane with no matching tab component, the pane itself is the result.
    return this; 
  }

}
