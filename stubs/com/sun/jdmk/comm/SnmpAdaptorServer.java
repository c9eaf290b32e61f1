/*
 * Stand-in for JDMK's SNMP adaptor, which OpenDMK does not ship: a plain MBean that the local
 * server's Adaptors menu can create. It keeps a port and a started state and serves no SNMP.
 */
package com.sun.jdmk.comm;

public class SnmpAdaptorServer implements SnmpAdaptorServerMBean {

    private int port = 161;
    private boolean active = false;

    public SnmpAdaptorServer() {
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isActive() {
        return active;
    }

    public void start() {
        active = true;
    }

    public void stop() {
        active = false;
    }
}
