/*
 * Stand-in for the fsnmp SNMP library (outside code that can't be had): the variable bindings of a message.
 */
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.PDU;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/** The OIDs of a request, with values for a set, or the values of an answer. */
public class Pdu {

    final PDU m_pdu;

    Pdu(PDU pdu) {
        m_pdu = pdu;
    }

    public void addOid(String oid) {
        m_pdu.add(new VariableBinding(new OID(oid)));
    }

    public void addOid(String oid, long value) {
        m_pdu.add(new VariableBinding(new OID(oid), new Integer32((int) value)));
    }

    public SnmpValue getValue(int index) {
        return new SnmpValue(m_pdu.get(index).getVariable());
    }
}
