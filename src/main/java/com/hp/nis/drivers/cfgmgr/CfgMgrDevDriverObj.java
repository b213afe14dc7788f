/*
 * Base for the configuration manager's device drivers: init stores the tracer and settings, then
 * the manager calls the abstract jobs, each with the DevID of one device. The SNMP helpers share
 * one session and target: open creates them, getLong, getString and setLong use them, so open must
 * come first, and close releases the session. getSysOID runs apart, on a session of its own. Any
 * SNMP answer that is not ok becomes an IOException carrying the library's error text.
 */
package com.hp.nis.drivers.cfgmgr;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.SnmpSession;
import com.procurve.netmgmt.core.fsnmp.SnmpTarget;
import com.procurve.netmgmt.core.fsnmp.SnmpValue;

import java.io.IOException;

/** Base of the configuration-manager device drivers: the jobs the configuration manager calls,
 * SNMP access to the device, the tracer and the driver's settings.
 */
public abstract class CfgMgrDevDriverObj {

    private static final int SNMP_PORT = 161;
    /**
     * Timeout and retry count handed to each SnmpTarget; getSysOID uses zero retries instead of
     * SNMP_RETRIES.
     */
    private static final long SNMP_TIMEOUT = 1500;
    private static final int SNMP_RETRIES = 1;
    /**
     * MIB-II sysObjectID.0, read by getSysOID.
     */
    private static final String OID_sysObjectID = ".1.3.6.1.2.1.1.2.0";

    protected PropertyDB m_privateData;
    /**
     * Set by open and used by the get and set helpers; close sets m_snmp back to null while
     * m_ftarget keeps its last target.
     */
    protected SnmpSession m_snmp;
    protected SnmpTarget m_ftarget;
    private TracerIF m_tracer;

    /** How the configuration manager hands the driver its tracer and its settings. */
    public void init(TracerIF tracer, PropertyDB privateData) {
        m_tracer = tracer;
        m_privateData = privateData;
    }

    public abstract String getSwConfig(DevID devid, long scpOption) throws CfgMgrException;

    public abstract String getHwConfig(DevID devid) throws CfgMgrException;

    public abstract String getOsVersion(DevID devid) throws CfgMgrException;

    /**
     * scpOption carries the CfgMgrScpConstants flags, which may be OR-ed together.
     */
    public abstract String sendConfig(DevID devid, String fileName, String hostName, long scpOption) throws CfgMgrException;

    public abstract boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException;

    public abstract String extractIpAddress(String config, String oldIpAddress);

    public abstract AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException;

    /** Opens SNMP to the device's address with its community. */
    protected void open(DevID devid) throws IOException {
        m_snmp = new SnmpSession();
        m_ftarget = new SnmpTarget(devid.getAddress(), SNMP_PORT, devid.getCommunity(), SNMP_TIMEOUT, SNMP_RETRIES);
    }

    protected void close() {
        // The null check lets close run twice, or without open, with no effect after the first
        // call.
        if (m_snmp != null) {
            m_snmp.close();
            m_snmp = null;
        }
    }

    /**
     * Needs open first; until then m_snmp is null.
     */
    protected long getLong(String oid) throws IOException {
        return get(m_snmp, m_ftarget, oid).asLong();
    }

    protected String getString(String oid) throws IOException {
        return get(m_snmp, m_ftarget, oid).asString();
    }

    protected void setLong(String oid, long value) throws IOException {
        Msg req = m_snmp.createMsg(m_ftarget);
        // One binding per request; the value goes out as an SNMP Integer32 through Pdu.addOid.
        req.getPdu().addOid(oid, value);
        Msg resp = m_snmp.set(m_ftarget, req);
        // A timeout, an error status or an exception binding all land here.
        if (!resp.isOk()) {
            throw new IOException("SNMP set " + oid + ": " + resp.getErrString());
        }
    }

    private static SnmpValue get(SnmpSession snmp, SnmpTarget target, String oid) throws IOException {
        Msg req = snmp.createMsg(target);
        req.getPdu().addOid(oid);
        Msg resp = snmp.get(target, req);
        if (!resp.isOk()) {
            throw new IOException("SNMP get " + oid + ": " + resp.getErrString());
        }
        // The request held one OID, so index 0 is its value.
        return resp.getPdu().getValue(0);
    }

    /** Reads sysObjectID over a short session of its own, so it needs no open(). */
    protected String getSysOID(DevID devid) throws IOException {
        SnmpSession snmp = new SnmpSession();
        try {
            // With zero retries a silent device costs one timeout; the finally closes this session
            // on success and on failure alike.
            return get(snmp, new SnmpTarget(devid.getAddress(), SNMP_PORT, devid.getCommunity(), SNMP_TIMEOUT, 0), OID_sysObjectID).asString();
        } finally {
            snmp.close();
        }
    }

    /** This program has no secure transfer for these devices. */
    protected IFileTransferHandle getSecureFileTransferHandle(DevID devid) {
        // Callers get null from this base.
        return null;
    }

    protected TracerIF getTracer() {
        return m_tracer;
    }

    /**
     * Messages are dropped while no tracer is set, as before init.
     */
    protected void trace(int level, String message) {
        if (m_tracer != null) {
            m_tracer.trace(level, message);
        }
    }

    protected void stackTrace(int level, String message, Throwable t) {
        if (m_tracer != null) {
            m_tracer.stackTrace(level, message, t);
        }
    }
}
