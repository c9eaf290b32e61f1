package widgets;

import jam.XObject;

import java.awt.Color;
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

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import utils.TableSorter;
import utils.Utils;

/** 
Display a table.

Derived classes need to filter objects for certain rows/cols.

*/
  
public abstract class DnDTable extends JTable 
   implements DropTargetListener, DragGestureListener, DragSourceListener,
              Serializable {  

 /**
  * A table with a sortable model that accepts XObject drops into cells. Subclasses decide per row
  * and column what is shown, editable or droppable.
  */
 private   DragSource dragSource;
 private   Color      defaultColor, editableColor, droppableColor, errorColor;

    public DnDTable() {

        super();

        TableSorter model;
        // TableSorter sorts when a column header is clicked. Row numbers from the view must
        // therefore be mapped through its inverted index.
        setModel( model=new TableSorter() );
        model.addMouseListenerToHeaderInTable(this);

        setCellSelectionEnabled(true);
        setRowSelectionAllowed(false);
        setColumnSelectionAllowed(false);
        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS); 

        // 
        // drag-n-drop support
        //
        setDropTarget(new DropTarget(this, this));
        dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(this,
                                DnDConstants.ACTION_COPY_OR_MOVE, this);
    } 

  /**
   * Get selected row
   * @return selected row number, where first row is 0
   **/
  public int getSelectedIndex() { 
    return convertRowToIndex(getSelectedRow());
  }

  /**
  * Transform model row into view index
  * @param row row number
  * @return transformed row number
  **/ 
  public int convertRowToIndex(int row) {

     if (row == -1) return row;
     if (getModel() instanceof TableSorter) {
       // -1 (no selection) passes through unchanged. Otherwise row must be within the sorter's
       // index array. Models other than TableSorter return row as is.
       return ((TableSorter)getModel()).getInvertedIndex()[row];
     } else return row; 
  }

  /**
    Empty table
 */
    public void emptyTable() {

    // Requires the current model to be a DefaultTableModel, or the cast throws ClassCastException.
    // Rows are removed from the front until none remain.
    DefaultTableModel model = (DefaultTableModel)getModel();
    invalidate();
    while(model.getRowCount()>0) model.removeRow(0);
  }

  /**
    Is table in generally editable
 */
  public abstract boolean isTableEditable();

  /**
    Is column editable?
    @param col Column number
 */
  public abstract boolean isColumnEditable(int col);

  /**
    Is row readable?
    @param row Row number
 */
  public abstract boolean isReadable(int row);

  /**
    Is row writeable?
    @param row Row number
 */
  public abstract boolean isWritable(int row);

  /**
    Is cell an error state?
    @param row Row number
    @param col Column number
 */
  public abstract boolean isCellError(int row, int col);

  /** 
   * Set table value
   * @param value Object value
   * @param modelRow Row in model
   **/
  public abstract void setTableValue(Object value, int modelRow);

  /**
    Get value for row
    @param row Row number in terms of model, not view
    @return object for row
 */
  public abstract Object getValue(int row);

  /**
    Get class name of row
    @param row Row number in terms of model, not view
 */
  public abstract String getClassName(int row);

  /**
    Get name of row
    @param row Row number in terms of model, not view
 */
  public abstract String getValueName(int row);

  /**
    Is row read-write?
    @param row Row number
 */
   public boolean isReadWrite(int row) {
        return (isReadable(row) && isWritable(row));
   }
  
  /**
    Allow/disallow editing cells.
    @param row Row number
    @param column Column number
 */
    public boolean isCellEditable(int row, int column) {

     // All four checks must hold. The type check is what separates editing from dropping: a cell
     // whose type is not editable can still accept a drop.
     return ( isTableEditable() 
            &&isColumnEditable(column)
            &&isWritable(row)
            &&Utils.isEditableType(getClassName(row)) );
  }

  /** allow/disallow dropping objects on a cell**/
    public boolean isCellDroppable(int row, int column) {

     return ( isTableEditable()
            &&isColumnEditable(column)
            &&isWritable(row) );
  }

  /** 
   * Get text for tooltip
   * @return ToolTip text for cell 
   **/
  public String getToolTip(int row, int column) { return null; } 

  public void dragDropEnd(DragSourceDropEvent e) {}
  public void dragEnter(DragSourceDragEvent e) {}
  public void dragExit(DragSourceEvent e) {}
  public void dragOver(DragSourceDragEvent e) {}
  public void dropActionChanged(DragSourceDragEvent e) {}

  public void dragEnter(DropTargetDragEvent e) {
          e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
  }
  
  public void dragExit(DropTargetEvent e) {}
  /**
   * Only the column is checked while dragging; the row is checked at drop time by isCellDroppable.
   */
  public void dragOver(DropTargetDragEvent e) {
      //
      // column based editability.
      // 
      int index = columnAtPoint(e.getLocation());

      if (index>=0) {
          if (isColumnEditable(index)) {
            e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
          } else {
            e.rejectDrag();
          }
      } else e.rejectDrag();
  }
  
  public void drop(DropTargetDropEvent e) { 

    // rowAtPoint and columnAtPoint return -1 outside any cell, and that value reaches the abstract
    // checks, so subclasses must handle it.
    int row = rowAtPoint(e.getLocation());
    int column = columnAtPoint(e.getLocation());
    if ( !isCellDroppable(row, column) ) {
       e.rejectDrop();
       e.dropComplete(true);
       return;
    }

    Object obj  = null;
    try {
       // The result is discarded; the object dropped is read from the clipboard.
       e.getTransferable().getTransferData(XObject.XOBJECT_FLAVOR);

       obj  = Utils.getClipboardContents();
       
       if ( !(obj instanceof XObject) ) {
         throw new Exception("Unsupported object dragged! - "+obj.getClass());
       } else {
         XObject item = (XObject) obj;

         // accept assignable subclasses and primitives
         Class expected = Utils.getClass(getClassName(row));
         Class  dropped = item.getObject().getClass();
         // A primitive expected type accepts any dropped class. Otherwise the class must be
         // assignable: with Number expected, Integer passes; with String expected, Integer is
         // rejected.
         if (!expected.isAssignableFrom(dropped) && !expected.isPrimitive()) 
            throw new Exception("Expected class "+expected.toString()
                   + "\n instead of " + dropped.getName()); 

       }

       e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE); 
       e.getDropTargetContext().dropComplete(true);

       setTableValue(((XObject)obj).getObject(), row);

    } catch(UnsupportedFlavorException ufe) {
           // An unsupported flavour is rejected silently, without a dialog.
           e.rejectDrop();
           e.dropComplete(true);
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
        
        if( !Utils.acceptDrag4337114WorkAround(e)) return; 
        
        Object value = getValue(getSelectedRow());
        // A null value for the selected row cancels the drag.
        if (value==null) return;

        XObject item = new XObject(value); 
        try {
            dragSource.startDrag(e, DragSource.DefaultCopyDrop, item, this);
        } catch ( InvalidDnDOperationException id ) {}
  }

    public TableCellRenderer getCellRenderer(int row, int column) {

        DefaultTableCellRenderer comp 
           = (DefaultTableCellRenderer)super.getCellRenderer(row, column);

        comp.setToolTipText(getToolTip(row,column));

        // Captures the shared renderer's own foreground once, before this method recolours it. If
        // it is null, nothing is recoloured, and the next call tries again.
        if (defaultColor==null) {
            defaultColor=comp.getForeground();
            editableColor=Color.blue;
            droppableColor=Color.green;
            errorColor=Color.red;
            if (defaultColor==null) return comp;
        }

        // Precedence is error, then editable, then default.
        if (isCellError(row, column)) {
            comp.setForeground(errorColor);
        } else if (isCellEditable(row, column)) {
            comp.setForeground(editableColor);
        } else {
            comp.setForeground(defaultColor);
        }
        return comp;
    }
}
