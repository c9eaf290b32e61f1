/*
 * Shows one MBean's attributes as rows of name, readable type, access and value, and turns an edit
 * of a Value cell into a setAttribute call on that MBean. loadAttributes reads all values, in one
 * bulk request or else one by one, then under the object's lock swaps in the new state and
 * rebuilds the rows with addTableData. AttributesListener writes each edited value and then calls
 * refreshAttributes, so it is detached whenever rows are rebuilt to keep those model changes from
 * being taken as edits.
 */
package jam;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashMap;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import utils.Utils;

import widgets.DnDTable;
import widgets.ThreadDialog;

/**
 * XMBeanAttributes populates a table with the attributes of the
 * currently selected MBean.  XMBeanAttribute is the view
 * associated with the XMBean controller.
 *
 * <P>Editing a value cell sets the attribute on the MBean and then
 * reloads the table.
 */

public class XMBeanAttributes extends DnDTable {

  private static final String columnNames[] = {
    "Name",
    "Type",
    "R/W",
    "Value"
  };
  private boolean editable = true;
  private XMBean mbean;
  private MBeanInfo mbeanInfo;
  /**
   * Indexed like the table rows through convertRowToIndex; when that returns -1 the getters below
   * return null or false.
   */
  private MBeanAttributeInfo attributesInfo[];
  private HashMap attributes;
  /**
   * Names of attributes whose value could not be read, mapped to the unwrapped exception;
   * isCellError reads it, so it is only set after the first loadAttributes.
   */
  private HashMap unavailableAttributes;
  private TableModelListener attributesListener;
  private DnDTable table;

  /**
   * Initializes table with generic column names.
   */
  public XMBeanAttributes() {
    ((DefaultTableModel)getModel()).setColumnIdentifiers(columnNames);
    // Column 2 is R/W, which only holds R, W or R/W.
    getColumnModel().getColumn(2).setMaxWidth(35);
    getModel().addTableModelListener
      (attributesListener = new AttributesListener(this));
  }
  /**
   * Initializes table with columns titled with the specified names.
   */
  public XMBeanAttributes(String columnNames[]) {
    ((DefaultTableModel)getModel()).setColumnIdentifiers(columnNames);
    getModel().addTableModelListener
      (attributesListener = new AttributesListener(this));
  }

  public boolean isTableEditable() { return true; }

  public void setTableValue(Object value, int row) {
    setValueAt(value, row, 3);
  }

  public boolean isColumnEditable(int column) {
    if(column < getColumnCount()) {
      // Only a column titled Value is editable, so a table built with other column names accepts
      // no edits.
      return getColumnName(column).equals("Value");
    }
    return false;
  }

  public String getClassName(int row) {
    int item = convertRowToIndex(row);
    if(item != -1)
      return attributesInfo[item].getType();
    return null;
  }

  public String getValueName(int row) {
    int item = convertRowToIndex(row);
    if(item != -1)
      return attributesInfo[item].getName();
    return null;
  }

  public Object getValue(int row) {
    return ((DefaultTableModel)getModel()).getValueAt(row, 3);
  }

  public String getToolTip(int row, int column) {
    String string = null;
    if (isColumnEditable(column)) {
      Object value = getValue(row);
      if (value != null)
	string = value.toString();
    }
    return string;
  }

  public boolean isWritable(int row) {
    int item = convertRowToIndex(row);
    if(item != -1)
      return attributesInfo[item].isWritable();
    return false;
  }

  public boolean isReadable(int row) {
    int item = convertRowToIndex(row);
    if(item != -1)
      return attributesInfo[item].isReadable();
    return false;
  }

  public boolean isCellError(int row, int column) {
    return
      isColumnEditable(column) &&
      unavailableAttributes.containsKey(getValueName(row));
  }

