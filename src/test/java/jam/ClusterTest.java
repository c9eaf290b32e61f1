/*
 * Exercises two ways of reaching remote MBean servers that run in in-process Agent instances: an
 * XAggregatedMBeanServer built over a list of HTTP connector addresses, and a CascadingAgent
 * registered as an MBean in a plain local MBeanServer. Both tests share one Jam, created once in
 * start(), and the cluster test also uses the static notifications counter. Remote changes reach
 * the local side asynchronously, so the tests poll with waitFor and the registered helper instead
 * of asserting right after each change. Each test stops the agents it started in a finally block,
 * so their ports are released even when an assertion fails.
 */
package jam;

import static jam.TestSupport.*;
import static org.junit.Assert.*;

import agent.Agent;

import com.sun.jdmk.cascading.CascadingAgent;
import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.HttpConnectorAddress;
import com.sun.jdmk.comm.RmiConnectorAddress;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cluster view through cascading agents, and a cascading agent used as an MBean by itself.
 */
public class ClusterTest {

    /**
     * Created once before any test runs, and given to XAggregatedMBeanServer as its owner.
     */
    private static Jam jam;
    /**
     * Static so that the anonymous listener can increment it and the polling Callable can read it;
     * the wait only needs it to go above zero.
     */
    private static int notifications = 0;

    /**
     * Runs once for the whole class, and the home is isolated before the shared Jam is started.
     */
    @BeforeClass
    public static void start() throws Exception {
        isolateHome();
        jam = startJam();
    }

