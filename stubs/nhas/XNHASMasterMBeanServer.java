/*
 * Stand-in for the master node frame of the cluster product, which comes in that product's own
 * jar: a remote MBeanServer frame connected to the master's address.
 */
package nhas;

import com.sun.jdmk.comm.ConnectorAddress;

import jam.Jam;
import jam.XRemoteMBeanServer;

public class XNHASMasterMBeanServer extends XRemoteMBeanServer {

    public XNHASMasterMBeanServer(Jam jam, ConnectorAddress address) {
        super(jam, address);
        setTitle("Master MBeanServer");
    }
}
