/*
 * A list of XObject entries that acts as both drag source and drop target. addItem wraps any other
 * value in an XObject, refuses duplicates and selects the item. The renderer casts each element to
 * JComponent and returns it as the cell, so the entries draw themselves. drop checks the flavour,
 * then takes the object from Utils.getClipboardContents() and adds it through addItem.
 * dragGestureRecognized starts a copy drag of the selected entry, and drop errors appear in a
 * dialog posted to the event queue.
 */
package widgets;

import jam.XObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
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
import java.io.Serializable;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.BorderUIResource;

import utils.Utils;

public class DnDList extends JList 
             implements DropTargetListener, DragGestureListener, DragSourceListener,
                        ListCellRenderer, Serializable {  

  /**
   * Created once in the constructor and reused to start every drag from this list.
   */
  private DragSource dragSource;

  public DnDList() {

      super();
      // The list is its own renderer; see getListCellRendererComponent.
      setCellRenderer(this);
      setModel(new DefaultListModel());

      setDropTarget(new DropTarget(this, this));
      dragSource = new DragSource();
      dragSource.createDefaultDragGestureRecognizer(this,
                  DnDConstants.ACTION_COPY_OR_MOVE, this);
  } 


    /**
     * Returns true only when the item is new. A duplicate, judged by the model's equals-based
     * contains, is selected and returns false. A non-XObject value is wrapped in a fresh XObject
     * and checked again, so the wrapper's equality decides what counts as a duplicate.
     */
    public boolean addItem(Object obj) {

      if (obj instanceof XObject) {
          if (!((DefaultListModel)getModel()).contains(obj)) {
            ((DefaultListModel)getModel()).addElement(obj);
            setSelectedValue(obj,true);
            return true;
        } else {
            setSelectedValue(obj, true);
            return false;
        }
      } else {
          return addItem( new XObject(obj) );
      }
    }

    public void removeItem(XObject item) {
      ((DefaultListModel)getModel()).removeElement(item);
    }

    public void removeSelected() {
      Object items[] = getSelectedValues();
      for(int i=0; i<items.length; i++) {
          // Items added through addItem are always XObjects, so the cast holds for them.
          removeItem((XObject)items[i]);
      }
    }

    public void clear() {
        // setListData installs a different model type, so setModel then restores an empty
        // DefaultListModel, which addItem and removeItem cast to.
        setListData(new Vector());
        setModel(new DefaultListModel());
    }

    public Component getListCellRendererComponent(JList list, Object value, 
                                                  int index, boolean isSelected, 
                                                  boolean cellHasFocus) {

        // The same component is reused as the cell on every paint, so both branches set the
        // foreground and the border to clear what the last paint left.
        if (isSelected) {
            ((JComponent)value).setForeground( Color.blue );
            ((JComponent)value).setBorder(BorderUIResource.getEtchedBorderUIResource());
        } else {
            ((JComponent)value).setForeground( getForeground() );
            ((JComponent)value).setBorder(null);
        }
        
        return (Component)value;
    }

  public void dragEnter(DropTargetDragEvent e) {
              // Every entering drag is accepted here; the flavour is only checked in drop.
              e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
  }
  
  public void dragExit(DropTargetEvent e) {}
  
  public void dragOver(DropTargetDragEvent e) {}
  
  public void drop(DropTargetDropEvent e) { 
      try {
       // Called only for its exception: a transferable without XOBJECT_FLAVOR throws
       // UnsupportedFlavorException. The dropped object itself comes from the clipboard below.
       e.getTransferable().getTransferData(XObject.XOBJECT_FLAVOR);
       if ( !addItem((XObject)Utils.getClipboardContents()) ) {
           // A duplicate makes addItem return false, so the drop is rejected. A clipboard object
           // that is not an XObject fails the cast and goes to the general catch.
           e.rejectDrop();
       } else {
           e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE); 
           e.getDropTargetContext().dropComplete(true);
       }
      } catch(UnsupportedFlavorException ufe) {
           e.rejectDrop();
           e.dropComplete(true);
           Utils.do4261459WorkAround();
           // Posted with invokeLater so the error dialog opens after this drop handler has
           // returned.
           EventQueue.invokeLater(
              new ThreadDialog(this, ufe.getMessage(), 
                          "UnsupportedFlavorException", 
                          JOptionPane.ERROR_MESSAGE));
      } catch (Exception other) {
          e.rejectDrop();
          e.dropComplete(true);
          Utils.do4261459WorkAround();
          EventQueue.invokeLater(
              new ThreadDialog(this, 
                          other.toString() + "\n" + other.getMessage(), 
                          "Problem dropping object", 
                          JOptionPane.ERROR_MESSAGE));
      }
  }

  public void dropActionChanged(DropTargetDragEvent e) {}

  // === DragGestureListener === 

  public void dragGestureRecognized(DragGestureEvent e) {

        if ( !Utils.acceptDrag4337114WorkAround(e)) return; 

        // Only copy or move gestures start a drag.
        if ((e.getDragAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0)
            return; 
        XObject item = (XObject)this.getSelectedValue();

        try {
            // A failed startDrag is silently ignored.
            dragSource.startDrag(e, DragSource.DefaultCopyDrop, item, this);
        } catch ( InvalidDnDOperationException id ) {}

  }

  // === DragSourceListener ===
   
  public void dragDropEnd(DragSourceDropEvent e) {
     // Nothing is done on success, so the item stays in this list even after a move.
     if (e.getDropSuccess()) {
     }
  }

  public void dragEnter(DragSourceDragEvent e) {}
  public void dragExit(DragSourceEvent e) {}
  public void dragOver(DragSourceDragEvent e) {}
  public void dropActionChanged(DragSourceDragEvent e) {}

}
