/*
 * Stand-in for the fsnmp SNMP library (outside code that can't be had): one value of a variable binding.
 */
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.smi.Variable;

/** An SNMP value, read as text or as a number. */
public class SnmpValue {

    private final Variable m_var;

    SnmpValue(Variable var) {
        m_var = var;
    }

    public String asString() {
        return m_var == null ? "" : m_var.toString();
    }

    public long asLong() {
        return m_var.toLong();
    }
}
