package jam;

import com.sun.jdmk.cascading.CascadingAgent;
import com.sun.jdmk.comm.ConnectorAddress;
import com.sun.jdmk.comm.HeartBeatClientHandler;
import com.sun.jdmk.comm.HeartBeatNotification;
import com.sun.jdmk.comm.HttpConnectorAddress;
import com.sun.jdmk.comm.HttpConnectorClient;
import com.sun.jdmk.comm.HttpsConnectorAddress;
import com.sun.jdmk.comm.HttpsConnectorClient;
import com.sun.jdmk.comm.RemoteMBeanServer;
import com.sun.jdmk.comm.RmiConnectorAddress;
import com.sun.jdmk.comm.RmiConnectorClient;

import java.awt.Color;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import utils.NotificationListenerTask;
import utils.Resources;

/**
 * An MBean server view that aggregates remote MBean servers through one cascading agent per
 * connector address. Connections that heart beat reports as terminated are retried on a timer
 * until they succeed or the view is cleaned up.
 */
public class XAggregatedMBeanServer extends XMBeanServer {
    /* --- Connection failure and retry management: --*/
    /**
     * The list of cascading agents. Connector addresses are used as keys to map the cascading agents.
     */
    private HashMap cascadingAgents ;
    /**
     * The list of connector addresses which have to be reconnected.
     */
    private ArrayList reconnections ;
    /**
     * The list of cascading agent MBean Names.
     */
    private HashSet cascadingAgentNames;
    /**
     * Timer that schedules reconnection tasks.
     */
    private Timer connectionTimer;
    /**
     * Timer that schedules forwarding notifications.
     */
    private Timer notificationTimer;
    /**
     * Listener to the MBeanServerDelegate.
     */
    private NotificationListenerTask listenerTask;

    /* --- User customizable parameters: --*/
    /**
     * Default time period (in milliseconds) for the heart beat. Default value is 2000ms.
     */
    private static final int DEFAULT_HEART_BEAT_PERIOD = 2000;
    /**
     * Default retry count before making a connection as terminated, when heart beat invocations fail. Default value is 3 retries.
     */
    private static final int DEFAULT_HEART_BEAT_RETRIES = 3;
    /**
     * Default time period (in milliseconds) between new tries, when a remote agent connection failure was detected. Default value is 2000ms.
     */
    private static final long DEFAULT_RECONNECT_PERIOD = 2000L;
    /**
     * Time period (in milliseconds) for the heart beat used when connecting to remote MBeanServers.
     */
    private int heartBeatPeriod = DEFAULT_HEART_BEAT_PERIOD ;
    /**
     * Retry count before making a connection as terminated.
     */
    private int heartBeatRetries = DEFAULT_HEART_BEAT_RETRIES ;
    /**
     * Time period (in milliseconds) between new tries.
     */
    private long reconnectPeriod= DEFAULT_RECONNECT_PERIOD ;
    /**
     * Used to know if we are cleaning up JDMK objects: if so, notifications regarding terminated connections are discared.
     */
    private boolean isCleaning = false;

    /**
     * Used for synchronizing computation between reconnect task for a given cascading agent and termination of the MBean server (see cleanup JDMK objects).
     */
    private boolean isActive = false;

    /**
     * Lock shared by cleanupJDMK and every ReconnectTask run, so a reconnect attempt never
     * overlaps teardown. A task that runs after cleanup sees isActive false.
     */
    private Object locksmith = new Object();

    /*-- Internal --*/
    private String domain; 
    private ArrayList connectors;
    /**
     * Makes setupJDMK run at most once per instance, whichever constructor called it.
     */
    private boolean setupDone=false ;


     /**
     * Creates an aggregated view connected to the given connector addresses.
     */
    public XAggregatedMBeanServer(Jam jam, ArrayList connectors) {
        super("Aggregated Remote MBeanServer", jam, new Color(102, 102, 153), new Color(204, 204, 255)) ;
        // Passes the empty string so setupJDMK creates the MBean server without an agent id.
        this.setupJDMK("", connectors) ;
    }

    public XAggregatedMBeanServer(Jam jam, String agentId, ArrayList connectors) {
        super("Aggregated Remote MBeanServer", jam, new Color(225, 183, 245), new Color(243, 228, 248)) ;
        this.setupJDMK(agentId, connectors) ;
    }
/**
     * This constructor allows the user to specify a particular window title, as well as a border and background colour.
     */
    public XAggregatedMBeanServer(Jam jam, String agentId, String frameTitle, Color border, Color backgrnd, ArrayList connectors) {
        super(frameTitle, jam, border, backgrnd) ;
        this.setupJDMK(agentId, connectors) ;
    }

