/*
 * Stand-in agent, a cluster node for trying jam: an MBeanServer whose default domain is the
 * node's name, holding the JVM's memory, threading and runtime MXBeans and a Timer that sends a
 * notification every few seconds, served over the OpenDMK rmi and http connector servers, and
 * over https when a key store is given (javax.net.ssl.keyStore).
 *
 *   java -cp target/jam-1.0.jar:target/lib/* agent.Agent [node [bindAddress [rmiPort [httpPort [httpsPort]]]]]
 *
 * Defaults: node1 127.0.0.1 1099 8081 8084. A port of 0 leaves that connector out.
 */
package agent;

import com.sun.jdmk.comm.CommunicatorServer;
import com.sun.jdmk.comm.HttpConnectorServer;
import com.sun.jdmk.comm.HttpsConnectorServer;
import com.sun.jdmk.comm.RmiConnectorServer;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.timer.Timer;

public class Agent {

    public static final long TIMER_PERIOD = 3000;

    private MBeanServer server;
    private CommunicatorServer connectors[] = new CommunicatorServer[3];

    public Agent(String node, String bindAddress, int rmiPort, int httpPort, int httpsPort)
        throws Exception {
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", bindAddress);
        }
        InetAddress address = InetAddress.getByName(bindAddress);
        server = MBeanServerFactory.createMBeanServer(node);
        server.registerMBean(ManagementFactory.getMemoryMXBean(),
                             new ObjectName(node + ":type=Memory"));
        server.registerMBean(ManagementFactory.getThreadMXBean(),
                             new ObjectName(node + ":type=Threading"));
        server.registerMBean(ManagementFactory.getRuntimeMXBean(),
                             new ObjectName(node + ":type=Runtime"));
        Timer timer = new Timer();
        server.registerMBean(timer, new ObjectName(node + ":type=Timer"));
        timer.addNotification(node + ".tick", "Tick from " + node, null, new Date(), TIMER_PERIOD);
        timer.start();

        if (rmiPort != 0) {
            connectors[0] = new RmiConnectorServer(rmiPort);
        }
        if (httpPort != 0) {
            connectors[1] = new HttpConnectorServer(httpPort, address);
        }
        if (httpsPort != 0 && System.getProperty("javax.net.ssl.keyStore") != null) {
            connectors[2] = new HttpsConnectorServer(httpsPort, null, address);
        }
        for (int i = 0; i < connectors.length; i++) {
            if (connectors[i] != null) {
                server.registerMBean(connectors[i], new ObjectName(node + ":type=Connector,protocol=" +
                                                                   connectors[i].getProtocol()));
                connectors[i].start();
                connectors[i].waitState(CommunicatorServer.ONLINE, 10000);
                System.out.println(node + ": " + connectors[i].getProtocol() + " connector on " +
                                   bindAddress + ":" + connectors[i].getPort() + " " +
                                   connectors[i].getStateString());
            }
        }
    }

    public MBeanServer getMBeanServer() {
        return server;
    }

    public void stop() {
        for (int i = 0; i < connectors.length; i++) {
            if (connectors[i] != null) {
                connectors[i].stop();
                connectors[i].waitState(CommunicatorServer.OFFLINE, 10000);
            }
        }
    }

    public static void main(String args[]) throws Exception {
        String node = args.length > 0 ? args[0] : "node1";
        String bindAddress = args.length > 1 ? args[1] : "127.0.0.1";
        int rmiPort = args.length > 2 ? Integer.parseInt(args[2]) : 1099;
        int httpPort = args.length > 3 ? Integer.parseInt(args[3]) : 8081;
        int httpsPort = args.length > 4 ? Integer.parseInt(args[4]) : 8084;
        new Agent(node, bindAddress, rmiPort, httpPort, httpsPort);
        System.out.println(node + " ready");
    }
}
