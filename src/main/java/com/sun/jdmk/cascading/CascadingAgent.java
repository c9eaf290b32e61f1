/*
 * Mirrors the MBeans of one remote MBean server into the local MBean server as proxy MBeans
 * registered under the same names. preRegister records the local server and creates the connector
 * client by reflection. start then connects, listens for heartbeat and remote delegate events,
 * loads the matching remote MBeans as proxies and finally listens to the local delegate. The names
 * of the proxies it creates are kept in registeredRemoteObjs, which the filter, the notification
 * handlers and stop all consult. stop reverses start: it drops the remote listeners, unregisters
 * every tracked proxy, removes the local listener and disconnects.
 */
package com.sun.jdmk.cascading;

import com.sun.jdmk.GenericProxy;
import com.sun.jdmk.NotificationRegistration;
import com.sun.jdmk.Trace;
import com.sun.jdmk.comm.CommunicationException;
import com.sun.jdmk.comm.ConnectorAddress;
import com.sun.jdmk.comm.HeartBeatClientHandler;
import com.sun.jdmk.comm.HeartBeatNotification;
import com.sun.jdmk.comm.HttpConnectorAddress;
import com.sun.jdmk.comm.HttpsConnectorAddress;
import com.sun.jdmk.comm.RemoteMBeanServer;
import com.sun.jdmk.comm.RmiConnectorAddress;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.JMRuntimeException;
import javax.management.MBeanRegistration;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ServiceNotFoundException;

/**
 * Acts as its own notification filter and listener, so the shared fields below are read from
 * notification threads as well as from the synchronized start and stop.
 */
