/*
 * Describes a plain field as an MBean attribute: the name, type, description and read/write flags
 * go to MBeanAttributeInfo, the "is" getter flag is always false, and the field's modifier bits
 * are kept for getModifiers.
 */
package jam;

import javax.management.MBeanAttributeInfo;

/**
*  Creating MBean Attributeinfo for simple fields (attributes)
*/

public class MBeanFieldInfo extends MBeanAttributeInfo{

	private int modifiers = 0;

	public MBeanFieldInfo(String name, String type, String description,
				int modifiers, boolean isReadable, boolean isWritable) {

		super(name, type, description, isReadable, isWritable, false);

		this.modifiers = modifiers;

	}

	public int getModifiers() {
		return modifiers;
	}
	
}
