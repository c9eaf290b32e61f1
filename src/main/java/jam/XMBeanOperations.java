package jam;

import java.util.ArrayList;

import javax.management.MBeanOperationInfo;

/**
 * XMBeanOperations presents the operations of a JMX mbean in a jtable
 * for invocation from the jam gui.
 */

public class XMBeanOperations extends XOperations {

  /**
   * Returns a subset of the operations that excludes getters with no
   * args, and all set and is operations.
   */
  protected MBeanOperationInfo[] updateOperations(MBeanOperationInfo operations[]) {
    ArrayList list = new ArrayList(operations.length);
    MBeanOperationInfo operation;
    for(int i=0; i<operations.length; i++) {
      operation = operations[i];
      // This is a prefix test only. getX() is dropped but getX(int) is kept, and any name starting
      // with set or is, such as issue, is dropped.
      if((operation.getSignature().length == 0 &&
	  operation.getName().startsWith("get"))
	 || operation.getName().startsWith("set")
	 || operation.getName().startsWith("is"))
	continue;
      list.add(operation);
    }
    return (MBeanOperationInfo[])list.toArray(new MBeanOperationInfo[0]);
  }

}
