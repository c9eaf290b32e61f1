/*
 * Hosts a JMX MBeanServer inside the gui window built by XMBSImplementation and exposes it through
 * both the standard MBeanServer interface and XMBServerSkeleton. The constructors taking only a
 * Jam create the server with MBeanServerFactory, then hand this object to the superclass and read
 * the server's id from its delegate MBean. Almost every method then forwards unchanged to the
 * mbeanServer field; invoke also passes each operation result to the parent Jam before returning
 * it.
 */
package jam;

import java.awt.Color;
import java.io.ObjectInputStream;
import java.io.Serializable;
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
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

import utils.Resources;

/**
 * XMBeanServer is a local XMBServerSkeleton that forwards every call
 * to an MBeanServer it creates.  Results of invoked operations are
 * also handed to the parent Jam.
 */

public class XMBeanServer
  extends XMBSImplementation
  implements MBeanServer, XMBServerSkeleton, Serializable {

  /**
   * Target of all forwarding; each forwarding method dereferences it, so it has to be set before
   * any call. Only the constructors taking a Jam without colours assign it here.
   */
  protected MBeanServer mbeanServer;

  /**
   * Only passes its arguments to the superclass; it creates no MBeanServer and leaves mbeanServer
   * unset.
   */
  public XMBeanServer(String serverID,
                      Jam parent,
                      Color borderColor,
                      Color backgroundColor) {
    super(serverID, parent, borderColor, backgroundColor);
  }

  /**
   * Creates a server with the factory's default domain and a fixed border and background colour.
   */
  public XMBeanServer(Jam jam) {
    super("MBeanServer", jam, new Color(102, 102, 153), new Color(204, 204, 255));
    setupJDMK();
  }

  /**
   * Creates an MBeanServer with the given default domain.
   */
  public XMBeanServer(Jam jam, String defaultDomain) {
    // Passes a different colour pair from the no-domain constructor.
    super("MBeanServer", jam, new Color(225, 183, 245), new Color(243, 228, 248));
    setupJDMK(defaultDomain);
  }

  private void setupJDMK() {
    setupJDMK("");
  }

  private void setupJDMK(String defaultDomain) {
    // An empty name selects the no-argument factory method and the JMX default domain; any other
    // name, e.g. test, becomes the domain of ObjectNames registered without one.
    // createMBeanServer, unlike newMBeanServer, keeps a reference so
    // MBeanServerFactory.findMBeanServer can return the server.
    if("".equals(defaultDomain))
      mbeanServer = MBeanServerFactory.createMBeanServer();
    else
      mbeanServer = MBeanServerFactory.createMBeanServer(defaultDomain);
    // The MBeanServer must exist before these calls, since both go through it; getMBeanServerID
    // reads an attribute of the delegate MBean.
    super.setupJDMK(this);
    // Stores the id read back from the delegate, or the error text if that read failed.
    setMBeanServerID(getMBeanServerID());
    setFrameIcon(Resources.getSmallIcon(15));

  }

  /**
   * Asks the MBeanServerDelegate for the id of this MBeanServer.
   */
  protected String getMBeanServerID() {
    String serverID = null;
    try {
      // Every MBeanServer registers a delegate MBean under this name that publishes the server's
      // unique id as MBeanServerId.
      serverID = mbeanServer.getAttribute
	(new ObjectName("JMImplementation:type=MBeanServerDelegate"),
	 "MBeanServerId").toString();
    } catch (Exception e) {
      e.printStackTrace();
      // A failed read does not abort construction; the text is the fixed prefix joined directly to
      // the message, e.g. message x gives Error getting MBeanServerIDx.
      serverID = "Error getting MBeanServerID"+e.getMessage();
    }
    return serverID;
  }

  /**
   * Shows the wrapped server's own description rather than the window's.
   */
  public String toString() { return mbeanServer.toString(); }

  /** MBeanServer interface implemented. **/



  public Object instantiate(String className)
    throws ReflectionException, MBeanException {
    // The instantiate forms create an object without registering it; the loaderName variants load
    // the class through the class loader MBean registered under that name.
    return mbeanServer.instantiate(className);
  }

  public Object instantiate(String className, ObjectName loaderName)
    throws ReflectionException, MBeanException, InstanceNotFoundException {
    return mbeanServer.instantiate(className, loaderName);
  }

  public Object instantiate(String className,
                            Object params[],
                            String signature[])
    throws ReflectionException, MBeanException {
    return mbeanServer.instantiate(className, params, signature);
  }

  public Object instantiate(String className,
                            ObjectName loaderName,
                            Object params[],
                            String signature[])
    throws ReflectionException, MBeanException, InstanceNotFoundException {
    return mbeanServer.instantiate(className, loaderName, params, signature);
  }

  public void addNotificationListener(ObjectName name,
                                      NotificationListener listener,
                                      NotificationFilter filter,
                                      Object handback)
    throws InstanceNotFoundException {
    mbeanServer.addNotificationListener(name, listener, filter, handback);
  }

  public void addNotificationListener(ObjectName name,
                                      ObjectName listener,
                                      NotificationFilter filter,
                                      Object handback)
    throws InstanceNotFoundException {
    // Here the listener is itself a registered MBean, given by name rather than as an object.
    mbeanServer.addNotificationListener(name, listener, filter, handback);
  }

  public void removeNotificationListener(ObjectName name,
                                         NotificationListener listener)
    throws InstanceNotFoundException, ListenerNotFoundException {
    // Removes every registration of the listener regardless of filter and handback; the
    // four-argument forms further down remove only the matching registration.
    mbeanServer.removeNotificationListener(name, listener);
  }

  public void removeNotificationListener(ObjectName name,
                                         ObjectName listener)
    throws InstanceNotFoundException, ListenerNotFoundException {
    mbeanServer.removeNotificationListener(name, listener);
  }

  public ObjectInstance createMBean(String className, ObjectName name)
    throws ReflectionException, InstanceAlreadyExistsException,
    MBeanRegistrationException, MBeanException,
    NotCompliantMBeanException {
    // createMBean instantiates and registers in one step and returns the name actually used;
    // registerMBean does the same for an object that already exists.
    return mbeanServer.createMBean(className, name);
  }

  public  ObjectInstance createMBean(String className,
                                     ObjectName name,
                                     ObjectName loaderName)
    throws ReflectionException, InstanceAlreadyExistsException,
    MBeanRegistrationException, MBeanException,
    NotCompliantMBeanException, InstanceNotFoundException {
    return mbeanServer.createMBean(className, name, loaderName);
  }

  public ObjectInstance createMBean(String className,
				    ObjectName name,
				    Object params[],
				    String signature[])
    throws ReflectionException, InstanceAlreadyExistsException,
    MBeanRegistrationException, MBeanException,
    NotCompliantMBeanException {
    return mbeanServer.createMBean(className, name, params, signature);
  }

  public ObjectInstance createMBean(String className,
				    ObjectName name,
				    ObjectName loaderName,
				    Object params[],
				    String signature[])
    throws ReflectionException, InstanceAlreadyExistsException,
    MBeanRegistrationException, MBeanException,
    NotCompliantMBeanException, InstanceNotFoundException {
    return mbeanServer.createMBean(className, name, loaderName, params, signature);
  }
  public ObjectInstance registerMBean(Object object, ObjectName name)
    throws InstanceAlreadyExistsException,
    MBeanRegistrationException, NotCompliantMBeanException {
    return mbeanServer.registerMBean(object, name);
  }
  public void unregisterMBean(ObjectName name)
    throws InstanceNotFoundException, MBeanRegistrationException {
    mbeanServer.unregisterMBean(name);
  }
  public ObjectInstance getObjectInstance(ObjectName name)
    throws InstanceNotFoundException {
    return mbeanServer.getObjectInstance(name);
  }

  public Set queryMBeans(ObjectName patterns, QueryExp query) {
    return mbeanServer.queryMBeans(patterns, query);
  }

  public Set queryNames(ObjectName patterns, QueryExp query) {
    return mbeanServer.queryNames(patterns, query);
  }
  public boolean isRegistered(ObjectName name) {
    return mbeanServer.isRegistered(name);
  }
  public MBeanInfo getMBeanInfo(ObjectName name)
    throws InstanceNotFoundException, IntrospectionException,
    ReflectionException {
    return mbeanServer.getMBeanInfo(name);
  }

  public Integer getMBeanCount() {
    return mbeanServer.getMBeanCount();
  }

  public Object getAttribute(ObjectName name, String attribute)
    throws MBeanException, AttributeNotFoundException,
    InstanceNotFoundException, ReflectionException {
    return mbeanServer.getAttribute(name, attribute);
  }
  public AttributeList getAttributes(ObjectName name, String[] attributes)
    throws InstanceNotFoundException, ReflectionException {
    // Declares fewer exceptions than the XMBServerSkeleton version, which still satisfies it;
    // unreadable attributes are dropped from the returned list rather than failing, which
    // XMBeanAttributes notices as a short list.
    return mbeanServer.getAttributes(name, attributes);
  }
  public void setAttribute(ObjectName name, Attribute attribute)
    throws InstanceNotFoundException, AttributeNotFoundException,
    InvalidAttributeValueException, MBeanException, ReflectionException {
    mbeanServer.setAttribute(name, attribute);
  }
  public AttributeList setAttributes(ObjectName name, AttributeList attributes)
    throws InstanceNotFoundException, ReflectionException {
    // Returns only the attributes actually set, so comparing its size with the input shows which
    // ones failed.
    return mbeanServer.setAttributes(name, attributes);
  }

  public Object invoke(ObjectName name,
                              String operationName,
                              Object params[],
                              String signature[])
    throws InstanceNotFoundException, MBeanException,
    ReflectionException {
    // Exceptions from the server propagate before the parent is reached, so only successful
    // invocations are handed on; a successful result, including the null of a void operation, goes
    // to getJamParent().addObject before the caller sees it.
    Object result = mbeanServer.invoke(name, operationName, params, signature);

    // hand the result to the parent Jam
    getJamParent().addObject(result);

    return result;
  }

  public String getDefaultDomain() {
    // Also serves XMBServerSkeleton, so callers of either interface see the domain chosen in
    // setupJDMK.
    return mbeanServer.getDefaultDomain();
  }

  public boolean isInstanceOf(ObjectName name, String className)
    throws InstanceNotFoundException {
    return mbeanServer.isInstanceOf(name, className);
  }

  public ObjectInputStream deserialize(ObjectName name, byte[] data)
    throws InstanceNotFoundException, OperationsException {
    // The deserialize forms rebuild an object stream from bytes using the class loader of the
    // named MBean, of the named class, or of the given loader MBean.
    return mbeanServer.deserialize(name, data);
  }

  public ObjectInputStream deserialize(String className, byte[] data)
    throws OperationsException, ReflectionException {
    return mbeanServer.deserialize(className, data);
  }

  public  ObjectInputStream deserialize(String className,
                                               ObjectName loaderName,
                                               byte[] data)
    throws InstanceNotFoundException, OperationsException,
    ReflectionException {
    return mbeanServer.deserialize(className, loaderName, data);
  }

  public void removeNotificationListener(ObjectName name,
                                         NotificationListener listener,
                                         NotificationFilter filter,
                                         Object handback)
    throws InstanceNotFoundException, ListenerNotFoundException {
    mbeanServer.removeNotificationListener(name, listener, filter, handback);
  }

  public void removeNotificationListener(ObjectName name,
                                         ObjectName listener,
                                         NotificationFilter filter,
                                         Object handback)
    throws InstanceNotFoundException, ListenerNotFoundException {
    mbeanServer.removeNotificationListener(name, listener, filter, handback);
  }

  public String[] getDomains() {
    return mbeanServer.getDomains();
  }

  public ClassLoader getClassLoaderFor(ObjectName mbeanName)
    throws InstanceNotFoundException {
    // getClassLoaderFor returns the loader that loaded the named MBean, whereas getClassLoader
    // looks up a loader that is itself registered under loaderName.
    return mbeanServer.getClassLoaderFor(mbeanName);
  }

  public ClassLoader getClassLoader(ObjectName loaderName)
    throws InstanceNotFoundException {
    return mbeanServer.getClassLoader(loaderName);
  }

  public ClassLoaderRepository getClassLoaderRepository() {
    // The repository is the ordered list of loaders the server searches when no loader is named.
    return mbeanServer.getClassLoaderRepository();
  }

}
