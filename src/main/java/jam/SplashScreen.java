/*
 * Shows a borderless Window, centred on the screen, with an image above a status row that holds a
 * text label and a progress bar. A caller builds it, calls showSplash, reports progress through
 * setText, and ends with hideSplash, which hides the window and then disposes the owner frame the
 * constructor created.
 */
package jam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.Serializable;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.BevelBorder;

public class SplashScreen extends Window implements Serializable
{
    JLabel statusLabel;
    JLabel splashImage;
    JProgressBar progress;

    public SplashScreen(ImageIcon icon, String text)
    {
        // A Window needs an owner frame, so a new JFrame is made for it; it is not shown here and
        // is disposed in hideSplash.
        super(new JFrame());
        JPanel temp = new JPanel(new BorderLayout());
        temp.setBorder(new BevelBorder(BevelBorder.LOWERED));
        temp.add(splashImage = new JLabel(icon), BorderLayout.CENTER);
        Container status = new JPanel(new GridLayout(1, 2));
        status.add(statusLabel = new JLabel(text, JLabel.CENTER));
        status.add(progress = new JProgressBar());
        temp.add(status, BorderLayout.SOUTH);
        add(temp);
        pack();
        // pack must run first so getSize returns the real size. For a 1920x1080 screen and a
        // 400x300 window the origin is (960-200, 540-150) = (760, 390).
        setLocation
            (
                Toolkit.getDefaultToolkit().getScreenSize().width/2-
                    getSize().width/2,
                Toolkit.getDefaultToolkit().getScreenSize().height/2-
                    getSize().height/2
            );
    }

    public void showSplash()
    {
        setVisible(true);
    }

    public void hideSplash()
    {
        setVisible(false);
        getOwner().dispose();
    }

    public void setText(String label, int value)
    {
        statusLabel.setText(label);
        progress.setValue(value);
        toFront();
    }

    public String getText()
    {
        return statusLabel.getText();
    }
}
