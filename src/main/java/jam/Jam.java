/*
 * Builds a Swing desktop window for monitoring MBean servers. The constructor reads the devmode
 * and useconsole system properties and, behind a splash screen, creates the desktop pane, the
 * optional toolbar, browsers and preferences, the notification listener and the console. main puts
 * the panel in a frame with the menu bar from getMenuBar and calls postAdd, which attaches each
 * component to the desktop and connects to the cluster and master hosts named in system
 * properties; it then shows the frame and calls postAddAfterVisible, which sizes the server
 * frames. Every menu item goes through actionPerformed, which matches on the item's text. Remote
 * connections are built by reflection from a protocol string of http, https or rmi.
 */
package jam;

import com.sun.jdmk.Trace;
import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.ConnectorAddress;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.Serializable;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JInternalFrame.JDesktopIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import nhas.XNHASMasterMBeanServer;

import utils.Preferences;
import utils.Resources;
import utils.Utils;

public class Jam extends JPanel 
                    implements ActionListener,WindowListener,Serializable {
    private JFrame                      frame;
    /**
     * Local or aggregated server frame, set by loadView or the New MBeanServer menu item; it is
     * cast to JInternalFrame when sized, so every implementation used here must be one.
     */
    private XMBServerSkeleton           xmbeanServer;
    /**
     * Server frame for the master host, created in loadView; when present, postAddAfterVisible
     * leaves it iconified.
     */
    private XMBServerSkeleton           xmbeanMasterServer;
    private XNotificationListener       notificationListener;
    private XConsole                    console;
    private ClassBrowser                classBrowser;
    private XObjectBrowser              objectBrowser;
    private Preferences                 preferences;

    private ToolBar toolBar;
    private JDesktopPane                desktop;
    private SplashScreen splash;

    /**
     * Set only when the devmode property is exactly "true" (the check is case-sensitive); it gates
     * the toolbar, browsers, preferences and the extra menu items.
     */
    private boolean                     devMode = false;
    /**
     * Cleared only when useconsole is exactly "false"; every use of console is guarded by this
     * flag, and console stays null when it is cleared.
     */
    private boolean                     useConsole = true;

    /**
     * Height kept free below the server frames so the desktop icons along the bottom edge stay
     * visible.
     */
    private int iconHeight = 30;

/**
 * Creates a new Jam. 
 *
 */
   
    public Jam() {
        super(new BorderLayout());
        try {
            // An IOException from reading the trace properties is swallowed, and construction
            // carries on without trace setup.
            Trace.parseTraceProperties();
        } catch (IOException e) {

        }
        // The containsKey check comes first so that equals is only ever called on a value that is
        // present.
        if (System.getProperties().containsKey("devmode") &&
            System.getProperties().getProperty("devmode").equals("true")) {
            devMode = true;
        }

        if (System.getProperties().containsKey("useconsole") &&
            System.getProperties().getProperty("useconsole").equals("false")) {
            useConsole = false;
        }

        if (useConsole) {
       
        }
       
        // splash screen 
        setupScreen(this);
       
    }

/** 
 * Starts all components
 *
 */
  
    

    public void postAdd() {

        // Each component is attached in its own try block, so a failing component only prints a
        // message and the components after it still load.
        if (useConsole) {
            try {
                console.postAdd(getDesktopPane());
            } catch (Throwable e) {
                System.out.println("console error:"+e.toString());
            }
        }
        // The browsers and preferences are created only in dev mode (see setupScreen), so they are
        // attached only under the same flag.
        if (devMode) {
            try {
                objectBrowser.postAdd(getDesktopPane());
            } catch (Throwable e) {
                System.out.println("objectBrowser error:"+e.toString());
            }
            try {
                classBrowser.postAdd(getDesktopPane());
            } catch (Throwable e) {
                System.out.println("classBrowser error:"+e.toString());
            }
            try {
                preferences.postAdd(getDesktopPane());
            } catch (Throwable e) {
                System.out.println("preferences error:"+e.toString());
            }
        }

        try {
            notificationListener.postAdd(getDesktopPane());
        } catch (Throwable e) {
            System.out.println("notificationListener error:"+e.toString());
        }

        try {
             // Runs before loadView, so it lines up only the icons of frames that already exist on
             // the desktop.
             arrangeDesktopIcons();
        } catch (Throwable e) {
                System.out.println("arrangeDesktopIcons error:"+e.toString());
        }

        try {
            loadView();

        } catch (Throwable e) {
            System.out.println("An error occured while loading the cluster :"+e.toString());
        }
        if (useConsole) {
            console.setOutputStream(System.out);
        }
        // Closes the splash opened in setupScreen once every loading step has been tried.
        splash.hideSplash();
    }

/** 
 * Sizes and places the server frames once the window is visible
 *
 */
  
    public void postAddAfterVisible() {
        // The desktop has a real size only after layout, which is why main calls this method after
        // setVisible.
        Dimension clientSize = getDesktopPane().getSize();
        Dimension frameSize = null;
        if (xmbeanServer != null) {
            int h = (int) clientSize.getHeight();
            // Example: a desktop of 780 by 500 gives frames of 780 by 470, which leaves iconHeight
            // pixels free at the bottom.
            frameSize = new Dimension((int) clientSize.getWidth(),h-iconHeight);
            ((JInternalFrame) xmbeanServer).setSize(frameSize);
            ((JInternalFrame) xmbeanServer).setLocation(0,0);
        }
        if (xmbeanMasterServer != null) {
            // Reuses the size computed for the cluster frame, or computes the same size when there
            // is no cluster frame.
            if (frameSize == null) {
                int h = (int) clientSize.getHeight();
                frameSize = new Dimension((int) clientSize.getWidth(),h-iconHeight);
            }
            ((JInternalFrame) xmbeanMasterServer).setSize(frameSize);
            ((JInternalFrame) xmbeanMasterServer).setLocation(0,0);
        }

        // Both frames fill the same area, so iconifying the master frame leaves the cluster frame
        // in view; a veto of the iconify is ignored.
        if (xmbeanMasterServer != null) {
            try {
                ((JInternalFrame) xmbeanMasterServer).setIcon(true);
            } catch (PropertyVetoException e) {
                
            }
        } 
    }

    /**
     * Builds the components in order while advancing the splash progress. Any Throwable stops the
     * remaining steps, prints a stack trace and leaves the later fields null.
     */
    private void setupScreen(Container c) {
        try {

        /**
        *  Expiration control
        */
    
       expire();


        // The splash appears only after the expire check has passed; if the check fails, the
        // process has already exited.
        splash = new SplashScreen(Resources.splashIcon,"Loading");
        splash.showSplash();
        
        c.setLayout(new BorderLayout());
           
        splash.setText("Loading desktop",20);
        // Stored in desktop, which getDesktopPane returns to every postAdd call and to the
        // frame-layout methods.
        c.add(desktop = new JDesktopPane(), BorderLayout.CENTER);
        if (devMode) {

            splash.setText("Loading toolbars",40);
            // getToolbar also stores the new toolbar in toolBar, which savePreferences reads.
            Component toolbar = getToolbar();
            c.add(toolbar,BorderLayout.NORTH);

            splash.setText("Loading class browser",50);
            classBrowser = new          ClassBrowser(this);
            splash.setText("Loading object browser",60);
            objectBrowser = new         XObjectBrowser();
            splash.setText("Loading preferences",80);
            preferences = new           Preferences();
        }


        splash.setText("Loading notification listener",90);
        notificationListener = new  XNotificationListener();
        if (useConsole) {
            splash.setText("Loading console",100);
            console = new               XConsole();
        }

        } catch (Throwable e) {
            System.out.println("Something nasty happened..");
            e.printStackTrace( );
        }

    }
 
/**
 * Connects to the cluster and master hosts given in the system properties
 */

    private void loadView() {

       

        System.out.println();

        // cluster.hosts holds a comma-separated host list; the protocol defaults to http and the
        // port to 8081.
        if (System.getProperties().containsKey("cluster.hosts")) {

            String hosts = System.getProperties().getProperty("cluster.hosts");
            String protocol = "http";
            int port = 8081;
            if (System.getProperties().containsKey("cluster.protocol")) {
                protocol = System.getProperties().getProperty("cluster.protocol");
                // Any value other than http or rmi falls back to http, so https cannot be chosen
                // through this property.
                if (!protocol.equals("http") && !protocol.equals("rmi")) {
                    protocol = "http";
                }
            }

            if (System.getProperties().containsKey("cluster.port")) {
                try {
                    // A port that does not parse as an integer keeps 8081.
                    port = Integer.parseInt(System.getProperties().getProperty("cluster.port"));
                } catch (NumberFormatException e) {
                    
                }
            }

            // Example: "a,,b" yields hosts a and b, because StringTokenizer skips empty fields;
            // all hosts share the one port.
            StringTokenizer st = new StringTokenizer(hosts,",");

            ArrayList hl = new ArrayList(st.countTokens());

            while (st.hasMoreTokens()) {
                String h = st.nextToken();
                if (h.length() > 0) {
                    hl.add(new Address(h,port));
                }
            }

            // With no hosts, no aggregated server is created and xmbeanServer keeps its earlier
            // value.
            if (hl.size() > 0) {
                splash.setText("Loading cluster",100);
                System.out.println("\nTrying to connect to cluster "+hl+" with "+protocol+" protocol on port "+port);

                try {
                    // A failure only prints a stack trace, and loading goes on to the master host.
                    xmbeanServer = newAggregatedMBeanServer(protocol,hl,null,null,null);  
           
                } catch (Throwable e) {
                    
                    e.printStackTrace();
                }
            }        
        } 

        System.out.println();

        if (System.getProperties().containsKey("master.host")) {

             
            String host = System.getProperties().getProperty("master.host");
    
            // An empty master.host ends loadView here, without any master connection.
            if (host.length() == 0) {
                return;
            }
            // The master host always uses http, because no property is read for its protocol.
            String protocol = "http";
            int port = 8081;
           

            if (System.getProperties().containsKey("master.port")) {
                try {
                    port = Integer.parseInt(System.getProperties().getProperty("master.port"));
                } catch (NumberFormatException e) {
                    
                }
            }
            Address h = new Address(host,port);
            splash.setText("Loading master",100);
            // The current tree class is saved, replaced while the master server is built, and
            // restored in finally, so later servers get the earlier value even if construction
            // throws.
            String saveTree = System.getProperty("jam.tree.class","jam.XTree");
            // The tree must be different
            System.setProperty("jam.tree.class","nhas.XNHASMasterTree");
            System.out.println("\nTrying to connect to master host ["+h+"] with "+protocol+" protocol on port "+port);
             
            try {
                    
                // The null credentials and name are replaced inside newConnectorAddress with empty
                // strings and the default RMI service name.
                ConnectorAddress ca = newConnectorAddress(protocol, h , null,null,null);
    
                xmbeanMasterServer = new XNHASMasterMBeanServer(this,ca);  
           
            } catch (Throwable e) {
                    e.printStackTrace();
            } finally {
                System.setProperty("jam.tree.class",saveTree);
            }
        } 
        
    }

/** 
 * Check if it's time to exit.
 *
 */

    private static void expire() {
        // Treats Preferences.dongle as milliseconds for a Date. Once the current time is past it,
        // Utils.expire runs and the process exits with status 0.
        if ((new Date()).after(new Date(Preferences.dongle))) {
            Utils.expire();
            exit();
        }
       
    }

/** 
 * Gets the toolbar pane
 *
 */
   
    public Component getToolbar() {
        // Each call creates a new ToolBar and replaces the one held in toolBar.
        toolBar = new ToolBar(this,3);
        return toolBar;
    }
  
    public void addObject(Object o) {
        // Ignores null objects, and ignores every object when the object browser was not created,
        // as outside dev mode.
        if (o != null && objectBrowser != null) {
            objectBrowser.addXObject(new XObject(o));
        }
    }

    public void createMBean(Class c) {
        try {
            // The dialog runs later on the event queue. If xmbeanServer is not an XMBeanServer,
            // the ClassCastException is caught here and shown in the error dialog.
            EventQueue.invokeLater(new CreateMBeanDialog((XMBeanServer) xmbeanServer,c));
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,e.getMessage(),"Problem creating MBean",
                                JOptionPane.ERROR_MESSAGE);
        }
    }

    public void createObject(Class c) {
        try {
            new CreateObjectDialog(objectBrowser,c);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,e.getMessage(),"Problem creating Object",
                                JOptionPane.ERROR_MESSAGE);
        }
    }

