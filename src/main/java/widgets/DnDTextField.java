package widgets;

import jam.XObject;

import java.awt.EventQueue;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import utils.Utils;

/**
 * Text field for a value of the given type, which also takes a dropped XObject whose object is
 * of that type. The dropped object stands for the field's value until the text is changed.
 */
public class DnDTextField extends JTextField {

    private Class type;
    private Object dropped;

    public DnDTextField(String text, Class type, int columns) {
        super(text, columns);
        this.type = type;
        setDropTarget(new DropTarget(this, new DropTargetAdapter() {
            public void drop(DropTargetDropEvent e) {
                dropObject(e);
            }
        }));
    }

    /**
     * The dropped object while the field still shows it, otherwise null.
     */
    public Object getObject() {
        if (dropped != null && String.valueOf(dropped).equals(getText())) {
            return dropped;
        }
        return null;
    }

    private void dropObject(DropTargetDropEvent e) {
        try {
            // the dragged object is read from the clipboard that getTransferData fills
            e.getTransferable().getTransferData(XObject.XOBJECT_FLAVOR);
            Object object = ((XObject) Utils.getClipboardContents()).getObject();
            // as in DnDTable, a primitive type takes any object
            if (!type.isInstance(object) && !type.isPrimitive()) {
                throw new Exception("Expected class " + Utils.getReadableClassName(type.getName()) +
                                    "\n instead of " + object.getClass().getName());
            }
            e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            e.dropComplete(true);
            dropped = object;
            setText(String.valueOf(object));
        } catch (Exception other) {
            e.rejectDrop();
            e.dropComplete(true);
            Utils.do4261459WorkAround();
            EventQueue.invokeLater(new ThreadDialog(this, other.toString(),
                                                    "Problem dropping object",
                                                    JOptionPane.ERROR_MESSAGE));
        }
    }
}
