/*
 * Stand-in for the fsnmp SNMP library (outside code that can't be had): the agent a session talks to.
 */
package com.procurve.netmgmt.core.fsnmp;

import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/** An SNMPv2c agent: address, UDP port, community, timeout in milliseconds and retries. */
public class SnmpTarget {

    final CommunityTarget<UdpAddress> m_target;

    public SnmpTarget(InetAddress address, int port, String community, long timeout, int retries) {
        m_target = new CommunityTarget<>(new UdpAddress(address, port), new OctetString(community));
        m_target.setVersion(SnmpConstants.version2c);
        m_target.setTimeout(timeout);
        m_target.setRetries(retries);
    }
}
