/*
 * Stand-in for the fsnmp SNMP library (outside code that can't be had): the rows a walk gave.
 */
package com.procurve.netmgmt.core.fsnmp;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.TableEvent;

/** The rows of a walked table, one column for each OID of the request, and how the walk ended. */
public class WalkTable {

    private final List<VariableBinding[]> m_rows = new ArrayList<>();
    private final int m_cols;
    private Msg m_endMsg = new Msg(null, null);

    WalkTable(List<TableEvent> events, int cols) {
        m_cols = cols;
        for (TableEvent event : events) {
            if (event.isError()) {
                m_endMsg = new Msg(null, event.getErrorMessage());
            } else {
                m_rows.add(event.getColumns());
            }
        }
    }

    public Msg getEndMsg() {
        return m_endMsg;
    }

    public int getNumRows() {
        return m_rows.size();
    }

    public int getNumCols() {
        return m_cols;
    }

    public String getOid(int row, int col) {
        VariableBinding vb = m_rows.get(row)[col];
        return vb == null ? null : vb.getOid().toString();
    }

    public SnmpValue getVal(int row, int col) {
        VariableBinding vb = m_rows.get(row)[col];
        return new SnmpValue(vb == null ? null : vb.getVariable());
    }
}
