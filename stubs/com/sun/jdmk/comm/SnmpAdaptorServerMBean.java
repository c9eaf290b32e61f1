/*
 * Stand-in for the management interface of JDMK's SNMP adaptor, which OpenDMK does not ship.
 */
package com.sun.jdmk.comm;

public interface SnmpAdaptorServerMBean {

    public int getPort();

    public void setPort(int port);

    public boolean isActive();

    public void start();

    public void stop();
}
