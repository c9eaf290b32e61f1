/*
 * Shows a window listing the public constructors of a class so the user can pick one, enter
 * arguments and build an instance. The instance is wrapped in an XObject and added to the given
 * object browser. The constructor builds, packs, centres and shows the window at once. Create
 * calls the chosen constructor by reflection, and Cancel closes the window. The window is disposed
 * after either button, whether or not creation worked.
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

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;

public class CreateObjectDialog
 extends JFrame implements ActionListener, Serializable {
    private Class             classType;
    private XObjectBrowser   objectBrowser;
    private ConstructorEntry  paramEntry;

/**
 * Constructor for CreateObjectDialog
 * @param objectBrowser browser the created object is added to
 * @param viewClass class of the object to create
 */
public CreateObjectDialog(XObjectBrowser objectBrowser, Class viewClass) throws Exception {
    // Errors from building the form are printed and shown in a message box here rather than
    // rethrown, so the caller gets an object even when the class cannot be used.
    try {
        setTitle("Create Object");

        this.objectBrowser = objectBrowser;
        classType          = viewClass;
        setupScreen(viewClass);
        pack();
    }
    catch (Exception ex) {
        ex.printStackTrace();
        JOptionPane.showMessageDialog(this, ex.toString(),
                                      "Problem during object reflection",
                                      JOptionPane.ERROR_MESSAGE);
    }
}

/******************************************************************************
* METHODS
******************************************************************************/

private void setupScreen(Class viewClass) throws Exception {
    Container  contentPane   = getContentPane();
    contentPane.setLayout(new BorderLayout());

    Container  inputPanel     = generateInputPanel(viewClass);
    Container button          = new JPanel();
    AbstractButton create,cancel;
    button.add(create = new JButton("Create"));
    create.addActionListener(this);
    button.add(cancel = new JButton("Cancel"));
    cancel.addActionListener(this);

    contentPane.add(inputPanel, "Center");
    contentPane.add(button, "South");
    // centreWindow uses getSize, which is zero until the window is packed.
    pack();
    centreWindow();
    setVisible(true);
}

/**
 * Centres the window the same way as CreateMBeanDialog: half the screen size minus half the window
 * size.
 */
private void centreWindow() {
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    dim.height    = dim.height/2;
    dim.width     = dim.width/2;
    setLocation(dim.width-this.getSize().width/2, dim.height-this.getSize().height/2);
}

private Container generateInputPanel(Class viewClass) throws Exception {
    // Interfaces and classes with no public constructors both raise an exception, which the
    // constructor reports.
    if (viewClass.isInterface()) {
        throw new Exception("Cannot instantiate interfaces");
    }

    Constructor[] constructors = viewClass.getConstructors();
    if (constructors.length == 0) {
        throw new Exception("This class has no constructors");
    }

    Container   inputPane    = new JPanel(new BorderLayout());

    inputPane.add(new JLabel(viewClass.getName(), JLabel.CENTER), "North");

    JPanel   paramsPanel = new JPanel(new BorderLayout());
    paramsPanel.add(paramEntry = new ConstructorEntry(constructors), "Center");
    // Pins the preferred size to what the ConstructorEntry needs at this point.
    paramsPanel.setPreferredSize(paramsPanel.getPreferredSize());
    paramsPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

    inputPane.add(paramsPanel, "Center");

    JScrollPane scrollPane  = new JScrollPane(inputPane,
                                              ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                                              ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    return scrollPane;
}

private void createObject() {
    Object object;
    try {
        setVisible(false);

        // The constructor is looked up by the chosen signature and called with the entered values;
        // a missing match or a failure inside the constructor lands in the catch.
        Constructor constuctor= classType.getConstructor(paramEntry.getSignature());
        Object[]    params    = paramEntry.getParameters();
        object                = constuctor.newInstance(params);

        objectBrowser.addXObject(new XObject(object));
    }
    catch (Exception ex) {
        ex.printStackTrace();
        JOptionPane.showMessageDialog(this, ex.toString(),
                                           "Problem creating object",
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
        // Buttons are told apart by their label text, so renaming a button needs the same change
        // here.
        if (((JButton)event.getSource()).getText().equals("Create")) {
            createObject();
        }
        if (((JButton)event.getSource()).getText().equals("Cancel")) {
            setVisible(false);
            dispose();
        }
    }
}
}
