/*
 * Wraps a JDMK connector client, picked by address type as HTTP, HTTPS or RMI, and forwards the
 * MBeanServer, RemoteMBeanServer and ClientNotificationHandler calls to it. setupJDMK connects,
 * subscribes this object to delegate and heartbeat notifications, and updates the frame. When a
 * heartbeat reports a terminated connection, reconnect disables the tree and starts a thread that
 * keeps calling setupJDMK with a fresh copy of the address. cleanupJDMK and that thread share the
 * locksmith lock and the allowReconnect flag, so once cleanup clears the flag no new attempt
 * starts. The heartbeat and reconnect settings are static and are read at each setup, so a change
 * affects every instance's next connection.
 */
package jam;

import com.sun.jdmk.NotificationRegistration;
import com.sun.jdmk.OperationContext;
import com.sun.jdmk.ProxyMBeanInstantiationException;
import com.sun.jdmk.comm.ClientNotificationHandler;
import com.sun.jdmk.comm.CommunicationException;
import com.sun.jdmk.comm.ConnectorAddress;
import com.sun.jdmk.comm.HeartBeatClientHandler;
import com.sun.jdmk.comm.HttpConnectorAddress;
import com.sun.jdmk.comm.HttpConnectorClient;
import com.sun.jdmk.comm.HttpsConnectorAddress;
import com.sun.jdmk.comm.HttpsConnectorClient;
import com.sun.jdmk.comm.RemoteMBeanServer;
import com.sun.jdmk.comm.RmiConnectorAddress;
import com.sun.jdmk.comm.RmiConnectorClient;

import java.awt.Color;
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
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;

import utils.Resources;
import utils.Utils;

/**
 * The implementation of an MBean Proxy for a remote MBeanServer. Implements
 * the XMBServerSkeleton interface and the RemoteMBeanServer interface for remote
 * connectors.
 *
 */
