package utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

/**
 * The settings window, and the settings themselves as statics: automanage, the JDMK menus and
 * the toolbar tabs. They are read from a properties file in the user's home when the class loads
 * and written back by savePreferences.
 */
public class Preferences extends JInternalFrame implements ItemListener {

    /**
     * End of the trial period, in milliseconds since the epoch (2029-01-01 UTC).
     */
    public static final long dongle = 1861920000000L;

    /**
     * When true, an object that is not an MBean is registered wrapped in an AutoManager.
     */
    public static boolean automanage = true;
    /**
     * When true, AutoManagers manage inherited public members too.
     */
    public static boolean automanagedeep = false;
    private static boolean usingJDMK = true;

    public static final int TOOL_TABS = 15;
    private static final File file =
        new File(System.getProperty("user.home"), ".jam.properties");
    private static Properties properties = new Properties();

    private JCheckBox automanageBox;
    private JCheckBox automanagedeepBox;
    private JCheckBox jdmkBox;

    static {
        try {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // no preferences saved yet
        }
        automanage = getBoolean("automanage", automanage);
        automanagedeep = getBoolean("automanagedeep", automanagedeep);
        usingJDMK = getBoolean("jdmk", usingJDMK);
        boolean tabs = false;
        for (int i = 0; i < TOOL_TABS; i++) {
            tabs |= toolTabExists(i);
        }
        if (!tabs) {
            setupDefaultPreferences();
        }
    }

    public Preferences() {
        super("Preferences", true, true, false, true);
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        getContentPane().setLayout(new GridLayout(3, 1));
        getContentPane().add(automanageBox =
            new JCheckBox("Automanage objects that are not MBeans", automanage));
        getContentPane().add(automanagedeepBox =
            new JCheckBox("Automanage inherited members too", automanagedeep));
        getContentPane().add(jdmkBox =
            new JCheckBox("JDMK services and adaptors", usingJDMK));
        automanageBox.addItemListener(this);
        automanagedeepBox.addItemListener(this);
        jdmkBox.addItemListener(this);
    }

    /**
     * Adds the window to the desktop, hidden until Edit > Preferences shows it.
     */
    public void postAdd(JDesktopPane desktop) {
        desktop.add(this);
        pack();
        setVisible(false);
    }

    public void itemStateChanged(ItemEvent e) {
        automanage = automanageBox.isSelected();
        automanagedeep = automanagedeepBox.isSelected();
        usingJDMK = jdmkBox.isSelected();
    }

    /**
     * True when the local servers offer the JDMK services and adaptors, false for plain JMX.
     */
    public static boolean usingJDMK() {
        return usingJDMK;
    }

    private static boolean getBoolean(String key, boolean value) {
        return Boolean.valueOf(properties.getProperty(key, String.valueOf(value))).booleanValue();
    }

    public static boolean toolTabExists(int i) {
        return properties.containsKey("toolbar." + i + ".title");
    }

    public static String getToolTabTitle(int i) {
        return properties.getProperty("toolbar." + i + ".title");
    }

    private static String[] getToolBarValues(int i, String kind) {
        ArrayList values = new ArrayList();
        for (int j = 0; properties.containsKey("toolbar." + i + "." + j + ".class"); j++) {
            values.add(properties.getProperty("toolbar." + i + "." + j + "." + kind));
        }
        return (String[]) values.toArray(new String[0]);
    }

    public static String[] getToolBarClassNames(int i) {
        return getToolBarValues(i, "class");
    }

    public static String[] getToolBarLabels(int i) {
        return getToolBarValues(i, "label");
    }

    public static ImageIcon[] getToolBarIcons(int i) {
        String indexes[] = getToolBarValues(i, "icon");
        ImageIcon icons[] = new ImageIcon[indexes.length];
        for (int j = 0; j < indexes.length; j++) {
            icons[j] = Resources.getIcon(Integer.parseInt(indexes[j]));
        }
        return icons;
    }

    public static void clearToolBarPreferences() {
        Iterator keys = new ArrayList(properties.keySet()).iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (key.startsWith("toolbar.")) {
                properties.remove(key);
            }
        }
    }

    private static void setToolBarButton(int i, int j, String className, String label, int icon) {
        properties.setProperty("toolbar." + i + "." + j + ".class", className);
        properties.setProperty("toolbar." + i + "." + j + ".label", label);
        properties.setProperty("toolbar." + i + "." + j + ".icon", String.valueOf(icon));
    }

    /**
     * Stores tab i from the buttons it holds: each label's text, its tooltip (the class name) and
     * the index of its icon, 0 when the icon is not one of the available icons.
     */
    public static void chargeToolBarPreferences(String title, int i, Container container) {
        properties.setProperty("toolbar." + i + ".title", title);
        ImageIcon available[] = Resources.getAvailableIcons();
        Component buttons[] = container.getComponents();
        for (int j = 0; j < buttons.length; j++) {
            JLabel button = (JLabel) buttons[j];
            int icon = 0;
            for (int k = 0; k < available.length; k++) {
                if (available[k] == button.getIcon()) {
                    icon = k;
                }
            }
            setToolBarButton(i, j, String.valueOf(button.getToolTipText()),
                             button.getText(), icon);
        }
    }

    /**
     * Default toolbar: a Services tab with the timer and the monitors, and an Adaptors tab with
     * the HTML adaptor and the rmi and http connector servers.
     */
    public static void setupDefaultPreferences() {
        properties.setProperty("toolbar.0.title", "Services");
        setToolBarButton(0, 0, "javax.management.timer.Timer", "Timer", 2);
        setToolBarButton(0, 1, "javax.management.monitor.CounterMonitor", "Counter", 2);
        setToolBarButton(0, 2, "javax.management.monitor.GaugeMonitor", "Gauge", 2);
        setToolBarButton(0, 3, "javax.management.monitor.StringMonitor", "String", 2);
        properties.setProperty("toolbar.1.title", "Adaptors");
        setToolBarButton(1, 0, "com.sun.jdmk.comm.HtmlAdaptorServer", "Html", 21);
        setToolBarButton(1, 1, "com.sun.jdmk.comm.RmiConnectorServer", "Rmi", 23);
        setToolBarButton(1, 2, "com.sun.jdmk.comm.HttpConnectorServer", "Http", 17);
    }

    /**
     * Writes the settings and the toolbar tabs to the properties file in the user's home.
     */
    public static void savePreferences() {
        properties.setProperty("automanage", String.valueOf(automanage));
        properties.setProperty("automanagedeep", String.valueOf(automanagedeep));
        properties.setProperty("jdmk", String.valueOf(usingJDMK));
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                properties.store(out, "jam preferences");
            } finally {
                out.close();
            }
            System.out.println("Preferences saved in " + file);
        } catch (IOException e) {
            System.out.println("Unable to save preferences in " + file + " : " + e);
        }
    }
}
