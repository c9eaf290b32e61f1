/*
 * Shows a window that lets the user pick a public constructor of a class, enter its arguments and
 * an object name, and then have the MBean made on the server passed in. The constructor builds the
 * form, with a ConstructorEntry holding the chosen constructor and its arguments, but the window
 * only appears when run() is called. Pressing Create turns the domain and properties fields into
 * an ObjectName. If the server is also an MBeanServer, the object is built here and registered
 * with it; otherwise the server is asked to create it. The window is disposed afterwards whether
 * or not that worked.
 */
package jam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;

import utils.Preferences;
import utils.Utils;

public class CreateMBeanDialog
 extends JFrame
 implements ActionListener, Runnable, Serializable {
    /**
     * Class whose public constructor is used; both creation paths read it after the form is built.
     */
    private Class       classType;
    private JTextField  domain;
    private JTextField  name;
    private XMBServerSkeleton xmbeanServer;
    /**
     * Holds the chosen constructor; its signature and parameter values are read when Create is
     * pressed.
     */
    private ConstructorEntry paramEntry;

/**
 * Constructor for CreateMBeanDialog.
 * @param xmbeanServer server the MBean is created in or registered with
 * @param viewClass class of the MBean
 * @throws Exception if the class is an interface or has no public constructors
 */
public CreateMBeanDialog(XMBServerSkeleton xmbeanServer, Class viewClass) throws Exception {
    super();
    setTitle(xmbeanServer.toString());
    this.xmbeanServer = xmbeanServer;
    classType         = viewClass;
    setupScreen(viewClass);
    // The expiry check runs after the form is built and before the constructor returns, so an
    // expired setup exits before run() can show the window.
    expire();
}

/******************************************************************************
* METHODS
******************************************************************************/

private static void expire() {
    // If the current time is past the date built from Preferences.dongle, Utils.expire() is called
    // and the whole JVM exits with status 0; otherwise nothing happens.
    Date today      = new Date();
    Date expireDate = new Date(Preferences.dongle);
    if (today.after(expireDate)) {
        Utils.expire();
        System.exit(0);
    }
}

/******************************************************************************
* METHODS
******************************************************************************/

private void setupScreen(Class viewClass) throws Exception {
    Container  contentPane   = getContentPane();

    JPanel     panel          = new JPanel();
    panel.setLayout(new BorderLayout());

    Container  inputPanel     = generateInputPanel(viewClass);

    Container  button         = new JPanel();
    AbstractButton create,cancel;
    button.add(create = new JButton("Create"));
    create.addActionListener(this);
    button.add(cancel = new JButton("Cancel"));
    cancel.addActionListener(this);

    panel.add(inputPanel, "Center");
    panel.add(button, "South");
    panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
    contentPane.add(panel);
}

/**
 * @see java.lang.Runnable#run()
 */
public void run() {
    // Packing first gives the window its real size, which centreWindow needs to work out the
    // offset.
    pack();
    centreWindow();
    setVisible(true);
}

private void centreWindow() {
    // Places the window's centre at the screen centre: on a 1920x1080 screen a 400x300 window goes
    // to (960-200, 540-150) = (760, 390).
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    dim.height    = dim.height/2;
    dim.width     = dim.width/2;
    setLocation(dim.width-this.getSize().width/2, dim.height-this.getSize().height/2);
}

private Container generateInputPanel(Class viewClass) throws Exception {
    // getConstructors returns public constructors only, so a class whose constructors are all
    // non-public is rejected here along with interfaces.
    if (viewClass.isInterface()) {
        throw new Exception("Cannot register interfaces");
    }

    Constructor[] constructors = viewClass.getConstructors();
    if (constructors.length == 0) {
        throw new Exception("This class has no constructors");
    }

    Container  inputPanel     = new JPanel(new BorderLayout());
    inputPanel.add(new JLabel(viewClass.getName(), JLabel.CENTER), "North");

    Container componentPane   = new Box(BoxLayout.Y_AXIS);

    JPanel    domainPanel   = new JPanel();
    domainPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                           "Domain"));
    domainPanel.add(domain = new JTextField("DefaultDomain", 15));
    domain.setHorizontalAlignment(JTextField.CENTER);

    JPanel    propertiesPanel    = new JPanel();
    propertiesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                          "Properties"));
    // The key properties start as name= plus whatever Utils.generateName gives for the class name,
    // and the user may edit them.
    propertiesPanel.add(name = new JTextField("name=" + Utils.generateName(viewClass.getName()), 20));
    name.setHorizontalAlignment(JTextField.CENTER);

    JPanel    paramsPanel    = new JPanel(new BorderLayout());
    paramsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED),
                                                         "Select constructor"));
    paramsPanel.add(paramEntry = new ConstructorEntry(constructors), "Center");
    // Fixes the preferred size at the value computed now, with the ConstructorEntry already in
    // place.
    paramsPanel.setPreferredSize(paramsPanel.getPreferredSize());

    componentPane.add(domainPanel);
    componentPane.add(propertiesPanel);
    componentPane.add(paramsPanel);
    inputPanel.add(componentPane, "Center");

    // The scroll pane never scrolls vertically, so only overflow in width can be scrolled.
    JScrollPane   scrollPane    = new JScrollPane(inputPanel,
                                         ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                                         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    return scrollPane;
}