public class XRemoteMBeanServer extends XMBSImplementation implements
        ClientNotificationHandler, RemoteMBeanServer, XMBServerSkeleton,
        Serializable {
    
     //---------------------
    //Constants
    //---------------------
    private final static int DEFAULT_HEART_BEAT_PERIOD = 1000;
    private final static int DEFAULT_HEART_BEAT_RETRIES = 3;
    private final static int DEFAULT_RECONNECT_PERIOD = 1000;
    
    //---------------------
    //Members
    //---------------------
    private RemoteMBeanServer mbeanServer;

    /**
     * Applied to the client only inside setupJDMK, so clients that are already connected keep the
     * value they were built with.
     */
    private static int heartBeatPeriod = DEFAULT_HEART_BEAT_PERIOD;
    private static int heartBeatRetries = DEFAULT_HEART_BEAT_RETRIES;
    /**
     * Milliseconds the retry thread sleeps after a CommunicationException; static and
     * package-visible, so one value serves all instances.
     */
    static int reconnectPeriod = DEFAULT_RECONNECT_PERIOD;
    /**
     * Overwritten at the start of every setupJDMK call; reconnect captures it when the retry
     * thread is created.
     */
    ConnectorAddress connector;
    private int port;
    /**
     * Copied from the address and used only in the connection log messages; an address of none of
     * the three connector types leaves the previous values.
     */
    private String host;
    private boolean isCleaning = false;
    /**
     * Cleared by cleanupJDMK; the retry thread checks it under locksmith before each attempt and
     * again as its loop condition, so clearing it ends the retries.
     */
    boolean allowReconnect = true;
    /**
     * Held by cleanupJDMK and by each retry pass, so cleanup never runs in the middle of a
     * setupJDMK attempt.
     */
    Object locksmith = new Object();
    
    static int index = 0;
    
    //---------------------
    //Methods
    //---------------------
    public XRemoteMBeanServer(Jam frame, ConnectorAddress conn) {
       super("Remote MBeanServer", frame, new Color(204, 204, 255), 
             new Color(102, 102, 153));
        // A CommunicationException from the first connect starts background retries instead of
        // failing construction, so the frame exists but is disconnected; other exceptions still
        // propagate.
        try {
            setupJDMK(conn);
            notifyConnectionSucceeded();
        } catch (CommunicationException e) {
            reconnect();
        }
    }
    
    protected static int getHeartBeatPeriod() {
        return heartBeatPeriod;
    }

    /**
     * Takes effect on the next setupJDMK call, including one made by the retry thread.
     */
    protected static void setHeartBeatPeriod(int value) {
        heartBeatPeriod = value;
    }

    protected static int getHeartBeatRetries() {
        return heartBeatRetries;
    }

    protected static void setHeartBeatRetries(int value) {
        heartBeatRetries = value;
    }

    protected static long getReconnectPeriod() {
        return reconnectPeriod;
    }

    protected static void setReconnectPeriod(int value) {
        reconnectPeriod = value;
    }
    
    private void setupJDMK(ConnectorAddress conn)
            throws IllegalArgumentException {

        // Icon 15 is kept when the address matches none of the three types below; the mbeanServer
        // field then keeps whatever client it already held.
        ImageIcon icon = Resources.getSmallIcon(15);
        connector = conn;

        if (conn instanceof HttpConnectorAddress) {
            mbeanServer = new HttpConnectorClient();
            icon = Resources.getSmallIcon(17);
            port = ((HttpConnectorAddress) conn).getPort();
            host = ((HttpConnectorAddress) conn).getHost();
        }
        if (conn instanceof HttpsConnectorAddress) {
            mbeanServer = new HttpsConnectorClient();
            icon = Resources.getSmallIcon(19);
            port = ((HttpsConnectorAddress) conn).getPort();
            host = ((HttpsConnectorAddress) conn).getHost();
        }
        if (conn instanceof RmiConnectorAddress) {
            mbeanServer = new RmiConnectorClient();
            icon = Resources.getSmallIcon(23);
            port = ((RmiConnectorAddress) conn).getPort();
            host = ((RmiConnectorAddress) conn).getHost();
        }            
        // Connects before any listener is registered, because those registrations go over the
        // link; an unchecked CommunicationException from here on reaches the constructor or the
        // retry loop, which count it as a failed attempt.
        connect(conn);
        // Subscribes to the MBeanServerDelegate so its notifications reach handleNotification; a
        // malformed name or a missing delegate is ignored and setup continues.
        try {
            ((NotificationRegistration) mbeanServer).addNotificationListener(
                    new ObjectName("JMImplementation:type=MBeanServerDelegate"),
                    this, null, null);
        } catch (MalformedObjectNameException e) {
        } catch (InstanceNotFoundException e) {
        }
        // Hands this proxy, not the raw client, to the base class, so later calls pass through the
        // forwarders here and pick up the client that a reconnect installs.
        setXMBeanServer(this);
        setMBeanServerID(getMBeanServerID());
        // The heartbeat period and retry count in the next lines are read from the static fields
        // at this point, and this object is registered for heartbeat notifications, including the
        // termination that triggers reconnect.
        setFrameIcon(icon);
        ((HeartBeatClientHandler) mbeanServer).setHeartBeatPeriod(heartBeatPeriod);
        ((HeartBeatClientHandler) mbeanServer).setHeartBeatRetries(heartBeatRetries);
        ((HeartBeatClientHandler) mbeanServer).addHeartBeatNotificationListener(this, null, null);
        
    }

    /**
     * Locks both this and locksmith; waiting for locksmith lets a retry attempt that is already
     * running finish first. If the link is already down, cleanup only clears allowReconnect so the
     * retry thread stops. Otherwise it removes both listeners and then disconnects, catching each
     * failure so the later steps still run, and clears the flag at the end.
     */
    public synchronized void cleanupJDMK() {
        synchronized (locksmith) {            
            if (!mbeanServer.isConnected()) {
                allowReconnect = false;
            } else {
                isCleaning = true;
                try {
                    ((NotificationRegistration) mbeanServer).removeNotificationListener(new ObjectName("JMImplementation:type=MBeanServerDelegate"), this);
                } catch (Exception e) {
                }
                try {
                    ((HeartBeatClientHandler) mbeanServer).removeHeartBeatNotificationListener(this);
                } catch (Exception e) {
                //Do Nothing... Connection is probably down.
                }
                try {
                    mbeanServer.disconnect();
                } catch (Exception e) {
                //Do Nothing... Connection is probably down.
                }
                isCleaning = false;
                allowReconnect = false;
            }
        }
    }

    /**
     * Reads the delegate's MBeanServerId from the client directly.
     */
    private String getMBeanServerID() {
        // For a malformed name, a missing delegate or attribute, or a failed read, returns a fixed
        // error text instead of throwing, so setupJDMK can continue.
        try {
            return mbeanServer.getAttribute(new ObjectName("JMImplementation:type=MBeanServerDelegate"), "MBeanServerId").toString();
        } catch (MalformedObjectNameException e) {
        } catch (AttributeNotFoundException e) {
        } catch (InstanceNotFoundException e) {
        } catch (MBeanException e) {
        } catch (ReflectionException e) {
        }
        return ("Error getting MBeanServerID");
    }

    /**
     * Disables the tree and clears its selection only if it is still enabled, so repeated failures
     * don't repeat the unselect.
     */
    protected void notifyConnectionFailed() {
        System.out.println("Connection failed for host [" + host + " ] on port " + port + " , will try to reconnect every " + reconnectPeriod + "ms");
        if (getTree().isEnabled()) {
            getTree().setEnabled(false);
            getTree().unSelectAll();
        }
    }

    protected void notifyConnectionSucceeded() {
        System.out.println("Connection succeeded for host [" + host + "] on port " + port);
        if (!getTree().isEnabled()) {
            getTree().setEnabled(true);
        }
    }

    /**
     * Empty protected hook that the retry thread calls with each copied address before attempting
     * setup.
     */
    protected void notifyConnectionTry(ConnectorAddress connector) {
    }
    
    /**
     * Receives both delegate and heartbeat notifications. Each terminated-heartbeat notification
     * starts its own retry thread, and every notification, that one included, is still passed to
     * the base class.
     */
    public void handleNotification(Notification n, Object hb) {
        if(n.getType().equals("jdmk.connector.heartbeat.connection.terminated"))
            reconnect();
        super.handleNotification(n, hb);
    }

    public String toString() {
        return mbeanServer.toString();
    }
    /**
     * This method and the MBeanServer methods after it forward to whatever client the field holds
     * at call time, so after a reconnect they use the new client created by setupJDMK.
     */
    public void addNotificationListener(ObjectName name, 
                                        NotificationListener listener, 
                                        NotificationFilter filter, 
                                        Object handback) 
                                        throws InstanceNotFoundException {
        ((NotificationRegistration)mbeanServer).addNotificationListener(name, listener, filter, handback);
    }
    public void removeNotificationListener(ObjectName name, 
                                           NotificationListener listener) 
                                           throws InstanceNotFoundException, 
                                           ListenerNotFoundException {
        ((NotificationRegistration)mbeanServer).removeNotificationListener(name, listener);
    }
    public ObjectInstance createMBean(String className, ObjectName name) 
           throws ReflectionException, InstanceAlreadyExistsException, 
           MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
       return mbeanServer.createMBean(className, name);
    }
    
    public ObjectInstance createMBean(String className, ObjectName name, 
                                      ObjectName loaderName) 
                                      throws ReflectionException, 
                                      InstanceAlreadyExistsException, 
                                      MBeanRegistrationException, MBeanException, 
                                      NotCompliantMBeanException, InstanceNotFoundException {
       return mbeanServer.createMBean(className, name, loaderName);
    }
    
    public ObjectInstance createMBean(String className, ObjectName name, 
                                      Object[] params, String[] signature) 
                                      throws ReflectionException, 
                                      InstanceAlreadyExistsException, 
                                      MBeanRegistrationException, 
                                      MBeanException, NotCompliantMBeanException {
       return mbeanServer.createMBean(className, name, params, signature);
    }
    
    public ObjectInstance createMBean(String className, ObjectName name, 
                                      ObjectName loaderName, Object[] params, 
                                      String[] signature) 
                                      throws ReflectionException, 
                                      InstanceAlreadyExistsException, 
                                      MBeanRegistrationException, 
                                      MBeanException, 
                                      NotCompliantMBeanException, 
                                      InstanceNotFoundException {
       return mbeanServer.createMBean(className, name, loaderName, params, signature);
    }
    
    public void unregisterMBean(ObjectName name) 
                throws InstanceNotFoundException, MBeanRegistrationException {
       mbeanServer.unregisterMBean(name);
    }
    
    public ObjectInstance getObjectInstance(ObjectName name) 
                         throws InstanceNotFoundException {
       return mbeanServer.getObjectInstance(name);
    }
    
    public Set queryMBeans(ObjectName name, QueryExp query) {
       return mbeanServer.queryMBeans(name, query);
    }
    
    public Set queryNames(ObjectName name, QueryExp query) {
       return mbeanServer.queryNames(name, query);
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
    throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, 
           ReflectionException {
       return mbeanServer.getAttribute(name, attribute);
    }
    
    public AttributeList getAttributes(ObjectName name, String[] attributes) 
                         throws InstanceNotFoundException, ReflectionException {
       return mbeanServer.getAttributes(name, attributes);
    }
    
    public void setAttribute(ObjectName name, Attribute attribute) 
                throws InstanceNotFoundException, AttributeNotFoundException, 
                InvalidAttributeValueException, MBeanException, ReflectionException {
       mbeanServer.setAttribute(name, attribute);
    }
    
    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
                         throws InstanceNotFoundException, ReflectionException {
       return mbeanServer.setAttributes(name, attributes);
    }
    
    public Object invoke(ObjectName name, String operationName, 
                         Object[] params, String[] signature) 
                         throws InstanceNotFoundException, MBeanException, ReflectionException {
       // Unlike the other forwarders, this one also hands the operation's result to the parent
       // frame's addObject before returning it; if the remote call throws, that step is skipped.
       Object r = mbeanServer.invoke(name, operationName, params, signature);
       getJamParent().addObject(r);
       return r;
    }
    
    public String getDefaultDomain() {
       return mbeanServer.getDefaultDomain();
    }
    /**
     * The cache, mode, overflow and period settings below act on the current client only;
     * setupJDMK builds a new client on reconnect and does not copy them over.
     */
    public int setCacheSize(int size, boolean onAllConnectors) {
       return ((ClientNotificationHandler)mbeanServer).setCacheSize(size, onAllConnectors);
    }
    public int getCacheSize() {
       return ((ClientNotificationHandler)mbeanServer).getCacheSize();
    }
    public void clearCache() {
       ((ClientNotificationHandler)mbeanServer).clearCache();
    }
    
    public int getMode() {
       return ((ClientNotificationHandler)mbeanServer).getMode();
    }
    public void setMode(int value) {
       ((ClientNotificationHandler)mbeanServer).setMode(value);
    }
    public void getNotifications() {
       ((ClientNotificationHandler)mbeanServer).getNotifications();
    }
    
    public int getOverflowCount() {
       return ((ClientNotificationHandler)mbeanServer).getOverflowCount();
    }
    public void setOverflowCount(int value) {
       ((ClientNotificationHandler)mbeanServer).setOverflowCount(value);
    }
    public void setOverflowMode(int mode) {
       ((ClientNotificationHandler)mbeanServer).setOverflowMode(mode);
    }
    public int getOverflowMode() {
       return ((ClientNotificationHandler)mbeanServer).getOverflowMode();
    }
    
    public int getPeriod() {
       return ((ClientNotificationHandler)mbeanServer).getPeriod();
    }
    public void setPeriod(int value) {
       ((ClientNotificationHandler)mbeanServer).setPeriod(value);
    }
    
    //----------------------------------------
    // RemoteMBeanServer implementation
    //----------------------------------------
    public ConnectorAddress getMBeanServerAddress() {
       return mbeanServer.getMBeanServerAddress();
    }
    
    public String getClassForProxyMBean(ObjectInstance oi)
       throws ProxyMBeanInstantiationException {
       return mbeanServer.getClassForProxyMBean(oi);
    }
    /**
     * Besides asking the client, keeps the tree in step with the link: a lost link disables the
     * tree and clears its selection, and a live link re-enables it, each only when the state
     * actually changes.
     */
    public boolean isConnected() {
        boolean conn = mbeanServer.isConnected();
        if(!conn){
            if(getTree().isEnabled()){
                getTree().setEnabled(conn);
                getTree().unSelectAll();
            }        
        } else {
            if(!getTree().isEnabled())
                getTree().setEnabled(conn);
        }
        return conn;
    }
    
    /**
     * Forwards to the current client without replacing it or registering listeners, both of which
     * only setupJDMK does.
     */
    public String connect(ConnectorAddress conn){
       return mbeanServer.connect(conn);
    }
    
    public void disconnect(){
       mbeanServer.disconnect();
    }
    
   /**
    * Returns what the client reports, whereas the private getMBeanServerID reads the delegate
    * attribute and replaces errors with a fixed text.
    */
   public String getMBeanServerId(){
      return mbeanServer.getMBeanServerId();
   }
   public OperationContext getOperationContext(){
      return mbeanServer.getOperationContext();
   }
   public void setOperationContext(OperationContext context){
      mbeanServer.setOperationContext(context);
   }
    
    /**
     * Builds a new address with the same host, port and auth info, or the RMI name in the overload
     * below, so each retry hands setupJDMK its own address object.
     */
    private ConnectorAddress cloneConnection(HttpConnectorAddress conn) {
        return new HttpConnectorAddress(conn.getHost(), conn.getPort(), conn.getAuthInfo());
    }
    private ConnectorAddress cloneConnection(HttpsConnectorAddress conn) {
        return new HttpsConnectorAddress(conn.getHost(), conn.getPort(), conn.getAuthInfo());
    }
    private ConnectorAddress cloneConnection(RmiConnectorAddress conn) {
        return new RmiConnectorAddress(conn.getHost(), conn.getPort(), conn.getName());
    }

    /**
     * Logs the failure, then starts a thread that loops until a setup succeeds or allowReconnect
     * is cleared. Each pass holds locksmith, copies the captured address by type and calls
     * setupJDMK. The catch sits outside the synchronized block, so the lock is released before the
     * sleep and cleanupJDMK can get in between attempts. With the default 1000 ms, a server that
     * stays down gets about one attempt per second, plus the time each failed connect takes.
     */
    private void reconnect() {
        notifyConnectionFailed();
        new Thread() {
            // Captured once when the thread is created, so every pass copies this same address
            // even though setupJDMK overwrites connector.
            ConnectorAddress conn = connector;
            ConnectorAddress newConn = null;

            public void run() {
                do {
                    try {
                        synchronized (locksmith) {
                            if (allowReconnect) {
                                if (conn instanceof HttpConnectorAddress) {
                                    newConn = XRemoteMBeanServer.this.cloneConnection((HttpConnectorAddress) conn);
                                }
                                if (conn instanceof HttpsConnectorAddress) {
                                    newConn = XRemoteMBeanServer.this.cloneConnection((HttpsConnectorAddress) conn);
                                }
                                if (conn instanceof RmiConnectorAddress) {
                                    newConn = XRemoteMBeanServer.this.cloneConnection((RmiConnectorAddress) conn);
                                }
                                notifyConnectionTry(newConn);
                                setupJDMK(newConn);
                                notifyConnectionSucceeded();
                                // Leaves both the lock and the loop; allowReconnect stays true, so
                                // a later termination can start another retry thread.
                                return;
                            }
                        }
                    } catch (CommunicationException e) {
                        Utils.sleep(reconnectPeriod);
                    } catch (Throwable e) {
                        // Anything other than a CommunicationException is printed and retried at
                        // once, without the sleep.
                        e.printStackTrace();
                    }
                } while (allowReconnect);
            }
        }.start();
    }
}
