/*
 * Object operations pass through updateOperations unchanged; none are added or removed.
 */
package jam;

import javax.management.MBeanOperationInfo;

public class XObjectOperations extends XOperations {

	protected MBeanOperationInfo[] updateOperations(MBeanOperationInfo[] i)
	{
		return i;
	}

}
