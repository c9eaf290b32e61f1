/*
 * Exposes any array as a managed bean whose fields are its elements, named by decimal index. The
 * constructor builds the bean description once from the array's length and component type, and
 * getField and setField turn a name back into an index through index(). Attribute and invoke calls
 * never reach data: the single ones throw, the bulk ones return empty lists. The argument must be
 * an array, since a non-array has no component type to read.
 */
package jam;

import java.lang.reflect.Array;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/**
 * Manages an array: its elements are the fields "0" to "n-1". It has no attributes and no
 * operations.
 */
public class ArrayAutoManager implements AutoManagerInterface {

    /**
     * Held, not copied, so writes through setField change the caller's array and reads see the
     * caller's changes.
     */
    private Object array;
    private ExtendedMBeanInfo info;

    public ArrayAutoManager(Object array) {
        this.array = array;
        String type = array.getClass().getComponentType().getName();
        MBeanFieldInfo fields[] = new MBeanFieldInfo[Array.getLength(array)];
        for (int i = 0; i < fields.length; i++) {
            // An array's length cannot change, so this list stays valid. For an int[3] the fields
            // are "0", "1" and "2", each typed "int".
            fields[i] = new MBeanFieldInfo(String.valueOf(i), type, "Element " + i, 0, true, true);
        }
        info = new ExtendedMBeanInfo(array.getClass().getName(), "Array of " + fields.length,
                                     fields, new MBeanAttributeInfo[0],
                                     new MBeanConstructorInfo[0], new MBeanOperationInfo[0],
                                     new MBeanNotificationInfo[0]);
    }

    private int index(String fieldName) throws AttributeNotFoundException {
        try {
            // Text that is not a plain decimal integer, such as "a" or " 1", fails to parse and
            // ends in the not-found exception. So does an index outside the array, such as "-1" or
            // "3" on a length-3 array.
            int i = Integer.parseInt(fieldName);
            if (i >= 0 && i < Array.getLength(array)) {
                return i;
            }
        } catch (NumberFormatException e) {
        }
        throw new AttributeNotFoundException("No element " + fieldName);
    }

    public Object getField(String fieldName) throws AttributeNotFoundException {
        return Array.get(array, index(fieldName));
    }

    public void setField(Attribute field)
        throws AttributeNotFoundException, InvalidAttributeValueException {
        try {
            // Array.set throws IllegalArgumentException for a value that does not fit the
            // component type, such as a String for an int[] or null for any primitive array. That
            // becomes an InvalidAttributeValueException.
            Array.set(array, index(field.getName()), field.getValue());
        } catch (IllegalArgumentException e) {
            throw new InvalidAttributeValueException(e.toString());
        }
    }

    public Object getAttribute(String attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute);
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute.getName());
    }

    /**
     * Empty whatever names are asked for.
     */
    public AttributeList getAttributes(String attributes[]) {
        return new AttributeList();
    }

    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }

    public Object invoke(String actionName, Object params[], String signature[])
        throws MBeanException, ReflectionException {
        throw new ReflectionException(new NoSuchMethodException(actionName),
                                      "An array has no operations");
    }

    public MBeanInfo getMBeanInfo() {
        return info;
    }
}