  public void loadAttributes(XMBean xmbean, MBeanInfo infoMBeanInfo) {
    MBeanAttributeInfo attributes[] = infoMBeanInfo.getAttributes();
    HashMap attributesValues = new HashMap(attributes.length);
    HashMap unAvailable = new HashMap(attributes.length);
    try {
      // The bulk read leaves out attributes it cannot read, so a short list makes get(i) throw
      // and, like any other exception here, sends control to the per-attribute fallback.
      ArrayList list = xmbean.getAttributes(attributes);
      Attribute attribute;
      for(int i=0; i<attributes.length; i++) {
        attribute = (Attribute)list.get(i);
        attributesValues.put(attribute.getName(), attribute.getValue());
      }
    }
    catch(Exception e1) {
      // fall back to reading the attributes one at a time
      for(int i=0; i<attributes.length; i++) {
	String name = attributes[i].getName();
	// An AttributeNotFoundException leaves the name in neither map, so its Value cell stays empty;
	// other failures mark it unavailable.
	try {
	    attributesValues.put(name, xmbean.getAttribute(name));
	} catch (AttributeNotFoundException anfe) {
        } catch (Exception e2) {
          unAvailable.put(name, Utils.getActualException(e2));
        }
      }
    }
    // Values are fetched before taking the lock; only the state swap and row rebuild run under it,
    // and emptyTable takes the same lock again, which Java allows for the holding thread.
    synchronized(this) {

      this.mbean = xmbean;
      this.mbeanInfo = infoMBeanInfo;
      attributesInfo = attributes;
      unavailableAttributes = unAvailable;
      // Cancelling an open editor keeps its pending value from being written into the rebuilt
      // rows.
      if(isEditing()) getCellEditor().cancelCellEditing();
      //populate table
      DefaultTableModel model = (DefaultTableModel)getModel();
      // Every event the listener receives ends in refreshAttributes, so it stays off while rows
      // are added and the data event fires, and is reattached afterwards.
      model.removeTableModelListener(attributesListener);
      emptyTable();
      addTableData(model, attributes, attributesValues, unAvailable);
      model.newDataAvailable
	(new TableModelEvent(model));
      model.addTableModelListener(attributesListener);
    }

  }

  /**
   * Reloads using the MBean and info stored by the last loadAttributes.
   */
  public void refreshAttributes() {
    loadAttributes(mbean, mbeanInfo);
  }

  /**
   * Empties the table after detaching the attributes listener.
   */
  public void emptyTable() {
    synchronized(this) {
      ((DefaultTableModel)getModel()).removeTableModelListener(attributesListener);
      super.emptyTable();
    }
  }

  protected void addTableData(DefaultTableModel model,
			      MBeanAttributeInfo attributes[],
			      HashMap attributesValues,
			      HashMap unAvailable) {
    //Name|Type|R/W|Value
    Object data[] = new Object[4];
    // DefaultTableModel.addRow copies the array into a new row vector, so reusing one data array
    // does not alter earlier rows.
    for(int i=0; i<attributes.length; i++) {
      data[0] = attributes[i].getName();
      data[1] = Utils.getReadableClassName
	(attributes[i].getType());
      // Unreadable gives W and readable but not writable gives R; an attribute flagged neither
      // readable nor writable also shows W.
      String state = "R/W";
      if(!attributes[i].isReadable()) state = "W";
      else if(!attributes[i].isWritable()) state = "R";
      data[2] = state;

      // Values that failed to load show the text unavailable, which isCellError flags; a name in
      // neither map shows null.
      if(unAvailable.containsKey(data[0]))
	data[3] = "unavailable";
      else
	data[3] = attributesValues.get(data[0]);
      model.addRow(data);
    }
  }

  class AttributesListener
    implements TableModelListener {

    private Component component;

    public AttributesListener(Component component) {
      this.component = component;
    }

    public void tableChanged(TableModelEvent e) {
      try {
	TableModel tm = (TableModel)e.getSource();
	if(isColumnEditable(e.getColumn())) {
	  Object value = tm.getValueAt(e.getFirstRow(), e.getColumn());
	  // Text typed into the cell is converted using the attribute's declared type name before
	  // being sent.
	  if(value instanceof String) 
	    value = Utils.createObjectFromString(getClassName(e.getFirstRow()),
						 (String)value);
	  String valueName = getValueName(e.getFirstRow());
	  Attribute attribute = new Attribute(valueName, value);
	  mbean.setAttribute(attribute);
	}
      }
      catch(Throwable oops) {
        // Any failure is printed and reported in a dialog queued on the event thread instead of
        // propagating out of the model event.
        oops.printStackTrace();
        Throwable oopsReal = Utils.getActualException(oops);
        oopsReal.printStackTrace();
        Utils.do4261459WorkAround();
	EventQueue.invokeLater
	  (new ThreadDialog
	   (component,
	    oopsReal.toString()+'\n'+
	    oopsReal.getMessage(),
	    "Problem setting attribute",
	    JOptionPane.ERROR_MESSAGE));
      }
      // Runs after success and failure alike, so the Value column is reloaded from the MBean;
      // after a rejected set the cell shows the server's current value again.
      refreshAttributes();
    }
  }

}
