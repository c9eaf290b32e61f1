/*
 * Defines the calls the gui makes on an MBeanServer, so that XMBean and the views never hold a
 * server directly. An XMBean keeps one implementation and forwards its attribute, operation and
 * lookup requests through it, and XMBeanServer supplies one backed by a locally created
 * MBeanServer. The first group copies signatures from javax.management.MBeanServer, so one class
 * can implement both interfaces with shared methods. Extending Serializable lets an XMBean, which
 * stores an implementation in a field, be serialized with it.
 */
package jam;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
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
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * XMBServerSkeleton is the communications layer between the gui
 * and the MBeanServer.  MBeanServer calls are made through a class
 * that implements XMBServerSkeleton.
 *
 * <P>This idea is similar to XMBean & MBeans.  The XMBean forwards all
 * calls to the actual MBean through an XMBServerSkeleton.<P>
 *
 * @see XMBean
 */

public interface XMBServerSkeleton extends Serializable

{

  /** MBeanServer Interface implemented. **/

  public void addNotificationListener(ObjectName name,
                                      NotificationListener listener,
                                      NotificationFilter filter,
                                      Object handback)
    throws InstanceNotFoundException;

  /**
   * Removes every registration of this listener on the named MBean, whatever filter and handback
   * it was added with.
   */
  public void removeNotificationListener(ObjectName name,
                                         NotificationListener listener)
    throws InstanceNotFoundException, ListenerNotFoundException;

  public ObjectInstance createMBean(String className,
				    ObjectName name)
    throws ReflectionException, InstanceAlreadyExistsException,
    MBeanRegistrationException, MBeanException,
    NotCompliantMBeanException;

  /**
   * params and signature are parallel arrays: signature[i] is the class name of params[i], and
   * together they select the constructor the server calls.
   */
  public ObjectInstance createMBean(String className,
				    ObjectName name,
				    Object params[],
				    String signature[])
    throws ReflectionException, InstanceAlreadyExistsException,
    MBeanRegistrationException, MBeanException,
    NotCompliantMBeanException;

  public void unregisterMBean(ObjectName name)
    throws InstanceNotFoundException, MBeanRegistrationException;

  public ObjectInstance getObjectInstance(ObjectName name)
    throws InstanceNotFoundException;

  /**
   * A null pattern and null query match every registered MBean; this set holds ObjectInstance
   * values, while queryNames returns ObjectName values.
   */
  public Set queryMBeans(ObjectName patterns, QueryExp query);

  public Set queryNames(ObjectName patterns, QueryExp query);

  public MBeanInfo getMBeanInfo(ObjectName name)
    throws InstanceNotFoundException, IntrospectionException,
    ReflectionException;

  public Integer getMBeanCount();

  public Object getAttribute(ObjectName name, String attribute)
    throws MBeanException, AttributeNotFoundException,
    InstanceNotFoundException, ReflectionException;

  /**
   * Declares more checked exceptions than MBeanServer.getAttributes; an implementing method may
   * declare fewer, so XMBeanServer satisfies both interfaces with one method.
   */
  public AttributeList getAttributes(ObjectName name, String[] attributes)
    throws MBeanException, AttributeNotFoundException,
    InstanceNotFoundException, ReflectionException;

  public void setAttribute(ObjectName name, Attribute attribute)
    throws InstanceNotFoundException, AttributeNotFoundException,
    InvalidAttributeValueException,
    MBeanException, ReflectionException;

  /**
   * XMBean passes null for both arrays when the operation takes no arguments.
   */
  public Object invoke(ObjectName name,
		       String operationName,
		       Object params[],
		       String signature[])
    throws InstanceNotFoundException, MBeanException,
    ReflectionException;

  /** XMBServerSkeleton interface implemented. **/

  public String getDefaultDomain();

  public boolean isMultiSelect();
  public List getSelected();
  public void unSelectAll();
  /**
   * getLocation, getSize and setVisible match java.awt.Component methods of the same names, so a
   * window class implementing this interface satisfies them with what it inherits.
   */
  public Point getLocation();
  public Dimension getSize();
  public void setVisible(boolean visible);

}
