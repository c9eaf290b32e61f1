package jam;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * MBeanInfo with field descriptions added. The fields array is kept as passed, not copied.
 */
public class ExtendedMBeanInfo extends MBeanInfo {
	private MBeanFieldInfo[] fields;
	
	/**
	 * Constructor for the ExtendedMBeanInfo object.
	 * Same as MBeanInfo, with the fields of the MBean added.
	 */
	public ExtendedMBeanInfo(String className,
							 String description,
							 MBeanFieldInfo[] fields,
							 MBeanAttributeInfo[] attributes,
							 MBeanConstructorInfo[] constructors,
							 MBeanOperationInfo[] operations,
							 MBeanNotificationInfo[] notifications) {
		super(className, description, attributes, constructors,operations,notifications);
		this.fields= fields;
	}
	/**
	 * Returns a copy of the fields.
	 * @return MBeanFieldInfo[]
	 */
	public MBeanFieldInfo[] getFields() {
		// Returns a new array so callers cannot change the stored one, though the MBeanFieldInfo
		// elements are shared. A null fields array throws NullPointerException here.
		MBeanFieldInfo[] newFields= new MBeanFieldInfo[fields.length];
		
		System.arraycopy(fields,0,newFields,0,fields.length);
		
		return newFields;
	}
}
