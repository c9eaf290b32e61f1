/*
 * Shows a small progress-bar frame as a busy indicator while some work runs. The constructor
 * builds the bar, adds the frame to the parent's desktop pane on the modal layer and centres it
 * over the parent. run() shows the frame and moves the bar forward 10 every 250 ms until stop()
 * clears the flag, then hides the frame. Each time the bar fills, its colours swap.
 */
package widgets;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Busy Bar 
 **/

public class BusyBar extends JInternalFrame implements Runnable {

  /**
   * Volatile so that a stop() call from another thread is seen by the loop in run().
   */
  private volatile boolean running = false;
  private JProgressBar     progress; 

 public BusyBar(JInternalFrame parent, String title) {

    super(title);

    setupScreen();

    parent.getDesktopPane().add(this);
    setLayer(JLayeredPane.MODAL_LAYER);
    Point point = parent.getLocation();
    Dimension dims = parent.getSize();
    Dimension size = getSize();
    // Centres on the parent: a parent at (100,50) sized 400x300 with a 200x60 bar gives
    // (100+200-100, 50+150-30) = (200,170).
    setLocation(point.x+dims.width/2-size.width/2, 
                point.y+dims.height/2-size.height/2);
  }
  
  private void setupScreen() {

    Container pane = new JPanel();

      pane.add( progress = new JProgressBar() );
      progress.setMaximum(100);
      progress.setStringPainted(false); 
      getContentPane().add(pane);

      pack();
  }
  
  public void run() {

    setVisible(true);
    int increment = 10;
    running = true;
    while(running) {    

        Color temp;

        // The value runs 10, 20 … 100; on the next pass it resets to 0, swaps the colours and goes
        // to 10, so each cycle shows the other colour filling.
        if (progress.getValue() >= 100) {
          progress.setValue( 0 );
          temp = progress.getBackground();
          progress.setBackground(progress.getForeground());
          progress.setForeground(temp);
        } 
        progress.setValue( progress.getValue()+increment );

        toFront();
        // Repaints right away instead of waiting for a queued repaint.
        paintImmediately(getVisibleRect());

      try {
        Thread.sleep(250);   
      } catch(Exception e) {}

    }
    setVisible(false);
  }

  public void stop() {
      running = false;
  }

}
