package com.hp.nis.doloader;

import java.net.InetAddress;

/** Identifies one device for the drivers: its address, its login password and its SNMP community.
 */
public class DevID {

    private final InetAddress m_address;
    private final String m_password;
    private final String m_community;

    public DevID(InetAddress address, String password, String community) {
        m_address = address;
        m_password = password;
        m_community = community;
    }

    public InetAddress getAddress() {
        return m_address;
    }

    public String getPassword() {
        return m_password;
    }

    public String getCommunity() {
        return m_community;
    }

    @Override
    public String toString() {
        return m_address.getHostAddress();
    }
}
