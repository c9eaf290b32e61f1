package jam;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.Utils;

import widgets.DnDTextField;
import widgets.ThreadDialog;

/**
 * Panel with one row per operation of an MBean: its return type, a button named after it and a
 * field for each parameter. The button invokes the operation through the XMBean and sends the
 * result to the operations listeners.
 */
public abstract class XOperations extends JPanel implements ActionListener {

    private XMBean mbean;
    private ArrayList listeners = new ArrayList();
    /**
     * Per button, named after the operation it invokes, its parameter fields and their types.
     */
    private HashMap inputs = new HashMap();
    private HashMap signatures = new HashMap();
    private long sequenceNumber = 0;

    public XOperations() {
        super(new GridLayout(0, 1));
    }

    /**
     * The operations to show, out of those the MBean declares.
     */
    protected abstract MBeanOperationInfo[] updateOperations(MBeanOperationInfo operations[]);

    public void addOperationsListener(NotificationListener listener) {
        listeners.add(listener);
    }

    public void loadOperations(XMBean mbean, MBeanInfo info) {
        removeOperations();
        this.mbean = mbean;
        MBeanOperationInfo shown[] = updateOperations(info.getOperations());
        for (int i = 0; i < shown.length; i++) {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
            row.add(new JLabel(Utils.getReadableClassName(shown[i].getReturnType())));
            JButton button = new JButton(shown[i].getName());
            button.setToolTipText(shown[i].getDescription());
            button.addActionListener(this);
            row.add(button);
            MBeanParameterInfo parameters[] = shown[i].getSignature();
            String types[] = new String[parameters.length];
            for (int j = 0; j < parameters.length; j++) {
                types[j] = parameters[j].getType();
            }
            DnDTextField fields[] = addParameterFields(row, types);
            inputs.put(button, fields);
            signatures.put(button, types);
            add(row);
        }
        revalidate();
        repaint();
    }

    /**
     * Adds "( field , field )" to the container, one field per type, each starting with the
     * default value of its type and taking dropped objects of it.
     */
    static DnDTextField[] addParameterFields(Container container, String types[]) {
        DnDTextField fields[] = new DnDTextField[types.length];
        container.add(new JLabel("("));
        for (int j = 0; j < types.length; j++) {
            Class c = Object.class;
            try {
                c = Utils.getClass(types[j]);
            } catch (ClassNotFoundException e) {
                // a class this side cannot load takes any dropped object
            }
            container.add(fields[j] = new DnDTextField(Utils.getDefaultValue(types[j]), c, 5));
            fields[j].setToolTipText(Utils.getReadableClassName(types[j]));
            fields[j].setHorizontalAlignment(JTextField.CENTER);
            if (j < types.length - 1) {
                container.add(new JLabel(","));
            }
        }
        container.add(new JLabel(")"));
        return fields;
    }

    public void removeOperations() {
        removeAll();
        inputs.clear();
        signatures.clear();
        revalidate();
        repaint();
    }

    public void actionPerformed(ActionEvent e) {
        String signature[] = (String[]) signatures.get(e.getSource());
        if (signature == null) {
            return;
        }
        String name = ((JButton) e.getSource()).getText();
        try {
            Object params[] =
                Utils.getParameters((DnDTextField[]) inputs.get(e.getSource()), signature);
            Object result = mbean.invoke(name, params, signature);
            Notification notification =
                new Notification("jam.xoperations.invoke.result", this, sequenceNumber++);
            Object current[] = listeners.toArray();
            for (int i = 0; i < current.length; i++) {
                ((NotificationListener) current[i]).handleNotification(notification, result);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Throwable actual = Utils.getActualException(t);
            Utils.do4261459WorkAround();
            EventQueue.invokeLater(new ThreadDialog(this,
                                                    actual.toString() + "\n" + actual.getMessage(),
                                                    "Problem invoking " + name,
                                                    JOptionPane.ERROR_MESSAGE));
        }
    }
}
