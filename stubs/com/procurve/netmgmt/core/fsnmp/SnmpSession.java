/*
 * Stand-in for the fsnmp SNMP library (outside code that can't be had): a small replacement
 * over SNMP4J with only the members the driver framework calls.
 */
package com.procurve.netmgmt.core.fsnmp;

import java.io.IOException;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/** An SNMP session: sends requests to targets and walks tables. */
public class SnmpSession {

    private final Snmp m_snmp;

    public SnmpSession() throws IOException {
        m_snmp = new Snmp(new DefaultUdpTransportMapping());
        m_snmp.listen();
    }

    public Msg createMsg(SnmpTarget target) {
        return new Msg(new Pdu(new PDU()), null);
    }

    public Msg get(SnmpTarget target, Msg req) throws IOException {
        return send(target, req, PDU.GET);
    }

    public Msg set(SnmpTarget target, Msg req) throws IOException {
        return send(target, req, PDU.SET);
    }

    private Msg send(SnmpTarget target, Msg req, int type) throws IOException {
        PDU pdu = req.getPdu().m_pdu;
        pdu.setType(type);
        PDU resp = m_snmp.send(pdu, target.m_target).getResponse();
        if (resp == null) {
            return new Msg(null, "Request timed out");
        }
        if (resp.getErrorStatus() != PDU.noError) {
            return new Msg(new Pdu(resp), resp.getErrorStatusText());
        }
        for (VariableBinding vb : resp.getVariableBindings()) {
            if (vb.isException()) {
                return new Msg(new Pdu(resp), vb.toString());
            }
        }
        return new Msg(new Pdu(resp), null);
    }

    /** Walks the columns named by the request's OIDs, row by row, with GETNEXT. */
    public WalkTable walk(SnmpTarget target, Msg req) {
        List<? extends VariableBinding> vbs = req.getPdu().m_pdu.getVariableBindings();
        OID[] columns = new OID[vbs.size()];
        for (int c = 0; c < columns.length; c++) {
            columns[c] = vbs.get(c).getOid();
        }
        TableUtils table = new TableUtils(m_snmp, new DefaultPDUFactory(PDU.GETNEXT));
        List<TableEvent> events = table.getTable(target.m_target, columns, null, null);
        return new WalkTable(events, columns.length);
    }

    public void close() {
        try {
            m_snmp.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