    /**
     * Builds a condition for waitFor that is TRUE only when the number of names matching pattern
     * in server equals count exactly. With count 0 it waits for a name to disappear: for example,
     * registered(local, "far:type=Probe,name=a", 0) turns true once that proxy is gone. The
     * pattern is parsed on every call, so a malformed pattern shows up as an exception from call.
     */
    private static Callable registered(final MBeanServer server, final String pattern,
                                       final int count) {
        return new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(server.queryNames(new ObjectName(pattern), null).size() == count);
            }
        };
    }

    @Test
    public void clusterViewProxiesEveryHostAndWaitsForOneThatIsDown() throws Exception {
        int port = freePort();
        // The port goes in the fourth argument, the one the HTTP connector addresses below connect
        // to. The cascading test puts its port in the third argument, for RMI.
        Agent up = new Agent("up", "127.0.0.1", 0, port, 0);
        up.getMBeanServer().registerMBean(new Probe(4), new ObjectName("up:type=Probe"));
        ArrayList addresses = new ArrayList();
        addresses.add(new HttpConnectorAddress("127.0.0.1", port, new AuthInfo("", "")));
        // Nothing listens on this address until the late agent is created further down.
        addresses.add(new HttpConnectorAddress("127.0.0.2", port, new AuthInfo("", "")));
        final XAggregatedMBeanServer view = new XAggregatedMBeanServer(jam, addresses);
        Agent late = null;
        try {
            // Exactly one cascading agent name is expected for the reachable host, with the port
            // in its key.
            assertEquals(1, view.queryNames(new ObjectName(
                "DefaultDomain:type=CascadingAgent,host=127.0.0.1,port=" + port), null).size());
            // Probe(4) reports Count 4. The add operation on the remote Probe is reached through
            // the view, and 3 + 4 returns 7; the signature uses the primitive type name "int".
            assertEquals(new Integer(4), view.getAttribute(new ObjectName("up:type=Probe"), "Count"));
            assertEquals(new Integer(7), view.invoke(new ObjectName("up:type=Probe"), "add",
                new Object[] {new Integer(3), new Integer(4)}, new String[] {"int", "int"}));

            // Registered after the view was built, so it must show up in the view without
            // rebuilding it, which is why the test polls.
            up.getMBeanServer().registerMBean(new Probe(), new ObjectName("up:type=Probe,name=new"));
            waitFor("the new remote MBean", registered(view, "up:type=Probe,name=new", 1));

            final NotificationListener counter = new NotificationListener() {
                public void handleNotification(Notification n, Object handback) {
                    notifications++;
                }
            };
            // The test never registers up:type=Timer itself. The wait succeeds as soon as a single
            // notification has come through the proxy.
            view.addNotificationListener(new ObjectName("up:type=Timer"), counter, null, null);
            waitFor("a notification through the proxy", new Callable() {
                public Object call() {
                    return Boolean.valueOf(notifications > 0);
                }
            });

            // Starts an agent on the address that was down, on the same port, and waits for the
            // view to pick up that agent's timer.
            late = new Agent("late", "127.0.0.2", 0, port, 0);
            waitFor("the host that came up", registered(view, "late:type=Timer", 1));
        } finally {
            // The view is cleaned up before the agents are stopped. late is still null when the
            // test fails before creating it.
            view.cleanupJDMK();
            up.stop();
            if (late != null) {
                late.stop();
            }
        }
    }

    @Test
    public void cascadingAgentFollowsTheRemoteServerWithinItsPattern() throws Exception {
        int port = freePort();
        // Here the port is in the third argument, to match the RMI connector address given to the
        // CascadingAgent.
        Agent remote = new Agent("far", "127.0.0.1", port, 0, 0);
        MBeanServer remoteServer = remote.getMBeanServer();
        MBeanServer local = MBeanServerFactory.newMBeanServer();
        // The pattern far:type=Probe,* limits which remote MBeans get a local proxy.
        CascadingAgent cascade = new CascadingAgent(new RmiConnectorAddress(
            "127.0.0.1", port, "name=RmiConnectorServer"), new ObjectName("far:type=Probe,*"), null);
        ObjectName cascadeName = new ObjectName("local:type=CascadingAgent");
        local.registerMBean(cascade, cascadeName);
        try {
            // Registered before start, so the first start must create its proxy. The isRegistered
            // checks right after start rely on that happening before invoke returns.
            remoteServer.registerMBean(new Probe(), new ObjectName("far:type=Probe,name=a"));
            local.invoke(cascadeName, "start", null, null);
            assertEquals(Boolean.TRUE, local.getAttribute(cascadeName, "Active"));
            assertTrue(local.isRegistered(new ObjectName("far:type=Probe,name=a")));
            // This name falls outside the cascading pattern, so no proxy for it may exist locally.
            assertFalse(local.isRegistered(new ObjectName("far:type=Timer")));

            remoteServer.registerMBean(new Probe(), new ObjectName("far:type=Probe,name=b"));
            waitFor("the proxy of a new remote MBean", registered(local, "far:type=Probe,name=b", 1));
            // The type=Other MBean is registered before the wait at the next step. By the time of
            // the check below it has had time to be mirrored if the pattern let it through.
            remoteServer.registerMBean(new Probe(), new ObjectName("far:type=Other"));
            remoteServer.unregisterMBean(new ObjectName("far:type=Probe,name=a"));
            waitFor("the proxy of a removed remote MBean to go", registered(local, "far:type=Probe,name=a", 0));
            assertFalse(local.isRegistered(new ObjectName("far:type=Other")));

            // Unregistering a proxy locally also removes the remote MBean behind it, which the
            // next wait checks on the remote server.
            local.unregisterMBean(new ObjectName("far:type=Probe,name=b"));
            waitFor("the remote MBean behind a removed proxy to go",
                    registered(remoteServer, "far:type=Probe,name=b", 0));

            remoteServer.registerMBean(new Probe(), new ObjectName("far:type=Probe,name=c"));
            waitFor("the proxy of c", registered(local, "far:type=Probe,name=c", 1));
            // Stop removes every far:* proxy from the local server, while the remote MBean c stays
            // registered.
            local.invoke(cascadeName, "stop", null, null);
            assertEquals(0, local.queryNames(new ObjectName("far:*"), null).size());
            assertTrue(remoteServer.isRegistered(new ObjectName("far:type=Probe,name=c")));
        } finally {
            remote.stop();
        }
    }
}