/** 
 * Saves all the preference for this Jam 
 *
 */
   
    private void savePreferences() {
        // Clears the toolbar preferences first so that only the current tabs are recorded, each
        // with its title, index and contents, before the preferences are written.
        Preferences.clearToolBarPreferences();
        for (int i=0;i<toolBar.getTabCount();i++) {
            Preferences.chargeToolBarPreferences(toolBar.getTitleAt(i),i,(Container) toolBar.getComponentAt(i));
        }
      
        Preferences.savePreferences();
    }
    
    private XMBServerSkeleton newMBeanServer() {
        // Assigns xmbeanServer here, and actionPerformed assigns the same returned value again.
        xmbeanServer = new XMBeanServer(this);
        return xmbeanServer;
    }
    private XMBServerSkeleton newAggregatedMBeanServer (String protocol,ArrayList hosts, String user,String password,String name) throws Exception {
            
        // Builds one connector address per host, in list order, all with the same protocol and
        // credentials.
        ArrayList cas = new ArrayList(hosts.size());
        for (int i=0;i<hosts.size();i++) {
            cas.add(newConnectorAddress(protocol,(Address) hosts.get(i),user,password,name)); 
        }

        // The class can be set by a system property; it needs a public constructor that takes this
        // object's runtime class and an ArrayList.
        String classname = System.getProperty("jam.server.aggregated.class","jam.XAggregatedMBeanServer");

        Class[] constr = new Class[]{getClass(),Class.forName("java.util.ArrayList")};

        XMBServerSkeleton newServer = null;
        try   {
            Class clas = Class.forName(classname);
       
            newServer = (XMBServerSkeleton) clas.getConstructor(constr).newInstance(new Object[]{this,cas});
        } catch (Throwable t) {
            // Any failure with the configured class, including a missing constructor, falls back
            // to jam.XAggregatedMBeanServer; if that fails as well, the exception goes to the
            // caller.
            System.out.println("Unable to load aggregated mbean server : "+classname+" (using jam.XAggregatedMBeanServer instead");
            Class clas = Class.forName("jam.XAggregatedMBeanServer");
       
            newServer = (XMBServerSkeleton) clas.getConstructor(constr).newInstance(new Object[]{this,cas});
        }

    
        newServer.setVisible(true);
  
        return newServer;
    }
    private XMBServerSkeleton newRemoteMBeanServer(String protocol,Address server, 
                                        String username,String password, String name) throws Exception {
        ConnectorAddress ca = newConnectorAddress(protocol,server,username,password,name);
    
    
        Class[] constr = new Class[]{getClass(),Class.forName("com.sun.jdmk.comm.ConnectorAddress")};
       
        // The new frame is shown but stored in no field, so closing it is left to the frame
        // itself.
        Class clas = Class.forName("jam.XRemoteMBeanServer");
       
        XMBServerSkeleton newServer = (XMBServerSkeleton) clas.getConstructor(constr).newInstance(new Object[]{this,ca});
        newServer.setVisible(true);
  
        return newServer;
    }
    private ConnectorAddress newConnectorAddress(String protocol, Address h , 
                        String username,String password, String name) throws Exception {
        Object c = null;
        // Null credentials become empty strings, and a null service name becomes
        // name=RmiConnectorServer.
        if (password==null) {
            password="";
        }
        if (username==null) {
            username="";
        }
        if (name==null) {
            name="name=RmiConnectorServer";
        }

        String host = h.getHost();
        int port = h.getPort();
        // Each protocol loads its connector class by name and calls a three-argument constructor:
        // http and https pass an AuthInfo, and rmi passes the service name. The port is boxed as
        // an Integer for newInstance.
        if (protocol.equals("http")) {
            Class clas = Class.forName("com.sun.jdmk.comm.HttpConnectorAddress");
            Class[] constr = new Class[]{Class.forName("java.lang.String"),int.class,Class.forName("com.sun.jdmk.comm.AuthInfo")};
            c = clas.
                    getConstructor(constr).newInstance(new Object[]{host,new Integer(port),
                                            new AuthInfo(username,password)});


        }
        if (protocol.equals("https")) {
            Class clas = Class.forName("com.sun.jdmk.comm.HttpsConnectorAddress");
            Class[] constr = new Class[]{Class.forName("java.lang.String"),int.class,Class.forName("com.sun.jdmk.comm.AuthInfo")};
            c = clas.
                    getConstructor(constr).newInstance(new Object[]{host,new Integer(port),
                                            new AuthInfo(username,password)});

        }
        if (protocol.equals("rmi")) {
            Class clas = Class.forName("com.sun.jdmk.comm.RmiConnectorAddress");
            Class[] constr = new Class[]{Class.forName("java.lang.String"),int.class,Class.forName("java.lang.String")};
            c = clas.
                    getConstructor(constr).newInstance(new Object[]{host,new Integer(port),
                                            name});
            

        } 
        // Any other protocol string matches no branch, so null is returned.
        return (ConnectorAddress) c;
    }

    public void createRemoteMBeanServer(String protocol) {
         
       

        JTextComponent hostEdit = null;
        JTextComponent portEdit = null;
        JTextComponent usernameEdit = null;
        JTextComponent passwordEdit = null;
        JTextComponent nameEdit = null;
       
        // Starts with host and port rows; the grid grows to 3 rows for rmi, or 4 rows for http and
        // https, as the extra rows are added.
        JPanel panel = new JPanel(new GridLayout(2,1));

        JPanel subPanel = null;
        subPanel = new JPanel(new BorderLayout());
        subPanel.add(new JLabel("Host name",SwingConstants.CENTER), BorderLayout.WEST);
        subPanel.add(hostEdit = new JTextField(), BorderLayout.CENTER);
        panel.add(subPanel);
        subPanel = new JPanel(new BorderLayout());
        subPanel.add(new JLabel("Port number",SwingConstants.CENTER), BorderLayout.WEST);
        subPanel.add(portEdit = new JTextField(), BorderLayout.CENTER);
        panel.add(subPanel);

        if (protocol.equals("rmi")) {
            // Default ports are 1099 for rmi, 8081 for http and 8084 for https; the user can edit
            // them before confirming.
            portEdit.setText("1099");
            panel.setLayout(new GridLayout(3,1));
            subPanel = new JPanel(new BorderLayout());
            subPanel.add(new JLabel("Service Name",SwingConstants.CENTER), BorderLayout.WEST);
            subPanel.add(nameEdit = new JTextField("name=RmiConnectorServer"), BorderLayout.CENTER);
            panel.add(subPanel);
        } 

        if (protocol.equals("http")) {
            portEdit.setText("8081");
        }
        if (protocol.equals("https")) {
            portEdit.setText("8084");
        }

        if (protocol.equals("http") || protocol.equals("https")) {
            panel.setLayout(new GridLayout(4,1));
            subPanel = new JPanel(new BorderLayout());
            subPanel.add(new JLabel("User name",SwingConstants.CENTER), BorderLayout.WEST);
            subPanel.add(usernameEdit = new JTextField(), BorderLayout.CENTER);
            panel.add(subPanel);
            subPanel = new JPanel(new BorderLayout());
            subPanel.add(new JLabel("Password",SwingConstants.CENTER), BorderLayout.WEST);
            subPanel.add(passwordEdit = new JPasswordField(), BorderLayout.CENTER);
            panel.add(subPanel);
            panel.doLayout();
        } 

        // Cancel or closing the dialog does nothing.
        if (JOptionPane.showConfirmDialog(this,panel, "Connect to Remote ("+protocol+")", 
                                                        JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            try {
                // A port that is not a number ends in the dialog below.
                Address h = new Address(hostEdit.getText(), Integer.parseInt(portEdit.getText()));
                // Reads only the fields built for the chosen protocol: user name and password for
                // http and https, the service name for rmi.
                if (protocol.equals("http")) {
                    newRemoteMBeanServer("http",h, usernameEdit.getText(),new String(((JPasswordField) passwordEdit).getPassword()),null);
                }
                if (protocol.equals("https")) {
                    newRemoteMBeanServer("https",h, usernameEdit.getText(),new String(((JPasswordField) passwordEdit).getPassword()),null);
                }
                if (protocol.equals("rmi")) {
                        newRemoteMBeanServer("rmi",h,null,null,nameEdit.getText());
                } 
            } catch (Throwable ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this,ex.getMessage(),"Problem connecting",
                                JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Host and port pair; toString returns only the host, which is what loadView prints for the
     * cluster list.
     */
    static public class Address {
        private String host;
        private int port;

        public String getHost() {
            return host;
        }
        public int getPort() {
            return port;
        }
        public Address(String host, int port) {
            this.host = host;
            this.port = port;
        }
        public String toString() {
            return host;
        }
    }

/** 
 * Builds the menu bar 
 *
 */

    public JMenuBar getMenuBar() {
        JMenuBar menubar = new JMenuBar();
        AbstractButton button;
        // actionPerformed matches each item's exact text, so renaming an item here needs the same
        // change there.
        JMenu Menu = new JMenu("File");
        if (devMode) {
       
            button = new JMenuItem("New MBeanServer",Resources.getSmallIcon(27)); Menu.add(button);
            button.addActionListener(this);

            Menu.addSeparator();
       
            button = new JMenuItem("Save preferences", Resources.getIcon(28)); Menu.add(button);
            button.addActionListener(this);
            Menu.addSeparator();
       
        }

        button = new JMenuItem("Connect to remote (rmi)", Resources.getSmallIcon(13)); Menu.add(button);
        button.addActionListener(this);
       
        button = new JMenuItem("Connect to remote (http)",Resources.getSmallIcon(9)); Menu.add(button);
        button.addActionListener(this);
       
        if (devMode) { 
            button = new JMenuItem("Connect to remote (https)",Resources.getSmallIcon(11)); Menu.add(button);
            button.addActionListener(this);
        }
       
        menubar.add(Menu);

        Menu.addSeparator();
       
        button = new JMenuItem("Exit");  Menu.add(button);
        button.addActionListener(this);
       
        menubar.add(Menu);
       
        if (devMode) {
            Menu = new JMenu("Edit");
            button = new JMenuItem("Preferences");  Menu.add(button);
            button.addActionListener(this);
            menubar.add(Menu);

            Menu = new JMenu("Window");
            button = new JMenuItem("Tile");  Menu.add(button);
            button.addActionListener(this);
            menubar.add(Menu);
        } else {
            // Outside dev mode the Window menu holds only the check boxes added below.
            Menu = new JMenu("Window");
            menubar.add(Menu);
        }

        // Show or hide the frames, which all start shown.
        if (useConsole) {
            button = new JCheckBoxMenuItem("Console", true);  Menu.add(button);
            button.addActionListener(this);
        }
        button = new JCheckBoxMenuItem("Notifications browser", true);  Menu.add(button);
        button.addActionListener(this);
        if (devMode) {
            button = new JCheckBoxMenuItem("Object browser", true);  Menu.add(button);
            button.addActionListener(this);
            button = new JCheckBoxMenuItem("Class browser", true);  Menu.add(button);
            button.addActionListener(this);
        }

        Menu = new JMenu("Help");
        button = new JMenuItem("About");  Menu.add(button);
        button.addActionListener(this);
        menubar.add(Menu);
        return menubar;
    }

/** 
 * Returns the desktop pane
 *
 */
     
    public JDesktopPane getDesktopPane() {
        return desktop;
    }

/** 
 * Edit the preferences
 *
 */
   
    private void editPreferences() {
        preferences.setVisible(true);
    }

/** 
 * Closes the application.
 *
 */
 
    private static void exit() {
        System.exit(0);
    }

    private void tileDesktop() {
         
        JInternalFrame frames[] = getDesktopPane().getAllFrames();
        int len = frames.length;
        if (len == 0) {
            return;
        }
       
        // Picks the smallest near-square grid that holds all frames. Example: 5 frames gives rows
        // 2 from the square root; cols becomes 3 because 4 < 5, and 6 >= 5 keeps rows at 2. With 7
        // frames, 6 < 7 also raises rows to 3.
        int rows = (int) Math.sqrt(len);
        int cols = rows;
        if (rows*cols < len) { cols++;
        if (rows*cols < len) { rows++;
        }}
       
        Dimension clientSize = getDesktopPane().getSize();
        // Integer division can leave a few pixels unused at the right and bottom edges.
        int w = clientSize.width / cols;
        int h = clientSize.height / rows;
        int x = 0;
        int y = 0;

        for (int row = 0; row < rows; row++) {
           
            for (int col = 0; col < cols; col++) {
              // Cells after the last frame in the final row stay empty.
              if (row * cols + col < len) {
                 JInternalFrame f = frames[row * cols + col];
                 // Iconified frames are restored first so the resize applies to the visible frame;
                 // a veto only prints a stack trace.
                 if (!f.isClosed() && f.isIcon( )) {
                     try { f.setIcon( false);
                     } catch (PropertyVetoException e) {
                         e.printStackTrace();
                     }
                 }
                 getDesktopPane().getDesktopManager().resizeFrame(f,x, y, w, h);
                 x += w;
             }
           }
              y += h;
              x = 0;
           }
    }

    private void arrangeDesktopIcons() {
           
        JInternalFrame frames[] = getDesktopPane().getAllFrames();
       
        // make our own copy of the array, with only those icons in it.
        ArrayList icons = new ArrayList(frames.length);
       
        // Collects only iconified frames, in getAllFrames order.
        for (int i=0; i<frames.length; i++) {
            if (frames[i].isIcon()) {
                icons.add(frames[i]);
            }
        }

        int len = icons.size();
        if (len == 0) {
            return;
        }
       
        Dimension clientSize = getDesktopPane().getSize();
        JDesktopIcon lasticon = ((JInternalFrame) icons.get(0)).getDesktopIcon();
        Point icon1 = lasticon.getLocation();
        // The first icon goes to the bottom-left corner, its top at the desktop height minus the
        // icon's own height.
        icon1.y = clientSize.height-lasticon.getHeight();
      
        lasticon.setLocation(0,icon1.y);

        for (int i=1; i<icons.size(); i++) {
            // Each later visible icon is placed just to the right of the last one placed, on the
            // same row; hidden frames are skipped and do not move the position. Example: icons 160
            // wide land at x 0, 160 and 320.
            if (((JInternalFrame) icons.get(i)).isVisible()) {
                JDesktopIcon icon2 = ((JInternalFrame) icons.get(i)).getDesktopIcon();
                Point loc1 = icon2.getLocation();
                loc1.y = lasticon.getLocation().y;
                loc1.x = lasticon.getLocation().x + lasticon.getSize().width;
                icon2.setLocation(loc1);
                lasticon = icon2;
            }
       }
    }

    public void actionPerformed(ActionEvent e) {
         
        // Only menu items are handled, and dispatch is by exact label text; check-box items pass
        // their new selected state on as the visibility of their frame.
        if (e.getSource() instanceof JMenuItem) {

            if (((JMenuItem) e.getSource()).getText().equals("New MBeanServer")) 
                {xmbeanServer=newMBeanServer();

            } else if (((JMenuItem) e.getSource()).getText().equals("Save preferences")) 
                {savePreferences();

            } else if (((JMenuItem) e.getSource()).getText().equals("Connect to remote (rmi)")) 
                {createRemoteMBeanServer("rmi");

            } else if (((JMenuItem) e.getSource()).getText().equals("Connect to remote (http)")) 
                {createRemoteMBeanServer("http");

            } else if (((JMenuItem) e.getSource()).getText().equals("Connect to remote (https)")) 
                {createRemoteMBeanServer("https");


            } else if (((JMenuItem) e.getSource()).getText().equals("Class browser")) 
                {classBrowser.setVisible(((JMenuItem) e.getSource()).isSelected());

            } else if (((JMenuItem) e.getSource()).getText().equals("Console")) 
                {console.setVisible(((JMenuItem) e.getSource()).isSelected());

            } else if (((JMenuItem) e.getSource()).getText().equals("Object browser")) 
                {objectBrowser.setVisible(((JMenuItem) e.getSource()).isSelected());

            } else if (((JMenuItem) e.getSource()).getText().equals("Notifications browser")) 
                {notificationListener.setVisible(((JMenuItem) e.getSource()).isSelected());

            } else if (((JMenuItem) e.getSource()).getText().equals("Preferences")) 
                {editPreferences();

            } else if (((JMenuItem) e.getSource()).getText().equals("Exit")) 
                {exit();

            } else if (((JMenuItem) e.getSource()).getText().equals("About")) 
                {new AboutDialog();
              
            } else if (((JMenuItem) e.getSource()).getText().equals("Tile")) 
                {tileDesktop();
            

            }
        } 
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
        // Closing or disposing the main window ends the process.
        exit();
    }

    public void windowClosing(WindowEvent e) {
        exit();
    }

    public void windowOpened(WindowEvent e) {
    }

    private void loadSSL() {

        String domainSecurityProvider = System.getProperty("jam.security.provider.classname","com.sun.net.ssl.internal.ssl.Provider");

      try {
            Security.addProvider((Provider) Class.forName(domainSecurityProvider).newInstance());
            System.out.println("Added Security Provider " + domainSecurityProvider);
      } catch( Throwable t ) {
          System.out.println("Could not load security provider (" + domainSecurityProvider + ")");
      }
      
    }

/** 
 * Where all starts. The main method...
 *
 */
  
    public static final void main(String argv[]) {

        // The constructor already shows the splash and builds the components.
        Jam jam = new Jam();
        
        JFrame frame = new JFrame();
        frame.getContentPane().add(jam);
        frame.setTitle("NHAS 2.0 - Graphical Monitoring Interface  1.0");
        frame.addWindowListener(jam);
        frame.setJMenuBar(jam.getMenuBar());

        // pack lays out the frame, then the size is fixed at 800 by 600.
        frame.pack();
        frame.setSize(800,600);
       

        // postAdd runs before the frame is shown, so components and connections are in place when
        // it appears.
        jam.postAdd();

        frame.setVisible(true);
        
        
        // Must come after setVisible, because it sizes the server frames from the desktop's
        // laid-out size.
        jam.postAddAfterVisible();

    }
}