public class CascadingAgent
    implements java.io.Serializable,
               NotificationListener,
               MBeanRegistration,
               CascadingAgentMBean,NotificationFilter
{

    /**
     * Constructs a CascadingAgent object with all parameters set to default
     * values.
     */
    public CascadingAgent() {

    }

    /**
     * start passes this object as the filter for the local delegate listener, so only events about
     * names still in registeredRemoteObjs reach handleLocalNotification; the cast assumes every
     * event is an MBeanServerNotification, which is what the delegate emits.
     */
    public boolean isNotificationEnabled(Notification n) {
        ObjectName name=((MBeanServerNotification) n).getMBeanName();

        if (registeredRemoteObjs.contains(name)) return true;

        return false;
    }

    /**
     * Store the MBeanServer in which the CascadingAgent is registered
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name)
        throws Exception {

        // Kept for register, unregister and the local delegate listener added by start, so start
        // is meant to run only after this registration.
        this.mserver=server;
        // A client passed to the four-argument constructor is kept; otherwise one is created from
        // the configured class name.
        if (conClient==null) {
             // Instantiate a client from the client connector class
            try {
                this.conClient=(RemoteMBeanServer) 
                    (Class.forName(getClientConnectorClassName()).newInstance());
            } catch(Exception e) {
                // Any reflection failure is reported as ServiceNotFoundException, which makes the
                // local server reject this registration.
                throw new ServiceNotFoundException(e.getClass().getName()+": "+e.getMessage());
            }
        }

        return (name);
    }

    public void postRegister(Boolean b) {
    }

    public void preDeregister() throws Exception {}

    /**
     * Returns the connector client class name.
     */
    public String getClientConnectorClassName() {
        // A null name means the RMI client class is used.
        if (this.conClName != null) return this.conClName;
        return "com.sun.jdmk.comm.RmiConnectorClient";           // default value
    }

    public void setClientConnectorClassName(String className) {
        // start reads the class name and address only while activating, so changing them while
        // connected is refused with IllegalStateException.
        if (isActive)
            throw new IllegalStateException("The cascading agent is active");
        this.conClName=className;
    }

    public RemoteMBeanServer getRemoteMBeanServer() {
        return conClient;
    }

    public ConnectorAddress getAddress() {
        return address;
    }

    public void setAddress(ConnectorAddress adaptor) {
        if (isActive)
            throw new IllegalStateException("The cascading agent is active");
  
        this.address=adaptor;
    }

    public Integer getNbOfRemoteMBeans() {
        // Counts the tracked proxy names only; the remote server is not contacted.
        return new Integer(registeredRemoteObjs.size());
    }

    /**
     * Builds a new set by asking the remote server for each tracked name. A name whose lookup
     * throws is left out silently, so the result can be smaller than getNbOfRemoteMBeans.
     */
    public Set getRemoteMBeans() {
        Set set = new HashSet();
        ObjectInstance oi= null;

        Enumeration e=registeredRemoteObjs.elements();
        while(e.hasMoreElements()){
            try {
                oi=conClient.getObjectInstance((ObjectName) e.nextElement());
                set.add(oi);
            }catch(Exception ex) {}
        }

        return set;
    }

    public QueryExp getQuery() {
        return query;
    }

    public ObjectName getPattern() {
        return pattern;
    }
 
   
    /**
     * Constructs a CascadingAgent object whose client connector class
     * is derived from the given address.
     *
     * @param adaptor The ConnectorAddress used.
     */
    public CascadingAgent(ConnectorAddress adaptor) {
        super();

        this.address=adaptor;
        // findConnectorClientClassName throws IllegalArgumentException for an address type it does
        // not know, so construction fails early.
        this.conClName=findConnectorClientClassName(adaptor);
    }


    /**
     * Constructs a CascadingAgent object.
     *
     * @param adaptor The MBean server adaptor used.
     * @param conClName The name of the Java class which implements
     *                  the RemoteMBeanServer interface compatible with the
     *                  MBeanServerAdaptor
     */
    public CascadingAgent(ConnectorAddress adaptor, String conClName) {
        super();

        this.address=adaptor;
        this.conClName=conClName;
    }

    /**
     * Constructs a CascadingAgent object.
     *
     * @param adaptor The MBean server adaptor used.
     * @param conClient The RemoteMBeanServer client to use. It must be
     *                  compatible with the MBeanServerAdaptor
     * @param pattern
     * @param query
     */
    public CascadingAgent(ConnectorAddress adaptor, RemoteMBeanServer conClient,
        ObjectName pattern, QueryExp query) {
        super();

        this.address=adaptor;
        this.conClient=conClient;
        // Recording the supplied client's own class name makes the class-name comparison in start
        // match, so start reuses this client instead of creating a new one.
        this.conClName=conClient.getClass().getName();
        this.pattern=pattern;
        this.query=query;
    }

    /**
     * Constructs a CascadingAgent object.
     *
     * @param adaptor The MBean server adaptor used.
     * @param conClName The name of the Java class which implements
     *                  the RemoteMBeanServer compatible with the
     *                  MBeanServerAdaptor
     * @param pattern
     * @param query
     */
    public CascadingAgent(ConnectorAddress adaptor, String conClName,
        ObjectName pattern, QueryExp query) {
        super();

        this.address=adaptor;
        this.conClName=conClName;
        this.pattern=pattern;
        this.query=query;
    }

    /**
     * Constructs a CascadingAgent object.
     *
     * @param adaptor The MBean server adaptor used.
     * @param pattern
     * @param query
     */
    public CascadingAgent(ConnectorAddress adaptor, ObjectName pattern,
            QueryExp query) {
        super();

        this.address=adaptor;
        // Same address-based selection as the one-argument constructor, with the
        // IllegalArgumentException for an unknown address type.
        this.conClName=findConnectorClientClassName(adaptor);
        this.pattern=pattern;
        this.query=query;
    }

    /**
     * start registers the remote listeners with a null handback and the local one with the
     * handback "local", so any non-null handback marks a local event.
     */
    public void handleNotification(Notification n, Object h) {
        if(h==null){
            // Notification from the remote side
            if (n instanceof HeartBeatNotification) {
                handleHeartbeatNotification(n);
            }
            else handleRemoteNotification(n);
        }
        else { // local notification
            handleLocalNotification(n);
        }
    }

    public void postDeregister() {
        try {
            // Tearing down here removes the proxies and disconnects once this agent leaves the
            // local server; failures are only logged when debugging is on.
            stop();
        } catch(Exception e) {
            if (isDebugOn())
                debugex("postDeregister", e);
        }
    }

    /**
     * Synchronized together with stop, so activation and teardown never interleave on this object.
     */
    public synchronized void start() {
        if (!isActive) {

            // A new client is created when none exists or when the class name was changed while
            // inactive; a client of the matching class is reused.
            if ((conClient == null) ||
                (!conClient.getClass().getName().equals(getClientConnectorClassName()))) {
                // Instantiate a client from the client connector class
                try {
                    this.conClient=(RemoteMBeanServer)
                    (Class.forName(getClientConnectorClassName()).newInstance());
                } catch(Exception e) {
                    throw new JMRuntimeException(e.getClass().getName()+": "+e.getMessage());
                }
            }
            // connect to the remote agent
            try {
                // A CommunicationException is unchecked here and leaves isActive false, so a later
                // start tries the whole activation again.
                conClient.connect(address);
            }
            catch(CommunicationException e) { 
                throw e;
            }
            // Heartbeat events are requested only from clients that support them. With a null
            // handback they go to handleHeartbeatNotification, which stops the agent when the
            // connection is lost.
            if (conClient instanceof HeartBeatClientHandler) {
                // Add heartbeat notification
                try {
                    // Send a heartbeat notification every two seconds
                    ((HeartBeatClientHandler) conClient).setHeartBeatPeriod(2000);
                    ((HeartBeatClientHandler) conClient).addHeartBeatNotificationListener(this, null, null);
                }
                catch(Exception e) { 
                    if (isDebugOn())
                        debug("start", "Failed to become listener of heartbeat notifications on the remote MBean Server "+e.getMessage());
                }
            }
            // Add notification on remote MBeanServer delegate
            try {
                ((NotificationRegistration) conClient).addNotificationListener(new ObjectName("JMImplementation:type=MBeanServerDelegate"),this,null,null);
            } catch(Exception e) { 
                if (isDebugOn())
                    debug("start", "Failed to become listener of the remote MBean Server "+e.getMessage());
            }
            // The remote delegate listener is added before the initial load, so an MBean created
            // remotely during the load may be reported twice. The second register call then fails
            // with InstanceAlreadyExistsException, which is logged only once isActive is true.
            try {
                loadRemoteObjects(pattern, query);
            } catch(Exception e) {
                if (isDebugOn())
                    debug("start", e.getMessage());
            }
            // Only a connection failure stops activation; a failed listener or load still leaves
            // the agent active.
            isActive=true;
            isStopping=false;
            
        }
        else { // activated twice
            // Returning here keeps the local delegate listener from being added a second time.
            if (isTraceOn())
                trace("start", "The CascadingAgent is already activated.");
            // the local delegate listener is already in place
            return;
        }

        // Add notification on the local MBeanServer delegate
        try {
            // Added only after isActive is set, with this object as the filter and a non-null
            // handback, so handleNotification sends these events to handleLocalNotification.
            mserver.addNotificationListener(new
                ObjectName("JMImplementation:type=MBeanServerDelegate"),this,this,new String("local"));
        } catch(Exception e) { 
            if (isDebugOn())
                debug("start", "Failed to become listener of the local MBean Server "+e.getMessage());
        }

    }

    public synchronized void stop() {
 
        // Removing the remote listeners first means no more remote registrations or
        // unregistrations reach handleRemoteNotification while the proxies are removed.
        if (isActive) {
            // We remove the remote notification
            try {
                ((NotificationRegistration) conClient).removeNotificationListener(new ObjectName("JMImplementation:type=MBeanServerDelegate"),this);
            } catch(Exception ex) { }
            if (conClient instanceof HeartBeatClientHandler) {
                try {
                    ((HeartBeatClientHandler) conClient).removeHeartBeatNotificationListener(this);
                } catch(Exception ex) { }
            }
            try {
                // Set before teardown so that handleLocalNotification and
                // handleHeartbeatNotification ignore events that arrive during it. The heartbeat
                // check keeps a lost-connection event from calling stop again.
                isStopping=true;

                // The loop always takes the first element. It ends because unregister removes the
                // name from the Vector before it calls the MBean server, so even a failing
                // unregisterMBean cannot leave the name behind.
                while (! registeredRemoteObjs.isEmpty()) {
                    Object o=registeredRemoteObjs.firstElement();
                    try {
                        unregister((ObjectName)o);
                    } catch(InstanceNotFoundException e){
                         // If the proxy MBean has already been removed
                        registeredRemoteObjs.removeElement(o);
                    } catch(MBeanRegistrationException e){
                        registeredRemoteObjs.removeElement(o);
                   }
                }
                // The local delegate listener that start added goes too.
                try {
                    mserver.removeNotificationListener(new ObjectName("JMImplementation:type=MBeanServerDelegate"),this);
                } catch(Exception ex) { }
                // disconnect is called only on a live connection.
                if (conClient.isConnected())
                    conClient.disconnect();
            } catch (CommunicationException e) {
                // Rethrown after the finally block has cleared both flags, so the agent counts as
                // inactive even when disconnecting fails.
                throw e;
            } finally {
                isActive=false;
                isStopping=false;
            }
        }
        else { // deactivated twice
            if (isTraceOn())
                trace("stop", "The CascadingAgent is already deactivated.");
        }
    }

    public boolean isActive(){
        return isActive;
    }

      /**
       * matches the text string against the pattern. The pattern
       * may contain wildcard characters such as ? and *;
       * '?' is any single character
       * '*' is any string of characters
       */
    private boolean wildmatch(String text, String pattern) {
        int n = 0;
        int p = 0;
        int tlen = text.length();
        int plen = pattern.length();

        while (p < plen) {
            char pch = pattern.charAt(p++);		//pch could be '?', '*', or a literal

            if (pch == '?') {
                if (++n > tlen)
                    return false;
            } else {
                if (pch == '*') {
                    if (p >= plen)
                        return true;		//pattern ends in *, so it matches
                    do {
                        if (wildmatch(text.substring(n), pattern.substring(p)))
                            return true;
                    } while (++n < tlen);	//try matching from every position
                    return false;
                } else {
                    if (n>=tlen ||
                        pch != text.charAt(n++))
                        return false;
                }
            }
        }
        return n == tlen;
    }

    /**
     * If the remote MBean has already been added, we create a local proxy
     */
    private void handleRemoteNotification(Notification n){
        // Delegate events carry the name of the MBean that was registered or unregistered.
        ObjectName objectName=((MBeanServerNotification) n).getMBeanName();
        ObjectInstance oi;
        GenericProxy gproxy;
        CascadeGenericProxy proxy=null;

        // A remote registration is mirrored only if the new name is among the results of the same
        // pattern and query that start used. This costs one remote query for each event.
        if (n.getType().equals(MBeanServerNotification.REGISTRATION_NOTIFICATION)){

            try {
                HashSet set=(HashSet) conClient.queryNames(pattern,query);
                if (set.contains(objectName)) {
                    gproxy = null;
                    proxy = null;
                    oi = null;
                    try {
                        // Wraps the remote instance in a GenericProxy bound to the client, then in
                        // a CascadeGenericProxy, and registers that locally under the remote name.
                        oi=conClient.getObjectInstance(objectName);
                        gproxy=new GenericProxy(oi, conClient);
                        proxy=new CascadeGenericProxy(gproxy);
                        register (proxy, objectName);
                    } catch(InstanceAlreadyExistsException e) {
                        // Same rule as in loadRemoteObjects: a duplicate is logged only while the
                        // agent is active.
                        if (isActive) {
                            if (isDebugOn())
                                debug("handleRemoteNotification", "Could not get GenericProxy for object "+objectName+" "+e.getMessage());
                        }
                    }
                }
            } catch(Exception e) {
                if (isDebugOn())
                    debug("handleRemoteNotification", "Could not get GenericProxy for object "+objectName+" "+e.getMessage());
            }
        }
        else if (n.getType().equals(MBeanServerNotification.UNREGISTRATION_NOTIFICATION)) {
            try {
                if (isTraceOn()) 
                    trace("handleRemoteNotification", "Remove deleted MBean "+objectName);
                // unregister drops the tracked name and removes the local proxy. If no proxy has
                // that name, the local server throws, and the exception is only logged.
                unregister(objectName);
            } catch(Exception e) {
                if (isDebugOn())
                    debug("handleRemoteNotification", 
                        "Could not unregister object  "+objectName+" "+e.getMessage());
            }
        }
    }

    /**
     * A local notification has been emitted
     */
    private void handleLocalNotification(Notification n){

        // Proxies removed through unregister leave the Vector before their local unregistration,
        // so the filter rejects those events. Only a proxy unregistered directly in the local
        // server by another caller gets here, and the remote MBean behind it is then deleted as
        // well.
        if(!isStopping &&
            n.getType().equals(MBeanServerNotification.UNREGISTRATION_NOTIFICATION)) {
            ObjectName objectName=((MBeanServerNotification) n).getMBeanName();
            // The name stays tracked here. If the remote unregistration event comes back,
            // handleRemoteNotification drops it, and its local unregister finds no MBean and only
            // logs.
            if (registeredRemoteObjs.contains(objectName)) {
                try {
                    conClient.unregisterMBean(objectName);
                } catch(Exception e) {
                    if (isDebugOn())
                        debug("handleLocalNotification",
                            "Could not unregister object  "+objectName+
                            " "+e.getMessage());
                }
            }
        }
    }

    /**
     * Stop CascadingAgent when there is a connection lost
     */
    private void handleHeartbeatNotification(Notification n){

        // isStopping keeps this from calling stop while stop is already running.
        if(!isStopping && n.getType().equals("jdmk.connector.heartbeat.connection.lost"))
            stop();

    }

    private Boolean getConnected() {
        boolean response;
        if (conClient == null)
            response=false;
        else
            response=conClient.isConnected();
        return new Boolean(response);
    }

    /**
     * Register proxy in the local MBeanServer
     */
    private synchronized void register(Object proxy, ObjectName on)
        throws InstanceAlreadyExistsException, MBeanRegistrationException,
            NotCompliantMBeanException {

        // The proxy MBean is registered in the local MBeanServer
        mserver.registerMBean(proxy, on);
        // The name is tracked only after the local registration succeeds, so a rejected
        // registration, such as a duplicate, adds nothing.
        registeredRemoteObjs.addElement(on);

    }

    /**
     * Unregister the proxy from the local MBeanServer
     */
    private synchronized void unregister(ObjectName objectname)
        throws InstanceNotFoundException, MBeanRegistrationException {
        
        // Removed before the local unregistration so the filter ignores the resulting local event,
        // and so the name is gone even if unregisterMBean throws, which the loop in stop relies
        // on.
        registeredRemoteObjs.removeElement(objectname);
       
        // MBean server
        mserver.unregisterMBean(objectname);
    }

    /**
     * Load remote MBeans
     */
    private void loadRemoteObjects(ObjectName pattern, QueryExp query)
        throws ServiceNotFoundException, CommunicationException, IllegalAccessException {
        ObjectInstance oi;
        GenericProxy gproxy;
        CascadeGenericProxy proxy;
        // Uses the pattern and query given at construction; under JMX rules, null for both matches
        // every remote MBean.
        HashSet set=(HashSet) conClient.queryMBeans(pattern,query);
        if (isDebugOn())
            debug("loadRemoteObjects", "Found "+set.size()+" names");
        Iterator it=set.iterator();
        while(it.hasNext()){
            gproxy=null;
            proxy=null;
            oi=(ObjectInstance) it.next();
            try {
                // An MBean whose GenericProxy cannot be built is skipped, and the load goes on
                // with the next one.
                gproxy=new GenericProxy(oi, conClient);
            } catch(Exception e) {
                if (isDebugOn())
                    debug("loadRemoteObjects", "Could not get GenericProxy for object "+oi+" "+e.getMessage());
            }
            if (gproxy != null) {
                proxy=new CascadeGenericProxy(gproxy);

                // Registering the remote delegate under its name would collide with the local
                // server's own delegate, which lives in the same domain.
                if (!oi.getObjectName().getDomain().equals("JMImplementation")) { // skip the remote MBean server's own MBeans
                    try {
                        register(proxy, oi.getObjectName());
                        if (isTraceOn()) 
                            trace("loadRemoteObjects", "Proxy MBean "+oi.getObjectName()+" has been registered");
                    } catch(InstanceAlreadyExistsException e) {
                        // start calls this before it sets isActive, so duplicates found during
                        // activation pass silently.
                        if (isActive) {
                            if (isDebugOn())
                                debugex("loadRemoteObjects", e);
                        }
                    } catch(MBeanRegistrationException e) {
                        if (isDebugOn())
                            debugex("loadRemoteObjects", e);
                    } catch(NotCompliantMBeanException e) {
                        if (isDebugOn())
                            debugex("loadRemoteObjects", e);
                    }
                }
            }
        }
    }

    /**
     * Returns the client connector class name matching the given address
     */
    private String findConnectorClientClassName(ConnectorAddress address) {
        // The address subclass selects the client class that loads by reflection in preRegister
        // and start.
        if (address instanceof RmiConnectorAddress)
            return "com.sun.jdmk.comm.RmiConnectorClient";
        else if (address instanceof HttpConnectorAddress)
            return "com.sun.jdmk.comm.HttpConnectorClient";
        else if (address instanceof HttpsConnectorAddress)
            return "com.sun.jdmk.comm.HttpsConnectorClient";
        else throw new IllegalArgumentException("The ConnectorAddress passed in parameter does not correspond to a JDMK ConnectorAddress implementation");
    }


    // Local variables
    // ---------------

    private MBeanServer mserver=null;
    /**
     * Default target used by the no-argument constructor together with the default RMI client
     * class name.
     */
    private ConnectorAddress address=new RmiConnectorAddress("localhost",1099,"name=RmiConnectorServer");

    private String conClName=null;
    /**
     * The fields marked transient hold connection and query state that is left out of
     * serialization; the address, class name and debug tag are serialized.
     */
    private transient boolean isActive=false;
    private transient boolean isStopping=false;
    private transient RemoteMBeanServer conClient=null;
    /**
     * Names of the proxies this agent registered locally. It is shared by the filter, the handlers
     * and stop.
     */
    private transient Vector registeredRemoteObjs=new Vector();
    private transient QueryExp query=null;
    private transient ObjectName pattern=null;
    /**
     * Supplied as the class tag by the two-argument trace and debug overloads.
     */
    private String dbgTag = "CascadingAgent";


    //Trace and Debug methods
    //-----------------------
    private boolean isTraceOn() {
        // Callers check this selector, or the matching isDebugOn one, before building a message
        // string, so nothing is built when the level is off.
        return Trace.isSelected(1, 32);
    }   
    private void trace(String clz, String func, String info) {
        Trace.send(1, 32, clz, func, info);
    }
    /**
     * Adds dbgTag as the class tag, and sends at the same selector pair that isTraceOn checks.
     */
    private void trace(String func,String info) {
        trace(dbgTag,func,info);
    }

    private boolean isDebugOn() {
        return Trace.isSelected(2, 32);
    }   
    private void debug(String clz, String func, String info) {
        Trace.send(2, 32, clz, func, info);
    }
    /**
     * Adds dbgTag as the class tag for debug messages, at the selector pair that isDebugOn checks.
     */
    private void debug(String func,String info) {
        debug(dbgTag,func,info);
    }
    private void debugex(String clz, String func, Throwable ex) {
        Trace.send(2, 32, clz, func, ex);
    }
    /**
     * Sends the throwable itself rather than a message string, tagged with dbgTag.
     */
    private void debugex(String func,Throwable ex) {
        debugex(dbgTag,func,ex);
    }
}