    /** 
     * Used for inheritance 
     */
    protected XAggregatedMBeanServer(Jam jam, String agentId, String frameTitle, Color border, Color backgrnd) {
        // Sets nothing up: no MBean server exists and nothing is connected until the subclass
        // calls setupJDMK itself.
        super(frameTitle, jam, border, backgrnd) ;
    }

    /**
     * Return the list of cascading agents references
     * @return an HashSet of ObjectNames
     */ 
    public HashSet getCascadingAgentNames() { 
        // Returns the field itself, which cleanupJDMK empties. It is null until connect has run.
        return cascadingAgentNames;
    }


    /**
     * Returns the period (in milliseconds) for the heart beat timer for each cascading agent.
     */
    protected int getHeartBeatPeriod() { 
        return heartBeatPeriod; 
    }

    /**
     * Sets the period (in milliseconds) for the heart beat timer for each cascading agent.
     */
    protected void setHeartBeatPeriod(int heartBeatPeriod) { 
        this.heartBeatPeriod = heartBeatPeriod; 
    }

    /**
     * Returns the count of retries before making a connection as terminated, when no response is recieve to a heart beat invocation.
     */
    protected int getHeartBeatRetries() { 
        return heartBeatRetries; 
    }

    /**
     * Sets the count of retries before making a connection as terminated, when no response is recieve to a heart beat invocation.
     */
    protected void setHeartBeatRetries(int heartBeatRetries) {
        this.heartBeatRetries = heartBeatRetries;
    }

    /**
     * Returns the periodicity (in milliseconds) between attempted new connections.
     */
    protected long getReconnectPeriod() {
        return reconnectPeriod; 
    }

    /**
     * Sets the periodicity (in milliseconds) between attempted new connections.
     */
    protected void setReconnectPeriod(long reconnectPeriod) {
        this.reconnectPeriod= reconnectPeriod; 
    }



    /**
     * The connectors list must be non-null, since connect sizes its collections from it. Steps are
     * creating the local server, connecting every address, then listening to the delegate through
     * a NotificationListenerTask on its own timer.
     */
    protected void setupJDMK(String agentId, ArrayList connectors ) {

        if(this.setupDone) return ;
        else this.setupDone=true ;

        if(agentId == "") {
            this.mbeanServer = MBeanServerFactory.createMBeanServer() ; 
        } else this.mbeanServer = MBeanServerFactory.createMBeanServer(agentId) ;
        // Connecting comes before the delegate listener is added, so listenerTask gets no
        // notification for the agents registered here.
        this.connect(connectors) ;

        this.notificationTimer = new Timer();
        this.listenerTask = new NotificationListenerTask(this.notificationTimer, this);

        try { 
            this.mbeanServer.addNotificationListener(new ObjectName("JMImplementation:type=MBeanServerDelegate"), 
                                 this.listenerTask, null, null) ; 
        } catch (MalformedObjectNameException | InstanceNotFoundException ex2) { } ;
    
        setXMBeanServer(this) ;
        setMBeanServerID(getMBeanServerID()) ;
        setFrameIcon(Resources.getSmallIcon(15)) ;
    }

    /**
     * Cleanup jdmk internal data structures, including cascading agents. This purpose of this method is to be called when an aggregated view window is not
     * needed anymore: this method clean up all ojects handled by the jdmk layer, so that you can be sure no memory wasting due to jdmk.
     */
    public void cleanupJDMK() {
        // Holding locksmith keeps ReconnectTasks out while agents are unregistered and collections
        // cleared. Cancelling connectionTimer stops any further scheduled attempts.
        synchronized(this.locksmith) {

            /* If not previously set up, no need to clean up*/
            if ( !isActive) return ;  

            // While set, handleNotification ignores heart beat terminations, so unregistering
            // agents below does not queue new reconnections.
            isCleaning= true;
            /* Clean up connector timers */
            if (connectionTimer!=null) connectionTimer.cancel(); 
            if (notificationTimer!=null) notificationTimer.cancel();
            /* Remove MBServer Delegate listeners */
            if (listenerTask!=null)  { 
                try { 
                    mbeanServer.removeNotificationListener(
                    new ObjectName("JMImplementation:type=MBeanServerDelegate"), 
                        listenerTask);
                
                } catch (Exception ex2) { } ;
            }
            /* Unregister and remove from all cascading agents names*/
            Iterator iter = cascadingAgentNames.iterator();
            ObjectName myObj = null;
            while (iter.hasNext()) {
                myObj = (ObjectName) iter.next();
                // Only registered names are unregistered, and failures are ignored so one agent
                // cannot stop the rest.
                if(isRegistered(myObj)) {
                    try {
                        unregisterMBean(myObj);
                    } catch (Exception ex) {
                    }
                }
            }

            /* Remove everything from the hashtables and lists*/
            cascadingAgents.clear();
            reconnections.clear();
            cascadingAgentNames.clear();
            /* Reset internal stuff, if not used anymore XAggregatedMBeanServer */
            isCleaning= false;
            // Cleanup becomes a no-op until connect sets isActive again.
            isActive = false ;
        }
    }

