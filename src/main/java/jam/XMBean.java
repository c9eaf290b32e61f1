package jam;

import java.io.Serializable;
import java.util.Date;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.swing.Icon;

import utils.Preferences;
import utils.Utils;

/**
 * XMBeans are wrappers for MBeans in the MBean server.<P>
 *
 * XMBeans use an object name to find their mbean and contain an
 * XMBServerSkeleton used to forward MBeanServer requests.<P>
 *
 * To change the MBeanServer an XMBean talks to you only need to
 * change the XMBServerSkeleton the XMBean uses.<P>
 */

public class XMBean
  implements Serializable
{

  /**
   * Every forwarding call passes this name to the skeleton. Only the constructors set it.
   */
  private ObjectName objectName;
  private XMBServerSkeleton mbeanServer;
  private Icon icon;
  private String text;

  /**
   * Use a MBeanServer to construct a new XMBean.
   */
  public XMBean(ObjectName objectName, XMBServerSkeleton xmbServer)
    throws InstanceNotFoundException {
    setMBeanServer(xmbServer);
    setObjectName(objectName);
    // Runs on every construction and may end the whole process; see expire.
    expire();
  }

  /**
   * Uses obj.getClass() to get the class name, but doesn't create an
   * association with the object.
   */
  protected XMBean(Object obj) {
    String str = obj.getClass().toString();
    try {
      // Builds a name of the form DefaultDomain:name=<generated>, so the display text comes from
      // the name key. Any failure is swallowed, leaving objectName and text null.
      setObjectName(new ObjectName
		    ("DefaultDomain", "name", Utils.generateName(str)));
    }
    catch(Exception e2){}
    expire();
  }

  private static void expire() {
    // Compares now with Preferences.dongle, read as milliseconds since the epoch. Once that moment
    // has passed, Utils.expire runs and the JVM exits with status 0, so no XMBean is built after
    // it.
    if(new Date().after(new Date(Preferences.dongle))) {
      Utils.expire();
      System.exit(0);
    }
  }

  /**
   * Get the mbeans java.lang.Class.getName().
   */
  public String getClassName()
    throws InstanceNotFoundException {
    return getObjectInstance().getClassName();
  }

  /**
   * Invoke an operation.
   *
   * @param operationName the operation to invoke.
   */
  public Object invoke(String operationName)
    throws Exception
  {
    // Null params and signature select a no-argument operation.
    return mbeanServer.invoke(getObjectName(), operationName, null, null);
  }

  /**
   * Invoke an operation.
   *
   * @param params the arguments.  Just pass null if there are none.
   * @param signature the parameter types.  Just pass null if there
   * are no arguements.
   */
  public Object invoke(String operationName,
		       Object[] params,
		       String[] signature)
    throws Exception
  {
    return mbeanServer.invoke(getObjectName(), operationName, params,
			      signature);
  }

  /**
   * Set an attribute of the mbean.
   *
   * @param attribute An instance of the Attribute class defining the
   * new attribute value.
   */
  public void setAttribute(Attribute attribute)
    throws InstanceNotFoundException, AttributeNotFoundException,
    InvalidAttributeValueException,
    MBeanException, ReflectionException
  {
    mbeanServer.setAttribute(getObjectName(), attribute);
  }

  /**
   * Get an attribute of the MBean.
   *
   * @param attribute The name of the attribute to be retrieved.
   */
  public Object getAttribute(String attribute)
    throws MBeanException, AttributeNotFoundException,
    InstanceNotFoundException, ReflectionException
  {
    return mbeanServer.getAttribute(getObjectName(), attribute);
  }

  /**
   * Get a list of attributes of the MBean.
   *
   * @param attributes A list of the attributes to be retrieved.
   */
  public AttributeList getAttributes(String[] attributes)
    throws MBeanException, AttributeNotFoundException,
    InstanceNotFoundException, ReflectionException
  {
    return mbeanServer.getAttributes(getObjectName(), attributes);
  }

  /**
   * Get a list of the attributes described by the infos.
   *
   * @param attrAccessors A list of MBeanAttributeInfos each describes
   * the requested attribute.
   */
  public AttributeList getAttributes(MBeanAttributeInfo attrAccessors[])
    throws MBeanException, AttributeNotFoundException,
    InstanceNotFoundException, ReflectionException
  {
    // Names keep the order of the infos, and loadAttributes reads the returned list in that same
    // order.
    String attributes[] = new String[attrAccessors.length];
    for(int i=0; i<attrAccessors.length; i++)
      attributes[i] = attrAccessors[i].getName();
    return getAttributes(attributes);
  }

  /**
   * Gets the underlying XMBServerSkeleton which performs calls to the
   * actual MBeanServer.
   */
  public XMBServerSkeleton getMBeanServer() { return mbeanServer; }

  /**
   * Sets the XMBServerSkeleton to use.
   */
  public void setMBeanServer(XMBServerSkeleton mbeanServer) {
    this.mbeanServer = mbeanServer;
  }

  /**
   * Gets the instance of the MBean this XMBean is monitoring.  The
   * object name is used to get the correct instance.
   */
  public ObjectInstance getObjectInstance()
    throws InstanceNotFoundException {
    return mbeanServer.getObjectInstance(getObjectName());
  }

  /**
   * Gets the ObjectName of the instance of the MBean this XMBean is
   * monitoring.
   */
  public ObjectName getObjectName() {
    return objectName;
  }

  private void setObjectName(ObjectName objectName)
    throws InstanceNotFoundException {
    this.objectName = objectName;
    // Display text is the name key property, or the domain when there is none.
    // DefaultDomain:name=foo gives foo, and JMImplementation:type=MBeanServerDelegate gives
    // JMImplementation.
    String indexProperty = getObjectName().getKeyProperty("name");
    if(indexProperty == null)
      setText(getObjectName().getDomain());
    else
      setText(indexProperty);
  }

  /**
   * Returns MBeanInfo for the XMBean
   */
  public MBeanInfo getMBeanInfo()
    throws InstanceNotFoundException, IntrospectionException, ReflectionException {
    return mbeanServer.getMBeanInfo(getObjectName());
  }

  /**
   * Equality rests only on the object name, so two XMBeans with the same name are equal even when
   * they use different skeletons.
   */
  public boolean equals(Object xOb) {
    if(xOb instanceof XMBean)
      return getObjectName().equals
	(((XMBean)xOb).getObjectName());
    return false;
  }

  public String getText() { return text; }
  public void setText(String text) { this.text = text; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon icon) { this.icon = icon; }
  /**
   * Returns the display text, which is null if no name was set.
   */
  public String toString() { return getText(); }
}
