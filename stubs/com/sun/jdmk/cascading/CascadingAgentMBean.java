/*
 * Stand-in for the management interface of JDMK's cascading agent (com.sun.jdmk.cascading),
 * which OpenDMK does not ship: the public management methods of the project's CascadingAgent.
 */
package com.sun.jdmk.cascading;

import com.sun.jdmk.comm.ConnectorAddress;

import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;

public interface CascadingAgentMBean {

    public ConnectorAddress getAddress();

    public void setAddress(ConnectorAddress address);

    public String getClientConnectorClassName();

    public void setClientConnectorClassName(String className);

    public Integer getNbOfRemoteMBeans();

    public Set getRemoteMBeans();

    public ObjectName getPattern();

    public QueryExp getQuery();

    public boolean isActive();

    public void start();

    public void stop();
}
