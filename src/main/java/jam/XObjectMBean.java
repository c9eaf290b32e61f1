/*
 * An MBean over a plain Java object. It forwards field, attribute, operation and info calls to a
 * manager chosen at construction: an array manager for arrays, otherwise a general one built with
 * Preferences.automanagedeep. Equality and the fallback text come from the wrapped object.
 */
package jam;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectInstance;
import javax.management.ReflectionException;

import utils.Preferences;

public class XObjectMBean extends XMBean {

	private AutoManagerInterface managedObject;
	private Object object;

	public XObjectMBean(Object object)
	{
		super(object);
		// Must be set before isArray runs, because isArray reads it; a null object makes that call
		// throw.
		this.object = object;
		if (isArray())
		{
			managedObject = new ArrayAutoManager(object);
		}
		else
		{
			managedObject = new AutoManager(object, Preferences.automanagedeep);
		}

	}

	public Object getObject() {
		return this.object;
	}

	public Object getField(String fieldName)
		throws AttributeNotFoundException, ReflectionException {
		return managedObject.getField(fieldName);
	}

	public void setField(Attribute attribute)
		throws AttributeNotFoundException, InvalidAttributeValueException {
		managedObject.setField(attribute);
	}

	public AttributeList getFields(String[] fieldsArray)
	{
		return managedObject.getFields(fieldsArray);
	}

	/**
	 * Names keep the order of the info array, so results can be matched to it by position.
	 */
	public AttributeList getFields(MBeanFieldInfo[] fieldsArray) {
		String[] temp = new String[fieldsArray.length];
		for (int i = 0; i < fieldsArray.length; i++) {
			temp[i] = fieldsArray[i].getName();
		}
		return this.getFields(temp);
	}

	public AttributeList setFields(AttributeList list)
	{
		return managedObject.setFields(list);
	}

	public ExtendedMBeanInfo getExtendedMBeanInfo()
	{
		return (ExtendedMBeanInfo) getMBeanInfo();
	}

	public boolean isArray()
	{
		return object.getClass().isArray();
	}

	public String getClassName()
	{
		return object.getClass().getName();
	}

	/**
	 * Invokes a method with no arguments by passing null for both the arguments and the signature.
	 */
	public Object invoke(String method)
		throws MBeanException, ReflectionException
	{
		return managedObject.invoke(method, null, null);
	}

	public Object invoke(String method, Object[] args, String[] signature)
		throws MBeanException, ReflectionException{
		return managedObject.invoke(method, args, signature);
	}

	public void setAttribute(Attribute attribute)
		throws AttributeNotFoundException,
		   InvalidAttributeValueException,
		   MBeanException,
		   ReflectionException
	{
		managedObject.setAttribute(attribute);
	}

	public Object getAttribute(String attribute)
		throws MBeanException,
		   AttributeNotFoundException,
		   ReflectionException
	{
		return managedObject.getAttribute(attribute);
	}

	public AttributeList getAttributes(String attributes[])
	{
		return managedObject.getAttributes(attributes);
	}

	public ObjectInstance getObjectInstance()
	{
		return null;
	}

	public MBeanInfo getMBeanInfo()
	{
		return managedObject.getMBeanInfo();
	}

	/**
	 * MBeans over equal objects are equal; anything other than an XObjectMBean gives false.
	 */
	public boolean equals(Object o)
	{
		if (o instanceof XObjectMBean)
		{
			return this.object.equals(((XObjectMBean) o).object);
		}
		return false;
	}

	/**
	 * Falls back to the wrapped object's text when the superclass gives null.
	 */
	public String toString()
	{
		if (super.toString() == null)
		{
			return object.toString();
		}
		else
		{
			return super.toString();
		}
	}

}
