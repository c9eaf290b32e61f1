/*
 * Shows the MBeans of one MBean server as a tree beside a detail sheet, inside an internal frame
 * on the parent's desktop. From here the user can add services, adaptors and cascading agents,
 * unregister selected MBeans, and drag MBeans out or drop objects in. The constructor builds the
 * window and adds it to the desktop. setupJDMK then subscribes to the server delegate, stores the
 * server, fills the tree from a name query and installs the menu bar; after that,
 * handleNotification keeps the tree in step with registrations and unregistrations. The menu items
 * and the Unregister button all reach actionPerformed, which dispatches on the label text, so
 * labels and the strings matched there must stay identical.
 */
package jam;

import com.sun.jdmk.comm.AuthInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerNotification;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import utils.Preferences;
import utils.Resources;
import utils.Utils;

import widgets.ThreadDialog;

/**
 * The frame is its own listener for drag gestures, drops, drag-source events, frame events, menu
 * actions and server notifications, so all handlers share the fields below. The XMBServerSkeleton
 * methods are implemented in this class by returning null or false, or by doing nothing, except
 * invoke.
 */
public class XMBSImplementation extends JInternalFrame implements 
						  DragGestureListener,
						  DropTargetListener,
						  DragSourceListener,
						  InternalFrameListener,
						  XMBServerSkeleton,
						  ActionListener,
						  NotificationListener,
						  Serializable {

  /**
   * Tree of MBean nodes, built in setupWindow from the class named by jam.tree.class. The sheet
   * listens to it, and selection, drag and drop all read from it.
   */
  private XMBeanTree beanTree ;

  /**
   * Server whose MBeans are shown; null until setXMBeanServer runs. unregister, invoke and
   * handleNotification all use it.
   */
  private XMBServerSkeleton mbeanServer ;
  /**
   * Created in setupWindow and used by dragGestureRecognized to start drags from the tree.
   */
  private DragSource dragSource ;
  /**
   * Makes the whole frame a drop target whose events arrive at drop.
   */
  private DropTarget dropTarget ;
  private Jam parent ;

  /**
   * Titled border around the main panel; it starts with an empty title, and setMBeanServerID
   * replaces that title.
   */
  private TitledBorder mbeanServerID ;
  /**
   * Set to true when the frame starts closing.
   */
  private boolean interrupted ;

  // ----------------- Public methods --------------------

  public XMBSImplementation(String name, 
			    Jam p,
			    Color bgColor,
			    Color fgColor) {

    // call super constructor

    super(name, true, true, true, true) ;

    // parent must be set before setupWindow, because setupWindow ends by adding this frame to
    // parent.getDesktopPane().
    parent = p ;
    setupWindow(bgColor, fgColor) ;
    // Runs after the window is built and shown, so the frame may briefly appear before the process
    // exits.
    expire() ;
  }

  /**
   * Compares the current time with the Date built from Preferences.dongle; once that moment has
   * passed, Utils.expire runs and the JVM exits with status 0.
   */
  private static void expire() {
    if (new Date().after(new Date(Preferences.dongle))) {
      Utils.expire() ;
      System.exit(0) ;
    }
  }

  /**
   * The server is stored before the view is rebuilt, so later notifications and actions use the
   * same server that filled the tree.
   */
  public void setXMBeanServer(XMBServerSkeleton bs) {
    mbeanServer = bs ; 
    synchroniseMBeanServerView(bs) ;

  }

  public void setupJDMK(XMBServerSkeleton bs) {
    try {
      // The standard name of the JMX server delegate, which emits an MBeanServerNotification for
      // each registration and unregistration; handleNotification consumes them.
      ObjectName delegateObjectName = new 
	ObjectName("JMImplementation:type=MBeanServerDelegate") ;
      // Subscribing before setXMBeanServer takes its snapshot means registrations made after the
      // query still reach handleNotification.
      bs.addNotificationListener(delegateObjectName,this,null,null) ;  

      setXMBeanServer(bs) ;
      // Only a local server, which sets itself up here, gets the services and adaptors menus.
      addMenuBar(this) ;
    } catch (Exception e) {
      // A failure at any step skips the remaining steps, including the menu bar, and is reported
      // in a modal dialog.
      e.printStackTrace() ;
      JOptionPane.showMessageDialog (this,
				     e.getMessage(),
				     "Problem setting up MBeanServer :\n" +
				     e.toString(),
				     JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Called from internalFrameClosing between hiding the frame and disposing of it; in this class
   * the body is empty.
   */
  public void cleanupJDMK() {

  }

  public Jam getJamParent() {
    return parent ;
  }

  // ---------------------------------------------------
  // ---------------------------------------------------
  //  Private methods
  // ---------------------------------------------------
  // ---------------------------------------------------

  private void addMenuBar(JInternalFrame f) {
    // Preferences.usingJDMK() chooses between the JDMK menu set and the smaller plain JMX set;
    // both end with the Selection menu.
    if (Preferences.usingJDMK()) {
      addJDMKMenuBar(f) ;
    } else {
      addJMXMenuBar(f) ;
    }
  }

  /**
   * Builds Services (Cascading, Timer, Discovery, Monitor), Adaptors and Selection. Each item
   * registers this frame as its listener, and its label is the key actionPerformed matches on.
   */
  private void addJDMKMenuBar(JInternalFrame f) {
    JMenuBar mb = new JMenuBar() ;
    JMenuItem item ;
    JMenu subMenu ;

    JMenu servicesMenu = new JMenu("Services");
    JMenu adaptorsMenu = new JMenu("Adaptors");

    JMenu cascadingMenu = new JMenu("Cascading") ;
    // Each cascading item leads to addCacadingService with the protocol word rmi, http or https.
    item = new JMenuItem("Cascade over rmi", Resources.getSmallIcon(13)) ;
    item.addActionListener(this) ;
    cascadingMenu.add(item) ;
    item = new JMenuItem("Cascade over http", Resources.getSmallIcon(9)) ;
    item.addActionListener(this) ;
    cascadingMenu.add(item) ;
    item = new JMenuItem("Cascade over https", Resources.getSmallIcon(11)) ;
    item.addActionListener(this) ;
    cascadingMenu.add(item) ;
    servicesMenu.add(cascadingMenu) ;

    JMenu timerMenu = new JMenu("Timer") ;
    item = new JMenuItem("Add timer mbean", Resources.getSmallIcon(2)) ;
    item.addActionListener(this) ;
    timerMenu.add(item) ;
    servicesMenu.add(timerMenu) ;

    JMenu discoveryMenu = new JMenu("Discovery") ;
    // The three discovery items lead to addGenericResponder, which receives the simple class name
    // taken from the label.
    item = new JMenuItem("Add DiscoveryResponder mbean", Resources.getSmallIcon(2)) ;
    item.addActionListener(this) ;
    discoveryMenu.add(item) ;
    item = new JMenuItem("Add DiscoveryMonitor mbean", Resources.getSmallIcon(2)) ;
    item.addActionListener(this) ;
    discoveryMenu.add(item) ;
    item = new JMenuItem("Add DiscoveryClient mbean", Resources.getSmallIcon(7)) ;
    item.addActionListener(this) ;
    discoveryMenu.add(item) ;
    servicesMenu.add(discoveryMenu) ;

    JMenu monitorMenu = new JMenu("Monitor") ;
    item = new JMenuItem("Add counter monitor", Resources.getSmallIcon(2)) ;
    item.addActionListener(this) ;
    monitorMenu.add(item) ;
    item = new JMenuItem("Add gauge monitor", Resources.getSmallIcon(2)) ;
    item.addActionListener(this) ;
    monitorMenu.add(item) ;
    item = new JMenuItem("Add string monitor", Resources.getSmallIcon(2)) ;
    item.addActionListener(this) ;
    monitorMenu.add(item) ;
    servicesMenu.add(monitorMenu) ;

    // next menu (services)
    mb.add(servicesMenu) ;

    // In both menu sets this item calls addDefaultAdaptors, which itself checks usingJDMK to
    // decide how many adaptors to create.
    item = new JMenuItem("Add all default adaptors", Resources.getSmallIcon(15)) ;
    item.addActionListener(this) ;
    adaptorsMenu.add(item) ;

    subMenu = new JMenu("Add specific adaptor") ;
    item = new JMenuItem("Add html adaptor", Resources.getSmallIcon(21)) ;
    item.addActionListener(this) ;
    subMenu.add(item) ;
    item = new JMenuItem("Add rmi adaptor", Resources.getSmallIcon(23)) ;
    item.addActionListener(this) ;
    subMenu.add(item) ;
    item = new JMenuItem("Add http adaptor", Resources.getSmallIcon(17)) ;
    item.addActionListener(this) ;
    subMenu.add(item) ;
    item = new JMenuItem("Add https adaptor", Resources.getSmallIcon(19)) ;
    item.addActionListener(this) ;
    subMenu.add(item) ;
    item = new JMenuItem("Add snmp adaptor", Resources.getSmallIcon(25)) ;
    item.addActionListener(this) ;
    subMenu.add(item) ;
    adaptorsMenu.add(subMenu) ;

    // next menu (adaptors)
    mb.add(adaptorsMenu) ;

    // and now the last 'classical' menu
    addCommonMenu(mb) ;

    // Replaces any menu bar the frame already has.
    f.setJMenuBar(mb) ;
  }

  /**
   * The JMX set has no Cascading or Discovery menus, and its specific-adaptor submenu offers only
   * the html adaptor.
   */
  private void addJMXMenuBar(JInternalFrame f) {
    JMenuBar mb = new JMenuBar() ;
    JMenuItem item ;
    JMenu subMenu ;

    JMenu servicesMenu = new JMenu("Services");
    JMenu adaptorsMenu = new JMenu("Adaptors");

    JMenu timerMenu = new JMenu("Timer") ;
    item = new JMenuItem("Add timer mbean", Resources.getSmallIcon(2)) ;
    item.addActionListener(this) ;
    timerMenu.add(item) ;
    servicesMenu.add(timerMenu) ;

    JMenu monitorMenu = new JMenu("Monitor") ;
    item = new JMenuItem("Add counter monitor", Resources.getSmallIcon(2)) ;
    item.addActionListener(this) ;
    monitorMenu.add(item) ;
    item = new JMenuItem("Add gauge monitor", Resources.getSmallIcon(2)) ;
    item.addActionListener(this) ;
    monitorMenu.add(item) ;
    item = new JMenuItem("Add string monitor", Resources.getSmallIcon(2)) ;
    item.addActionListener(this) ;
    monitorMenu.add(item) ;
    servicesMenu.add(monitorMenu) ;

    // next menu (services)
    mb.add(servicesMenu) ;

    item = new JMenuItem("Add all default adaptors", Resources.getSmallIcon(15)) ;
    item.addActionListener(this) ;
    adaptorsMenu.add(item) ;

    subMenu = new JMenu("Add specific adaptor") ;
    item = new JMenuItem("Add html adaptor", Resources.getSmallIcon(21)) ;
    item.addActionListener(this) ;
    subMenu.add(item) ;
    adaptorsMenu.add(subMenu) ;

    // next menu (adaptors)
    mb.add(adaptorsMenu) ;

    // and now the last 'classical' menu
    addCommonMenu(mb) ;

    f.setJMenuBar(mb) ;
  }

  /**
   * Adds the Selection menu, whose two items, without icons, call selectAll and invertSelection
   * through actionPerformed.
   */
  private void addCommonMenu(JMenuBar mb) {
    JMenuItem item ;

    // another 'classical' menu
    JMenu selectionMenu = new JMenu("Selection") ;
    item = new JMenuItem("Select all") ;
    item.addActionListener(this) ;
    selectionMenu.add(item) ;
    item = new JMenuItem("Invert selection") ;
    item.addActionListener(this) ;
    selectionMenu.add(item) ;

    mb.add(selectionMenu) ;
  }

  public void setVisible(boolean b) {
    super.setVisible(b) ;
  }

  /**
   * mbeanServerID is created in setupWindow, so this is valid once the constructor has returned.
   */
  public void setMBeanServerID(String id) {
    mbeanServerID.setTitle(id);
  }

  /**
   * Lays out a main panel with a titled border, a horizontal split with the tree on the left and
   * the sheet on the right, and an Unregister button below. It then wires drag and drop, sizes,
   * places and shows the frame, and adds it to the parent's desktop.
   */
  private void setupWindow(Color bgColor, Color fgColor) {
    JPanel mainPanel ;
    JScrollPane treeScroll ;
    JPanel treeContainer ;
    JSplitPane splitPane ;
    String treeClass ;
    String treeRendererClass ; 
    XSheet xsheet = null ;
    String xsheetClassName ;

    mainPanel = new JPanel(new BorderLayout()) ;  

    mainPanel.setBackground(bgColor) ;
    mainPanel.setForeground(fgColor) ;
    getContentPane().add(mainPanel) ;

    // create a titled border
    mbeanServerID = 
      BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "") ;
    mbeanServerID.setTitleColor(fgColor) ;
    // tell to the main panel that's it's the border
    mainPanel.setBorder(mbeanServerID) ;

    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT) ;

    treeContainer = new JPanel(new BorderLayout()) ;

    // The three components loaded here can be overriden 
    // with the following system properties :
    // jam.tree.class (must extend XMBeanTree)
    // jam.tree.renderer.class (must extend DefaultTreeCellRenderer)
    // jam.xsheet.class (must extend XSheet, with an XMBeanTree constructor)
    treeClass = System.getProperty("jam.tree.class","jam.XTree") ; 
    // Each of these property lookups falls back to the named jam class when the property is unset.
    treeRendererClass = 
      System.getProperty("jam.tree.renderer.class","jam.XTreeRenderer");

    // newInstance needs a public no-argument constructor. Any Throwable, including a missing class
    // or a ClassCastException from a class that is not an XMBeanTree, lands in the fallback.
    try {
      this.beanTree = (XMBeanTree) Class.forName(treeClass).newInstance() ;
    } catch (Throwable t) {
      // Only for this tree class is a load failure fatal: the process exits with status -1 instead
      // of falling back to XTree.
      if (treeClass.equals("nhas.XNHASTree")) {
	System.out.println("Failed to load tree :" + 
			   treeClass + 
			   " , please verify that you have set the good nha_jar path in your script.") ;
	System.out.println("Can't continue, must exit.");
	System.exit(-1) ;
      }
      else {
	System.out.println("Failed to load tree :" + 
			   treeClass + 
			   " (using jam.XTree instead)") ;
	this.beanTree = new XTree() ;
      }
    }
    // The renderer is loaded the same way and falls back to XTreeRenderer on any Throwable.
    try {
      this.beanTree.setCellRenderer((DefaultTreeCellRenderer) Class.
				    forName(treeRendererClass).newInstance()) ;
    } catch (Throwable t) {
      System.out.println("Failed to load tree renderer :" + 
			 treeRendererClass + 
			 " (using jam.XTreeRenderer instead)");
      this.beanTree.setCellRenderer(new XTreeRenderer()) ;
    }
    treeScroll = new JScrollPane(beanTree,
				 JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				 JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    treeScroll.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    treeContainer.setBackground(fgColor) ;
    treeContainer.add(treeScroll, BorderLayout.CENTER) ;
    splitPane.add(treeContainer, JSplitPane.LEFT, 0) ;


    // now load the sheet
    xsheetClassName = System.getProperty("jam.xsheet.class","jam.XSheet") ; 
    // getConstructor needs a public constructor whose declared parameter is exactly
    // jam.XMBeanTree; a constructor typed on a subclass is not found, and the default XSheet is
    // used.
    try {
      xsheet = (XSheet) Class.
	forName(xsheetClassName).
	getConstructor(new Class[] {Class.forName("jam.XMBeanTree")}).
	newInstance(new Object[] {beanTree});
    } catch (Throwable t) {
      System.out.println("Unable to load XSheet : " +
			 xsheetClassName +
			 " (using jam.XSheet instead");
      xsheet = new XSheet(beanTree) ;
    }

    // Registering the sheet with the tree lets tree events reach the sheet; the sheet also holds
    // the tree from its constructor.
    beanTree.addXMBeanListener(xsheet) ;
    splitPane.add(xsheet, JSplitPane.RIGHT, 0) ;

    mainPanel.add(splitPane,BorderLayout.CENTER) ;

    // The button's label "Unregister" is what actionPerformed checks for.
    JButton unregister = new JButton("Unregister") ;
    unregister.addActionListener(this) ;
    mainPanel.add(unregister,BorderLayout.SOUTH) ;

    dragSource = new DragSource() ;  
    dropTarget = new DropTarget(this,this) ;

    // The tree gets its own drop target, also delivering to drop, so drops landing on the tree
    // component are handled as well as those on the rest of the frame.
    beanTree.setDropTarget(new DropTarget(beanTree,this));

    // The gesture recognizer is attached only to the tree, so drags can start only from tree
    // nodes.
    dragSource.
      createDefaultDragGestureRecognizer(beanTree,
					 DnDConstants.ACTION_COPY_OR_MOVE, 
					 this);    

    pack() ;
    addInternalFrameListener(this) ;

    // Called after pack, so the frame opens at a fixed 380 by 400 rather than its packed size.
    setSize(380,400) ;
    setLocation(Utils.getNextLocation()) ;

    setVisible(true);

    // Adding to the desktop comes last, after the frame is fully built and visible.
    parent.getDesktopPane().add(this) ;
  }


  /**
   * Forwards to the parent Jam; invoke uses the same path to hand over its results.
   */
  public void addObject(Object o) {
    parent.addObject(o) ;
  }

  public boolean isMultiSelect() {
    return beanTree.isMultiSelect() ;
  }

  /**
   * unregister casts each element of this list to XMBean.
   */
  public List getSelected() {
    return beanTree.getSelectedXMBeans() ;
  }

  public void unSelectAll() {
    beanTree.unSelectAll() ;
  }

  public void selectAll() {
    beanTree.selectAll() ;
  }

  public void invertSelection() {
    beanTree.invertSelection() ;
  }

  /**
   * Synchronized so two rebuilds on this frame cannot interleave their removeAll and add steps.
   */
  public synchronized void  
    synchroniseMBeanServerView(XMBServerSkeleton bs) {
    // With a null name and a null query, JMX returns every registered name. This call sits outside
    // the try, so an exception here reaches the caller and skips the repaint.
    Set mbeans = bs.queryNames(null,null);
    ObjectName objectName ;
    Object objectNames[] ;
    
    // The tree is cleared first, then one node is added per name. If an add fails, the loop stops
    // and the tree stays partly filled.
    try{
      // Remove all nodes in tree
      beanTree.removeAll() ;

      objectNames = mbeans.toArray();

      for (int i = 0; i <objectNames.length; i++) {
	objectName = (ObjectName) objectNames[i] ;
	beanTree.addMBeanToView(bs, objectName) ;
      }
    } catch (Exception e) {
      System.out.println("Error updating MBeanServer view:" + e.toString()) ;
      e.printStackTrace();
    } finally {
      // The repaint runs in finally, so even a partly rebuilt tree is redrawn.
      repaint();
    }
  }

  // private methods
  private void addCacadingService(String protocol) {
    // Builds a form whose grid grows with the protocol: 2 rows (host, port) by default, 3 for rmi
    // (plus service name), 4 for http or https (plus user and password). On OK it builds a JDMK
    // connector address by reflection and creates a CascadingAgent for it.
    JPanel panel ;
    JPanel panel1 ;
    JTextField hostName = null ;
    JTextField portNumber = null ;
    JTextField serviceName = null ;
    JTextField userName = null  ;
    JPasswordField password = null ;
    int sRet ;
    
    panel = new JPanel(new GridLayout(2,1));
    panel1 = new JPanel(new BorderLayout());
    panel1.add(new JLabel("Host name", JLabel.CENTER),
	       BorderLayout.WEST) ;
    hostName = new JTextField() ;
    panel1.add(hostName, BorderLayout.CENTER) ;
    panel.add(panel1) ;

    panel1 = new JPanel(new BorderLayout());
    panel1.add(new JLabel("Port number", JLabel.CENTER),
	       BorderLayout.WEST) ;
    portNumber = new JTextField();
    panel1.add(portNumber, BorderLayout.CENTER) ;
    panel.add(panel1) ;

    // Default port 1099, with a service-name field prefilled for the rmi connector.
    if (protocol.equals("rmi")) {
      portNumber.setText("1099") ;
      panel.setLayout(new GridLayout(3,1));
      panel1 = new JPanel(new BorderLayout());
      panel1.add(new JLabel("Service Name", JLabel.CENTER),
		 BorderLayout.WEST) ;
      serviceName = new JTextField("name=RmiConnectorServer") ;
      panel1.add(serviceName, BorderLayout.CENTER) ;
      panel.add(panel1);
    }
    if (protocol.equals("http")) {
      portNumber.setText("8081") ;
    }
    if (protocol.equals("https")) {
      portNumber.setText("8084") ;
    }
    // http (default port 8081) and https (8084) both add user and password fields; only these two
    // protocols create userName and password.
    if (protocol.equals("http") || protocol.equals("https")) {
      panel.setLayout(new GridLayout(4,1));
      panel1 = new JPanel(new BorderLayout());
      panel1.add(new JLabel("User name", JLabel.CENTER),
		 BorderLayout.WEST) ;
      userName = new JTextField();
      panel1.add(userName, BorderLayout.CENTER) ;
      panel.add(panel1);

      panel1 = new JPanel(new BorderLayout());
      panel1.add(new JLabel("Password", JLabel.CENTER),
		 BorderLayout.WEST) ;
      password = new JPasswordField() ;
      panel1.add(password , BorderLayout.CENTER) ;
      panel.add(panel1);
      panel.doLayout();
    }

    // Shows the form in a modal OK/Cancel dialog; any result other than OK, including closing the
    // dialog, creates nothing.
    sRet = JOptionPane.showConfirmDialog(this,
					 panel,
					 "Cascade to Remote (" + protocol + 
					 ")",  
					 JOptionPane.OK_CANCEL_OPTION) ;
    if (sRet == JOptionPane.OK_OPTION) {
      try {
	Object [] params ;
	String[] signature ;
	Class connectorClass;
	Object connector = null ;

	// A non-numeric port throws NumberFormatException, which is caught below and shown as "Problem
	// connecting".
	int portNumberInt = 
	  Integer.parseInt(portNumber.getText()) ;

	// the connector address classes are loaded by name
	if (protocol.equals("http")) {
	  // The http and https addresses take (String host, int port, AuthInfo). The AuthInfo is built
	  // from the user name and a String copy of the password characters.
	  connectorClass = 
	    Class.forName("com.sun.jdmk.comm.HttpConnectorAddress") ;
	  connector = connectorClass.
	    getConstructor(new Class[] {Class.forName("java.lang.String"),
				       Integer.TYPE, 
				       Class.forName("com.sun.jdmk.comm.AuthInfo")}).
	    newInstance(new Object[] {hostName.getText(), 
				      new Integer(portNumberInt),
				      new AuthInfo(userName.getText(), new String(password.getPassword()))});

	}
	
	if (protocol.equals("https")) {

	  connectorClass = 
	    Class.forName("com.sun.jdmk.comm.HttpsConnectorAddress") ;
	  connector = connectorClass.
	    getConstructor(new Class[] {Class.forName("java.lang.String"),
					Integer.TYPE, 
					Class.forName("com.sun.jdmk.comm.AuthInfo")}).
	    newInstance(new Object[] {hostName.getText(), 
				      new Integer(portNumberInt),
				      new AuthInfo(userName.getText(), new String(password.getPassword()))});
	}

	// The rmi address takes (String host, int port, String serviceName) and no credentials.
	if (protocol.equals("rmi")) {
	  connectorClass = 
	    Class.forName("com.sun.jdmk.comm.RmiConnectorAddress") ;
	  connector = connectorClass.
	    getConstructor(new Class[] {Class.forName("java.lang.String"),
					Integer.TYPE, 
					Class.forName("java.lang.String")}).
	    newInstance(new Object[] {hostName.getText(), 
				      new Integer(portNumberInt),
				      serviceName.getText() });	
	}
	
	// The signature names the ConnectorAddress type rather than the concrete address class, so the
	// agent's constructor is matched on that type.
	params = new Object[] {connector };
	signature = new String[] {  "com.sun.jdmk.comm.ConnectorAddress" };
	// The agent is named in the default domain with key name, for example "CascadingAgent"
	// followed by the value of Utils.getUniqueId().
	createMBean("com.sun.jdmk.cascading.CascadingAgent", 
		    new ObjectName(getDefaultDomain(),
				   "name",
				   "CascadingAgent" + Utils.getUniqueId()), 
		    params, 
		    signature) ;
      } catch (Exception e) {
	e.printStackTrace() ;
	JOptionPane.showMessageDialog (this,
				       e.getMessage(),
				       "Problem connecting",
				       JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  /**
   * All creations share one try, so the first failure stops the rest. Under JDMK, if the Snmp
   * server fails, Https and Http are not attempted, while Html and Rmi remain registered.
   */
  private void addDefaultAdaptors() {
    try {
      // Under JDMK five servers are created in the order Html, Rmi, Snmp, Https, Http, each in
      // domain "local" with a fresh unique id; otherwise only the Html server is created.
      if (Preferences.usingJDMK()) {
	createMBean("com.sun.jdmk.comm.HtmlAdaptorServer",
		    new ObjectName("local",
				   "name",
				   "Html" + Utils.getUniqueId()) , 
		    null, 
		    null) ;
	createMBean("com.sun.jdmk.comm.RmiConnectorServer",
		    new ObjectName("local",
				   "name",
				   "Rmi" + Utils.getUniqueId()), 
		    null, 
		    null) ;
	createMBean("com.sun.jdmk.comm.SnmpAdaptorServer",
		    new ObjectName("local",
				   "name",
				   "Snmp" + Utils.getUniqueId()), 
		    null, 
		    null) ;
	createMBean("com.sun.jdmk.comm.HttpsConnectorServer",
		    new ObjectName("local",
				   "name",
				   "Https" + Utils.getUniqueId()), 
		    null, 
		    null) ;
	createMBean("com.sun.jdmk.comm.HttpConnectorServer",
		    new ObjectName("local",
				   "name",
				   "Http" + Utils.getUniqueId()), 
		    null, 
		    null) ;
      } else {
	createMBean("com.sun.jdmk.comm.HtmlAdaptorServer",
		    new ObjectName("local",
				   "name",
				   "Html" + Utils.getUniqueId()) , 
		    null, 
		    null) ;  
      }
    } catch (Exception e) {
      e.printStackTrace() ;
      JOptionPane.showMessageDialog (this,
				     e.getMessage(),
				     "Problem creating adaptors :\n" +
				     e.toString(),
				     JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Creates className with its no-argument constructor under local:name=<prefix><id>; for example,
   * prefix "Timer" gives a name starting local:name=Timer. Errors are shown in a dialog.
   */
  private void addMBean(String className, String prefix) {
    try {
      createMBean(className,
		  new ObjectName("local",
				 "name",
				 prefix + Utils.getUniqueId()), 
		  null, 
		  null) ;  
    } catch (Exception e) {
      e.printStackTrace() ;
      JOptionPane.showMessageDialog (this,
				     e.getMessage(),
				     "Problem creating adaptor :\n" +
				     e.toString(),
				     JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Asks for a multicast group and port, then creates com.sun.jdmk.discovery.<responderName> with
   * a (String, int) constructor in the default domain.
   */
  private void addGenericResponder(String responderName) {
    JPanel panel ;
    JPanel panel1 ;
    JTextField group = null ;
    JTextField port = null ;
    int sRet ;
    
    panel = new JPanel(new GridLayout(2,1));
    panel1 = new JPanel(new BorderLayout());
    panel1.add(new JLabel("Multicast Group", JLabel.CENTER),
	       BorderLayout.WEST) ;
    group = new JTextField("224.224.224.224") ;
    panel1.add(group, BorderLayout.CENTER) ;
    panel.add(panel1) ;

    panel1 = new JPanel(new BorderLayout());
    panel1.add(new JLabel("Multicast Port", JLabel.CENTER),
	       BorderLayout.WEST) ;
    port = new JTextField("9000");
    panel1.add(port, BorderLayout.CENTER) ;
    panel.add(panel1) ;

    sRet = JOptionPane.showConfirmDialog(this,
					 panel,
					 "Add " + responderName + " mbean",  
					 JOptionPane.OK_CANCEL_OPTION) ;
    
    // Cancelling does nothing; a non-numeric port is caught and reported as "Problem creating"
    // plus the name.
    if (sRet == JOptionPane.OK_OPTION) {
      try {
	int portNumber = Integer.parseInt(port.getText()) ;
	Object params[] = {
	  group.getText(),  
	  new Integer(portNumber) 
	};
	// "int" names the primitive type, matching the Integer passed above, which is unwrapped for
	// the constructor.
	String signature[] = {
	  "java.lang.String",  
	  "int" 
	} ;
	
	ObjectName objectName = 
	  new ObjectName(getDefaultDomain(), "name",
			 responderName + Utils.getUniqueId()) ;

	createMBean("com.sun.jdmk.discovery." + responderName, 
		    objectName, 
		    params,
		    signature) ;
      } catch (Exception e) {
	e.printStackTrace() ;
	JOptionPane.showMessageDialog (this,
				       e.getMessage(),
				       "Problem creating " + responderName,
				       JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Copies the selection before clearing it, then unregisters each copied MBean.
   */
  private void unregister() {
   Object[] toDeselect ;
   toDeselect = getSelected().toArray() ;
   // The selection is cleared on the server object before the unregistrations start.
   mbeanServer.unSelectAll() ;
   if (toDeselect.length > 0) {
     for(int i = 0 ; i < toDeselect.length ; i ++) {
       try {
	 // Each MBean is attempted on its own: a failure shows a dialog and the loop moves on to the
	 // next one.
	 unregisterMBean(((XMBean) toDeselect[i]).getObjectName()) ;
       } catch (Throwable t) {
	 // print trace to console
	 t.printStackTrace() ;
	 // Prints the raw trace, then the trace of whatever Utils.getActualException returns for it.
	 t = Utils.getActualException(t) ;
	 t.printStackTrace() ;
	 // Every dialog queued in this class is preceded by this call.
	 Utils.do4261459WorkAround();
	 // The dialog is queued with invokeLater rather than shown inline, so the loop keeps running.
	 EventQueue.invokeLater(new ThreadDialog (this,
						  t.toString() + 
						  "\n" + 
						  t.getMessage(),
						  "Problem unregistering MBean",
						  JOptionPane.ERROR_MESSAGE));
       }
     }
     toDeselect = null ;
   } else {
     // An empty selection only shows a "Nothing currently selected" dialog.
     Utils.do4261459WorkAround();
     EventQueue.invokeLater(new ThreadDialog (this,
					      "Nothing currently selected",
					      "Problem unregistering MBean",
					      JOptionPane.ERROR_MESSAGE));
   }
  }


  
  // ---------------------------------------------------
  // ---------------------------------------------------
  //  Event listeners
  // ---------------------------------------------------
  // ---------------------------------------------------

  public void actionPerformed(ActionEvent e) {
    // A JButton is not a JMenuItem, so after the button branch the menu branch is skipped. Text
    // that matches no label does nothing.
    if ((e.getSource() instanceof JButton) && 
	(((JButton) e.getSource()).getText().equals("Unregister"))) {
      unregister();
    }

    // Each match returns at once; the labels must equal the strings used when the menus were
    // built.
    if (e.getSource() instanceof JMenuItem) {
      if (((JMenuItem)e.getSource()).getText().equals("Cascade over rmi")) {
	addCacadingService("rmi");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Cascade over http")) {
	addCacadingService("http");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Cascade over https")) {
	addCacadingService("https");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Add timer mbean")) {
	addMBean("javax.management.timer.Timer", "Timer");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Add counter monitor")) {
	addMBean("javax.management.monitor.CounterMonitor", "CounterMonitor");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Add gauge monitor")) {
	addMBean("javax.management.monitor.GaugeMonitor", "GaugeMonitor");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Add string monitor")) {
	addMBean("javax.management.monitor.StringMonitor", "StringMonitor");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Add html adaptor")) {
	addMBean("com.sun.jdmk.comm.HtmlAdaptorServer","Html");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Add rmi adaptor")) {
	addMBean("com.sun.jdmk.comm.RmiConnectorServer", "Rmi");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Add http adaptor")) {
	addMBean("com.sun.jdmk.comm.HttpConnectorServer", "Http");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Add https adaptor")) {
	addMBean("com.sun.jdmk.comm.HttpsConnectorServer", "Https");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Add snmp adaptor")) {
	addMBean("com.sun.jdmk.comm.SnmpAdaptorServer", "Snmp");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Add all default adaptors")) {
	addDefaultAdaptors();
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Add DiscoveryResponder mbean")) {
	addGenericResponder("DiscoveryResponder");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Add DiscoveryMonitor mbean")) {
	addGenericResponder("DiscoveryMonitor");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Add DiscoveryClient mbean")) {
	addGenericResponder("DiscoveryClient");
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Select all")) {
	selectAll();
	return ;
      }
      if (((JMenuItem)e.getSource()).getText().equals("Invert selection")) {
	invertSelection();
	return ;
      }
    }
  }
  
  // ------------------ DragGestureListener implementation ----------------

  public void dragGestureRecognized(DragGestureEvent e) {
    // Stays null unless the drag starts on an XMBean node in the tree; otherwise no drag begins.
    XMBean dragged=null ;
    // Utils.acceptDrag4337114WorkAround can veto the gesture before any other check.
    if (!Utils.acceptDrag4337114WorkAround(e)) 
      return ;

    // only copy or move gestures are handled
    if ((e.getDragAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0) 
      return;
    
    // getClosestPathForLocation picks the row nearest the drag origin, even when the point lies
    // below the last row.
    if (e.getComponent() instanceof XMBeanTree) {
      final Point clickPoint = new Point(e.getDragOrigin());  
      TreePath tp = beanTree.getClosestPathForLocation((int) clickPoint.getX(),
						       (int) clickPoint.getY()); 
      DefaultMutableTreeNode tn = (DefaultMutableTreeNode) tp.getLastPathComponent() ;
      // we only support drag and drop on XMBeans
      
      if (!(tn.getUserObject() instanceof XMBean))
	return ;
      dragged = (XMBean)tn.getUserObject() ;
    }

    if (dragged == null)
      return ;

    // The transferable wraps the MBean together with its icon.
    XObject toDrag = new XObject(dragged,dragged.getIcon()) ;

    // The XMBean is also placed on the Utils clipboard, which is what drop reads from.
    Utils.setClipboardContents(dragged) ;
    try {
      // An InvalidDnDOperationException, for example when a drag is already in progress, is
      // ignored, and no drag starts.
      dragSource.startDrag (e, 
			    DragSource.DefaultLinkDrop, 
			    toDrag,this); 
    } catch (InvalidDnDOperationException dnde) { }
  }

  // ------------------ DropTargetListener implementation ----------------
  
  public void dragEnter(DropTargetDragEvent e)  {    
    // Accepts copy or move for any drag over the frame or the tree; what can be dropped is checked
    // later, in drop.
    e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);  
  }

  public void dragExit(DropTargetEvent e) { }

  public void dragOver(DropTargetDragEvent dtde) { }

  /**
   * Uses the transferable only to check the XObject flavor; the object itself comes from
   * Utils.getClipboardContents. A Class opens a CreateMBeanDialog; any other object is registered,
   * but only when this frame is an XMBeanServer.
   */
  public void drop (DropTargetDropEvent e) {
    ObjectName objectName ;
    boolean accepted = false ;

    try {
      Transferable tr = e.getTransferable();    
      // throws UnsupportedFlavorException if the flavor isn't supported
      tr.getTransferData(XObject.XOBJECT_FLAVOR);
      // A clipboard value that is not an XObject throws ClassCastException, which ends up in the
      // general catch below.
      XObject xob = (XObject) Utils.getClipboardContents() ;
      // The drop is accepted and completed before any processing, so later failures are reported
      // by dialog rather than by rejecting the drop.
      e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);  
      // drop complete, show feedback
      e.dropComplete(true) ;
      accepted = true ;
      // registerMBean the object
      if (xob.getObject() instanceof java.lang.Class) {
	// Opening the dialog is queued on the event thread, so drop returns before the dialog appears.
	Utils.do4261459WorkAround();
	EventQueue.invokeLater(new CreateMBeanDialog(this,(Class)xob.getObject()));
      } 
      else {
	if (this instanceof XMBeanServer) {
	  // The name is built from the object's class string by Utils.generateName, in the default
	  // domain.
	  objectName = 
	    new ObjectName(getDefaultDomain(),"name", Utils.generateName(xob.getObject().getClass().toString())) ;
	  try {
	    ((XMBeanServer)this).registerMBean(xob.getObject(), objectName) ;
	  } catch (Throwable t) {
	    // When direct registration fails and Preferences.automanage is on, the object is wrapped
	    // in an AutoManager with depth Preferences.automanagedeep and registered under the same
	    // name. A failure of that second registration goes to the outer catch.
	    if (Preferences.automanage) {
	      AutoManager automanage =  new AutoManager(xob.getObject(), Preferences.automanagedeep) ;
	      ((XMBeanServer)this).registerMBean(automanage, objectName) ;
	    } else {
	      Utils.do4261459WorkAround();
	      EventQueue.invokeLater(new ThreadDialog (this,
						       t.getMessage(), 
						       "Not a valid MBean", 
						       JOptionPane.ERROR_MESSAGE));
	    }
	  }
	}
	else {
	  // Reached only after the drop was accepted, so the outer catch shows a dialog without
	  // rejecting.
	  throw new Exception ("You can only drop classes onto Local MBean servers") ;
	}
      }
    }
    catch (UnsupportedFlavorException ufe) {
      // The flavor check fails before acceptance, so the drop is rejected and completed here.
      ufe.printStackTrace() ;
      e.rejectDrop() ;
      e.dropComplete(true) ;
      Utils.do4261459WorkAround();
      EventQueue.invokeLater(new ThreadDialog(this,
					      ufe.getMessage(), 
					      "UnsupportedFlavorException", 
					      JOptionPane.ERROR_MESSAGE));
    }
    catch (Exception ie) {
      // accepted tells whether the failure happened before or after acceptDrop and dropComplete.
      ie.printStackTrace() ;
      // A drop already accepted and completed is not rejected or completed again.
      if (!accepted) {
        e.rejectDrop() ;
        e.dropComplete(true) ;
      }
      Utils.do4261459WorkAround();
      EventQueue.invokeLater(new ThreadDialog(this,
					      ie.toString() + "\n" + ie.getMessage(), 
					      "Problem dropping object", 
					      JOptionPane.ERROR_MESSAGE));
    }
  }
  
  public void dropActionChanged(DropTargetDragEvent dtde) { } 
  
  
  // ------------------ DragSourceListener implementation ----------------
  
  public void dragDropEnd(DragSourceDropEvent dsde) { }
  
  public void dragEnter(DragSourceDragEvent dsde) { }
  
  public void dragExit(DragSourceEvent dse) { }
  
  public void dragOver(DragSourceDragEvent dsde) { }

  public void dropActionChanged(DragSourceDragEvent dsde) { }
  
  // ------------------------- InternalFrameListener implementation ---------
  
  public void internalFrameClosing(InternalFrameEvent e) { 
    // Closing hides the frame, runs cleanupJDMK, then disposes of it. A failure in any of these is
    // shown in a dialog and skips the steps after it.
    try {
      interrupted = true ;
      setVisible(false);
      cleanupJDMK();
      dispose() ;
    } catch (Exception ee) {
      ee.printStackTrace() ;
      JOptionPane.showMessageDialog (this,
				     ee.getMessage(),
				     "Problem shutting down MBeanServer :\n" +
				     ee.toString(),
				     JOptionPane.ERROR_MESSAGE);
      
    }
  }
  
  public void internalFrameClosed(InternalFrameEvent e) { }
  
  public void internalFrameOpened(InternalFrameEvent e) { }
  
  public void internalFrameIconified(InternalFrameEvent e) { }
  
  public void internalFrameDeiconified(InternalFrameEvent e) { }
  
  public void internalFrameActivated(InternalFrameEvent e) { }
  
  public void internalFrameDeactivated(InternalFrameEvent e) { }

  
  // ------------------------- XMBServerSkeleton implementation ---------
  
  public Object instantiate(String className)
    throws ReflectionException, 
	   MBeanException  {
    // Like most XMBServerSkeleton methods below, this returns null without instantiating anything.
    return null ;
  }
  
  public Object instantiate(String className,
			    ObjectName loaderName)
    throws ReflectionException, 
	   MBeanException,
	   InstanceNotFoundException {
    return null ;
  }
  
  public Object instantiate(String className,
			    Object params[],
			    String signature[]) 
    throws ReflectionException, 
	   MBeanException  {
    return null ;
  }
  
  public Object instantiate(String className,
			    ObjectName loaderName,
			    Object params[],
			    String signature[]) 
    throws ReflectionException, 
	   MBeanException,
	   InstanceNotFoundException  {
    return null ;
  }
  
  /**
   * setupJDMK calls this method on the server it is given, not on this frame; here the body is
   * empty.
   */
  public void addNotificationListener(ObjectName name ,
				      NotificationListener listener,
				      NotificationFilter filter, 
				      Object handback)
    throws InstanceNotFoundException {
    
  }
  
  public void addNotificationListener(ObjectName name,
				      ObjectName listener,
				      NotificationFilter filter,
				      Object handback)
    throws InstanceNotFoundException {
  }
  
  public void removeNotificationListener(ObjectName name,
					 NotificationListener listener) 
    throws InstanceNotFoundException,
	   ListenerNotFoundException  {
    
  }
  
  public void removeNotificationListener(ObjectName name,
					 ObjectName listener) 
    throws InstanceNotFoundException,
	   ListenerNotFoundException  {
    
  }
  
  public ObjectInstance createMBean(String className,
				    ObjectName name) 
    throws ReflectionException, 
	   InstanceAlreadyExistsException, 
	   MBeanRegistrationException, 
	   MBeanException, 
	   NotCompliantMBeanException  {
    return null ;
  }
  
  public ObjectInstance createMBean(String className,
				    ObjectName name,
				    ObjectName loaderName) 
    throws ReflectionException, 
	   InstanceAlreadyExistsException, 
	   MBeanRegistrationException, 
	   MBeanException, 
	   NotCompliantMBeanException,
	   InstanceNotFoundException  {
    return null ;
  }
  
  /**
   * addMBean, addDefaultAdaptors, addGenericResponder and addCacadingService all call this
   * four-argument form on this object; as written here it returns null.
   */
  public ObjectInstance createMBean(String className,
				    ObjectName name,
				    Object params[],
				    String signature[]) 
    throws ReflectionException, 
	   InstanceAlreadyExistsException, 
	   MBeanRegistrationException, 
	   MBeanException, 
	   NotCompliantMBeanException {
    return null ;
  }
  
  public ObjectInstance createMBean(String className,
				    ObjectName name,
				    ObjectName loaderName,
				    Object params[],
				    String signature[]) 
    throws ReflectionException, 
	   InstanceAlreadyExistsException, 
	   MBeanRegistrationException, 
	   MBeanException, 
	   NotCompliantMBeanException,
	   InstanceNotFoundException {
    return null ;
  }
  
  /**
   * drop calls registerMBean only after checking that this frame is an XMBeanServer.
   */
  public ObjectInstance registerMBean(Object object,
				      ObjectName name) 
    throws InstanceAlreadyExistsException, 
	   MBeanRegistrationException, 
	   NotCompliantMBeanException {
    return null ;
  }
  
  /**
   * unregister calls this once per selected MBean; in this class the body is empty.
   */
  public void unregisterMBean(ObjectName name) 
    throws InstanceNotFoundException,
	   MBeanRegistrationException {
    
  }
  
  public ObjectInstance getObjectInstance(ObjectName name) 
    throws InstanceNotFoundException {
    return null ;
  }
  
  public Set queryMBeans(ObjectName name, QueryExp query) { 
    return null ;
  }
  
  /**
   * synchroniseMBeanServerView queries the server passed to it, not this method.
   */
  public Set queryNames(ObjectName name, QueryExp query) 
  { 
    return null ;
  }
  
  public boolean isRegistered(ObjectName name) { 
    return false ;
  } 
  
  public MBeanInfo getMBeanInfo(ObjectName name) 
    throws InstanceNotFoundException,
	   IntrospectionException,
	   ReflectionException {
    return null ;
  }
  
  public Integer getMBeanCount() { 
    return null ;
  } 
  
  public Object getAttribute(ObjectName name, String attribute) 
    throws MBeanException,
	   AttributeNotFoundException,
	   InstanceNotFoundException, 
	   ReflectionException  {
    return null ;
  }

   public AttributeList getAttributes(ObjectName name, 
				     String[] attributes) 
     throws InstanceNotFoundException, 
	    ReflectionException  {
    return null ;
  } 
  
  public void setAttribute(ObjectName name, Attribute attribute) 
    throws InstanceNotFoundException,
	   AttributeNotFoundException,
	   InvalidAttributeValueException,
	   MBeanException,
	   ReflectionException  {
    
  }
  
  public AttributeList setAttributes(ObjectName name, 
				     AttributeList attributes) 
    throws InstanceNotFoundException, 
	   ReflectionException {
    return null ;
  }
  
  /**
   * Forwards the call to mbeanServer and hands its result to the parent through addObject. The
   * caller always gets null, whatever the result was.
   */
  public Object invoke(ObjectName name, 
		       String operation, 
		       Object[] params, 
		       String[] signature) 
    throws InstanceNotFoundException, 
	   MBeanException,
	   ReflectionException {
    Object ret = mbeanServer.invoke(name, operation, params, signature);
    getJamParent().addObject(ret) ;
    return null ;
  }
  
  /**
   * The name-building helpers pass this value as the ObjectName domain; here it is null.
   */
  public String getDefaultDomain() {
    return null ;
  }

  public boolean isInstanceOf(ObjectName name, String className) 
    throws InstanceNotFoundException  {
    return false ;
  } 

  public ObjectInputStream deserialize(ObjectName name, 
				       byte[] data) 
    throws InstanceNotFoundException, 
	   OperationsException {
    return null ;
  }
  
  public ObjectInputStream deserialize(String className, byte[] data) 
    throws OperationsException, 
	   ReflectionException {
    return null ;
  }
  
  public ObjectInputStream deserialize(String className,
				       ObjectName loaderName,byte[] data) 
    throws InstanceNotFoundException, 
	   OperationsException, 
	   ReflectionException {
    return null ;
  }
  
  /**
   * Only MBeanServerNotification instances are handled. Any error from updating the tree is
   * printed and swallowed, so notification delivery continues.
   */
  public void handleNotification(Notification notif, Object handback) {

    if (notif instanceof MBeanServerNotification) {
      try {
	ObjectName mbeanName = ((MBeanServerNotification)notif).getMBeanName() ;
	// "JMX.mbean.registered" does not occur inside "JMX.mbean.unregistered", so the substring
	// tests never pick both branches.
	if (notif.getType().indexOf("JMX.mbean.registered") >= 0)  {
	  beanTree.addMBeanToView(mbeanServer, mbeanName) ;
	}
	else if (notif.getType().indexOf("JMX.mbean.unregistered") >= 0){
	  // For a remote server the selection is cleared before the node is deleted.
	  if (mbeanServer instanceof XRemoteMBeanServer) 
	    unSelectAll();	  
	  beanTree.delMBeanFromView(mbeanServer, mbeanName) ;      
	}
      } catch (Throwable t) {
	t.printStackTrace();
      }
    }
  }

  /**
   * Gives callers direct access to the same tree that holds the selection and the drag source.
   */
  public XMBeanTree getTree() {
    return beanTree ;
  }
}