private void registerMBean() {
    try {
        // The window is hidden at once and the finally block disposes it whatever the outcome, so
        // the error message box is the only feedback on failure.
        setVisible(false);

        // actionPerformed only calls this after checking that the server object is an MBeanServer,
        // so the cast holds.
        MBeanServer mbeanServer = (MBeanServer)xmbeanServer;
        String fullName       =  name.getText();
        // A bare value gets the key name: domain DefaultDomain and text foo give
        // DefaultDomain:name=foo, while the text type=a,id=2 is kept as is and gives
        // DefaultDomain:type=a,id=2.
        if (fullName.indexOf('=') < 0) {
            fullName  = "name="    + fullName;
        }
        fullName  = domain.getText() + ":"   + fullName;
        // From here on the local name shadows the text field of the same name; the text was
        // already read above.
        ObjectName name       = new ObjectName(fullName);
        Constructor constuctor= classType.getConstructor(paramEntry.getSignature());
        paramEntry.getParameters();
        // The object is made in this JVM through the constructor matching the selected signature
        // and is then handed to registerMBean.
        Object      object    = constuctor.newInstance(paramEntry.getParameters());

        mbeanServer.registerMBean(object, name);
    }
    catch (Throwable ex) {
        // Any failure, including naming, reflection and registration errors, goes through
        // Utils.getActualException and is shown with its toString and message.
        Throwable targetException = Utils.getActualException(ex);

        JOptionPane.showMessageDialog(this, targetException.toString() + "\n" +
                                            targetException.getMessage(),
                                     "Problem registering MBean",
                                     JOptionPane.ERROR_MESSAGE);
    }
    finally {
        dispose();
    }
}

private void createMBean() {
    try {
        setVisible(false);

        String  fullName       =  name.getText();
        if (fullName.indexOf('=') < 0) {
            fullName  = "name="    + fullName;
        }
        fullName  = domain.getText() + ":"   + fullName;
        ObjectName name       = new ObjectName(fullName);

        // Here the server builds the instance itself from the class name, the argument values and
        // the signature given as type names.
        xmbeanServer.createMBean(classType.getName(), name, paramEntry.getParameters(), paramEntry.getSignatureString());
    }
    catch (Throwable ex) {
        Throwable targetException = Utils.getActualException(ex);

        JOptionPane.showMessageDialog(this, targetException.toString() + "\n" +
                                            targetException.getMessage(),
                                     "Problem creating MBean",
                                     JOptionPane.ERROR_MESSAGE);
    }
    finally {
        dispose();
    }
}

/******************************************************************************
* ACTIONLISTENER METHODS
******************************************************************************/

public void actionPerformed(ActionEvent event) {
    if (event.getSource() instanceof JButton) {
        if (((JButton)event.getSource()).getText().equals("Create")) {
            // Create picks the path by the server's type, and Cancel only closes the window; the
            // buttons are told apart by their label text.
            if (xmbeanServer instanceof MBeanServer) {
                registerMBean();
            }
            else {
                createMBean();
            }
        }
        if (((JButton)event.getSource()).getText().equals("Cancel")) {
            setVisible(false);
            dispose();
        }
    }
}
}
