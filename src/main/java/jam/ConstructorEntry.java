/*
 * Lets the user choose one of a class's constructors and type in its arguments. Each choice in the
 * combo box rebuilds the parameter fields through XOperations.addParameterFields. getParameters
 * then turns the text of those fields into arguments for the constructor chosen at that moment.
 */
package jam;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import utils.Utils;

import widgets.DnDTextField;

/**
 * A combo box of constructor signatures above the parameter fields of the chosen constructor.
 */
public class ConstructorEntry extends JPanel implements ActionListener {

    private Constructor constructors[];
    private JComboBox choice;
    private JPanel parameters;
    private DnDTextField inputs[];

    /**
     * The array must not be empty: showParameters reads the selected constructor, and an empty
     * combo box has no selected index.
     */
    public ConstructorEntry(Constructor constructors[]) {
        super(new BorderLayout());
        this.constructors = constructors;
        String signatures[] = new String[constructors.length];
        for (int i = 0; i < constructors.length; i++) {
            signatures[i] = constructors[i].toString();
        }
        // The entries keep the array's order, so the selected index is also the index into
        // constructors.
        add(choice = new JComboBox(signatures), BorderLayout.NORTH);
        add(parameters = new JPanel(new FlowLayout(FlowLayout.LEFT)), BorderLayout.CENTER);
        choice.addActionListener(this);
        showParameters();
    }

    private Constructor getConstructor() {
        return constructors[choice.getSelectedIndex()];
    }

    private void showParameters() {
        // Old fields are removed and inputs is replaced, so getParameters always reads the fields
        // of the constructor chosen now.
        parameters.removeAll();
        inputs = XOperations.addParameterFields(parameters, getSignatureString());
        revalidate();
        repaint();
    }

    public void actionPerformed(ActionEvent e) {
        showParameters();
    }

    public Class[] getSignature() {
        return getConstructor().getParameterTypes();
    }

    public String[] getSignatureString() {
        Class types[] = getSignature();
        String names[] = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getName();
        }
        return names;
    }

    public Object[] getParameters() throws Exception {
        // Type names are passed in field order, one per constructor parameter.
        return Utils.getParameters(inputs, getSignatureString());
    }
}
