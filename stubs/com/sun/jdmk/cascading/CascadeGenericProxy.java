/*
 * Stand-in for JDMK's cascading proxy (com.sun.jdmk.cascading), which OpenDMK does not ship: the
 * MBean that CascadingAgent registers locally for each remote MBean. Every call, notification
 * listeners included, is forwarded to the remote MBean through the GenericProxy.
 */
package com.sun.jdmk.cascading;

import com.sun.jdmk.GenericProxy;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMRuntimeException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class CascadeGenericProxy implements DynamicMBean, NotificationBroadcaster {

    private GenericProxy proxy;

    public CascadeGenericProxy(GenericProxy proxy) {
        this.proxy = proxy;
    }

    private ObjectName getRemoteName() {
        return proxy.getMBeanObjectInstance().getObjectName();
    }

    public Object getAttribute(String attribute)
        throws AttributeNotFoundException, MBeanException, ReflectionException {
        try {
            return proxy.getAttribute(attribute);
        } catch (javax.management.InstanceNotFoundException e) {
            throw new MBeanException(e, e.getMessage());
        }
    }

    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException,
               ReflectionException {
        try {
            proxy.setAttribute(attribute);
        } catch (javax.management.InstanceNotFoundException e) {
            throw new MBeanException(e, e.getMessage());
        }
    }

    public AttributeList getAttributes(String attributes[]) {
        try {
            return proxy.getAttributes(attributes);
        } catch (Exception e) {
            return new AttributeList();
        }
    }

    public AttributeList setAttributes(AttributeList attributes) {
        try {
            return proxy.setAttributes(attributes);
        } catch (Exception e) {
            return new AttributeList();
        }
    }

    public Object invoke(String actionName, Object params[], String signature[])
        throws MBeanException, ReflectionException {
        try {
            return proxy.invoke(actionName, params, signature);
        } catch (javax.management.InstanceNotFoundException e) {
            throw new MBeanException(e, e.getMessage());
        }
    }

    public MBeanInfo getMBeanInfo() {
        try {
            return proxy.getMBeanInfo();
        } catch (Exception e) {
            throw new JMRuntimeException("Cannot get the MBeanInfo of " + getRemoteName() +
                                         ": " + e);
        }
    }

    public void addNotificationListener(NotificationListener listener,
                                        NotificationFilter filter, Object handback) {
        try {
            proxy.getServer().addNotificationListener(getRemoteName(), listener, filter,
                                                      handback);
        } catch (javax.management.InstanceNotFoundException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public void removeNotificationListener(NotificationListener listener)
        throws ListenerNotFoundException {
        try {
            proxy.getServer().removeNotificationListener(getRemoteName(), listener);
        } catch (javax.management.InstanceNotFoundException e) {
            throw new ListenerNotFoundException(e.toString());
        }
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
        return getMBeanInfo().getNotifications();
    }
}
