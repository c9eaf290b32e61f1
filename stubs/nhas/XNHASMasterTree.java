/*
 * Stand-in for the master node tree of the cluster product, which comes in that product's own
 * jar: the default MBean tree.
 */
package nhas;

import jam.XTree;

public class XNHASMasterTree extends XTree {
}