    /**
     * Connect to the given ArrayList of  ConnectorAddress, create and register all cascading Agent that will request remote MBeanServers.
     * Connection failure will be handled later, as well as reconnections.
     */
    private void connect(ArrayList connectors) {

        // Collections are created lazily, sized to the address count, and reused by later calls.
        // An empty list connects nothing but still marks the server active.
        if (cascadingAgents == null) cascadingAgents = new HashMap(connectors.size());
        if (reconnections == null) reconnections = new ArrayList(connectors.size());
        if (cascadingAgentNames == null) cascadingAgentNames = new HashSet(connectors.size());
        // Set before the loop so ReconnectTasks scheduled by failures below are allowed to
        // connect.
        this.isActive = true ; 
        for (int i=0; i < connectors.size();i++) { 
            ConnectorAddress connectorAddress = (ConnectorAddress) connectors .get(i); 
            try {
                // Any exception for one address, checked or not, sends that address to the
                // reconnection loop and the loop moves on.
                connectionSucceeded(connect(connectorAddress));
            } catch (Exception ex) {
                connectionFailed(connectorAddress);
            }
        }
    }

    /**
     * Connect to the given ConnectorAddress, create and register a cascading Agent that will request remote MBeanServers.
     * Returns the cascading agent that performed connection with the given address.
     * The caller is responsible for error handling.
     */
    private CascadingAgent connect(ConnectorAddress connectorAddress)
                                   throws IllegalArgumentException, InstanceNotFoundException,
                                          MalformedObjectNameException, InstanceAlreadyExistsException,
                                          MBeanException, NotCompliantMBeanException, ReflectionException {

        String host = null;
        int port = 0 ;
        RemoteMBeanServer remoteMBeanServer = null ;
        StringBuffer nameString = null;

        // When the useIpAddresses property resolves, every connector client is built with that
        // InetAddress. An unresolvable value silently falls back to the no-argument constructors.
        String useIpAddr = System.getProperties().getProperty("useIpAddresses"); 
        InetAddress ipAddr = null ;
        if ( useIpAddr != null ) {
            try {
                ipAddr = InetAddress.getByName(useIpAddr);
            } catch(UnknownHostException X) {
                ipAddr = null ;
            }
        }

        // The type checks are not exclusive, so the last matching block wins. For any other
        // address type, remoteMBeanServer stays null, host stays null and port stays 0.
        if (connectorAddress instanceof HttpConnectorAddress ) {
            port = ((HttpConnectorAddress) connectorAddress).getPort();
            host = ((HttpConnectorAddress) connectorAddress).getHost();
            if ( ipAddr != null ) {
                remoteMBeanServer = new HttpConnectorClient(ipAddr);
            } else {
                remoteMBeanServer = new HttpConnectorClient();
            }
        }
    
        if(connectorAddress instanceof HttpsConnectorAddress ) {
            port = ((HttpsConnectorAddress) connectorAddress).getPort();
            host = ((HttpsConnectorAddress) connectorAddress).getHost();
            if ( ipAddr != null ) {
                remoteMBeanServer = new HttpsConnectorClient(ipAddr);
            } else {
                remoteMBeanServer = new HttpsConnectorClient();
            }
        }

        if(connectorAddress instanceof RmiConnectorAddress ) {
            port = ((RmiConnectorAddress) connectorAddress).getPort();
            host = ((RmiConnectorAddress) connectorAddress).getHost();
            if ( ipAddr != null ) {
                remoteMBeanServer= new RmiConnectorClient( ipAddr);
            } else {
                remoteMBeanServer= new RmiConnectorClient();
            }
        }
        //creates a new cascading Agent
        CascadingAgent cascadingAgent = createCascadingAgent(connectorAddress, remoteMBeanServer);
        /* 
           Register the cascading agent in the aggregated MBeanServer itself,
           named after the default domain, the remote host and the remote port.
          */
        nameString = new StringBuffer().append(getDefaultDomain()) ;
        // Example: default domain "DefaultDomain", host "h1", port 8081 gives
        // "DefaultDomain:type=CascadingAgent,host=h1,port=8081". Addresses with the same host and
        // port share one name.
        nameString.append(":type=CascadingAgent") ;
        nameString.append(",host=").append(host) ;
        nameString.append(",port=").append(port) ;

        ObjectName cascNameObj = new ObjectName(nameString.toString());
     
        // The name is recorded before registration, so cleanupJDMK also visits names whose
        // registration failed.
        if (!cascadingAgentNames.contains(cascNameObj))
            cascadingAgentNames.add(cascNameObj);
        // On reconnect, the previous agent is still registered under this name. It is unregistered
        // and the new agent takes its place; a second failure propagates to the caller.
        try {
            this.registerMBean(cascadingAgent, cascNameObj);
        } catch (InstanceAlreadyExistsException e) {
            //Put objectName again !!
            try {
                this.unregisterMBean(cascNameObj);
            } catch (Exception unocc) {}

            this.registerMBean(cascadingAgent, cascNameObj);
        }

        // The casts below throw ClassCastException if the client does not implement
        // HeartBeatClientHandler, after the agent is already registered and started.
        RemoteMBeanServer rmbs = cascadingAgent.getRemoteMBeanServer();

        // start the cascading Agent
        cascadingAgent.start();

        // configure & register to heart beat
        ((HeartBeatClientHandler)rmbs).setHeartBeatPeriod(heartBeatPeriod);
        ((HeartBeatClientHandler)rmbs).setHeartBeatRetries(heartBeatRetries);
        ((HeartBeatClientHandler)rmbs).addHeartBeatNotificationListener(this, null, null);
                                                         

        // The heart beat listener is this object, so terminations come back through
        // handleNotification.
        return cascadingAgent;
    }

