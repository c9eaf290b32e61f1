package jam;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.ReflectionException;

/**
 * A DynamicMBean over a plain object that also reads and writes the object's public fields.
 */
public interface AutoManagerInterface extends DynamicMBean {

    public Object getField(String fieldName)
        throws AttributeNotFoundException, ReflectionException;

    public void setField(Attribute field)
        throws AttributeNotFoundException, InvalidAttributeValueException;

    /**
     * One attribute per name, in the order of the names; a field that cannot be read is null.
     */
    public default AttributeList getFields(String fieldNames[]) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < fieldNames.length; i++) {
            Object value = null;
            try {
                value = getField(fieldNames[i]);
            } catch (Exception e) {
            }
            list.add(new Attribute(fieldNames[i], value));
        }
        return list;
    }

    /**
     * Returns the fields that were set.
     */
    public default AttributeList setFields(AttributeList fields) {
        AttributeList set = new AttributeList();
        for (int i = 0; i < fields.size(); i++) {
            try {
                setField((Attribute) fields.get(i));
                set.add(fields.get(i));
            } catch (Exception e) {
            }
        }
        return set;
    }
}
