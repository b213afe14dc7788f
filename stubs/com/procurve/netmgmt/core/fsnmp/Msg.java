/*
 * Stand-in for the fsnmp SNMP library (outside code that can't be had): a request or its answer.
 */
package com.procurve.netmgmt.core.fsnmp;

/** An SNMP message: its PDU, and whether the exchange that gave it succeeded. */
public class Msg {

    private final Pdu m_pdu;
    private final String m_error;

    Msg(Pdu pdu, String error) {
        m_pdu = pdu;
        m_error = error;
    }

    public Pdu getPdu() {
        return m_pdu;
    }

    public boolean isOk() {
        return m_error == null;
    }

    public String getErrString() {
        return m_error;
    }
}