    /**
     * Factory method to create an object of CascadingAgent.
     */
    protected CascadingAgent createCascadingAgent(ConnectorAddress connectorAddress, RemoteMBeanServer remoteMBeanServer) {
        // Override point for subclasses. Registration and start are done by connect, not here.
        return new CascadingAgent(connectorAddress, remoteMBeanServer,
                                  null, null);
    }

    /**
     * Change the state of the connectorAddress from stopped state to need to be reconnected state.
     */
    private synchronized void connectionFailed(ConnectorAddress connectorAddress) {

        // Synchronized on this, not on locksmith. A new ReconnectTask is scheduled even if the
        // address is already in reconnections.
        notifyConnectionFailed(connectorAddress);
        // 1. update reconnection list
        if(!reconnections.contains(connectorAddress)) reconnections.add(connectorAddress) ;
        // 2. update cascadingAgents list (just remove)
        cascadingAgents.remove(connectorAddress) ;
        // 3. Launch reconnect task
        if (connectionTimer==null) connectionTimer = new Timer();
        // Example: with reconnectPeriod 2000, the first attempt runs at once and then every 2 s
        // until one succeeds.
        connectionTimer.schedule (new ReconnectTask(this, connectorAddress), 0 /* launch now */ ,
                                  reconnectPeriod);
    }

 
    /**
     * Change the state of the cascading agent in the list of cascading agents, and remove it from the reconnection list if it was there before.
     */
    private synchronized void connectionSucceeded(CascadingAgent cascadingAgent) { 

        // Removing the last pending address cancels the whole timer, including any other task
        // still on it. The next failure creates a fresh timer.
        notifyConnectionSucceeded(cascadingAgent);
        // 1. update reconnection list
        reconnections.remove(cascadingAgent.getAddress()) ;
        // 2. update cascadingAgents list (add)
        cascadingAgents.put(cascadingAgent.getAddress(), cascadingAgent) ;
        // 3. Stop reconnection task if relevant
        if(reconnections.size()==0 && connectionTimer != null) {
            // A cancelled Timer cannot schedule again, so it is nulled for connectionFailed to
            // recreate.
            connectionTimer.cancel() ;
            connectionTimer = null ;
        }

    }

