/*
 * Abstract tabbed pane that subclasses fill from an XMBean and its MBeanInfo, then clear or
 * refresh.
 */
package jam;

import javax.management.MBeanInfo;

import widgets.DnDTabbedPane;

public abstract class XPane extends DnDTabbedPane {
  
  public abstract void init();

  public abstract void load(XMBean xmbean, MBeanInfo info) throws Exception;

  public abstract void clear();

  public abstract void refresh();

  

}