    /**
     * Notify connection failed for priting and call back for debugging.
     */
    protected void notifyConnectionFailed(ConnectorAddress connectorAddress) {

        String host = null;
        int port = 0 ;

        if (connectorAddress instanceof HttpConnectorAddress ) {
            port = ((HttpConnectorAddress) connectorAddress).getPort();
            host = ((HttpConnectorAddress) connectorAddress).getHost();
        }

        if(connectorAddress instanceof HttpsConnectorAddress ) {
            port = ((HttpsConnectorAddress) connectorAddress).getPort();
            host = ((HttpsConnectorAddress) connectorAddress).getHost();
        }

        if(connectorAddress instanceof RmiConnectorAddress ) {
            port = ((RmiConnectorAddress) connectorAddress).getPort();
            host = ((RmiConnectorAddress) connectorAddress).getHost();
        }
        // Goes to System.out, which an XConsolePrintStream replaces with the console window.
        System.out.println("Connection failed for host [" + host + "] on port " + port +
                             " , will try to reconnect every " + reconnectPeriod + "ms");
        
    }


    /**
     * Notify connection succeed for priting and call back for debugging.
     */
    protected void notifyConnectionSucceeded(CascadingAgent cascadingAgent) {

        ConnectorAddress connectorAddress = cascadingAgent.getAddress();

        String host = null;
        int port = 0 ;

        if (connectorAddress instanceof HttpConnectorAddress ) {
            port = ((HttpConnectorAddress) connectorAddress).getPort();
            host = ((HttpConnectorAddress) connectorAddress).getHost();
        }

        if(connectorAddress instanceof HttpsConnectorAddress ) {
            port = ((HttpsConnectorAddress) connectorAddress).getPort();
            host = ((HttpsConnectorAddress) connectorAddress).getHost();
        }

        if(connectorAddress instanceof RmiConnectorAddress ) {
            port = ((RmiConnectorAddress) connectorAddress).getPort();
            host = ((RmiConnectorAddress) connectorAddress).getHost();
        }

        System.out.println("Connection succeeded for host [" + host + "] on port " + port);
        
    }

    /**
     * Notify connection try for printing and call back for debugging.
     */
    protected void notifyConnectionTry(ConnectorAddress connectorAddress) {

        
    }
 
    /**
     * Callback triggered when a notification is received. Terminated heart beat connections with a remote
     * MBeanServer are handed over to the reconnection logic.
     */

    public void handleNotification(Notification notification, Object handback) {

        /* Catch heart beat notification */
        if (notification instanceof HeartBeatNotification) {
            // Only a terminated heart beat outside cleanup triggers reconnection. Every
            // notification, heart beat or not, is then passed to the superclass.
            HeartBeatNotification hbNotif = (HeartBeatNotification) notification;
            /* connection has failed -- to be handled */
            if (hbNotif.getType().equals("jdmk.connector.heartbeat.connection.terminated")&& !(this.isCleaning)) {
                // The agent leaves cascadingAgents, but its MBean stays registered until connect
                // replaces it under the same name.
                connectionFailed(hbNotif.getConnectorAddress());
            }
        }

        /* Finally forward this notification to me */
        super.handleNotification(notification, handback);
    }


    // ===================================================================================
    // CLASS RECONNECTTASK
    // ===================================================================================
    static class ReconnectTask extends TimerTask {
        private ConnectorAddress connectorAddress;
        private final XAggregatedMBeanServer _this; 

        public ReconnectTask(XAggregatedMBeanServer h, 
                             ConnectorAddress connectorAddress) {
            
            this._this= h ; 
            this.connectorAddress = connectorAddress;
        }

        /**
         * On success the task cancels itself. On any exception it stays scheduled and retries next
         * period; if the server is inactive it cancels without trying.
         */
        public void run() {
            
            CascadingAgent newCA = null ; 
            try {
                synchronized(_this.locksmith) {
                    if (_this.isActive) { 
                        _this.notifyConnectionTry(connectorAddress);
                        newCA = _this.connect(connectorAddress) ; 
                        // Takes the monitor of _this while locksmith is held. Code taking these
                        // two locks in the opposite order could deadlock with this task.
                        _this.connectionSucceeded(newCA);
                        cancel();
                    } else cancel() ;
                }                            
            } catch (Exception ex) { }
                
        }
    }

}
