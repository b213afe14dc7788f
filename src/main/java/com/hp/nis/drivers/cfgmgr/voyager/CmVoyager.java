/*
 * Configuration-manager driver that reads and pushes switch configuration, reads version strings
 * and hardware inventory over SNMP, TFTP and a CLI session. Each public getter opens the SNMP
 * session with open(devid), hands off to a matching *FromDevice helper, and calls close() on its
 * normal path. Configuration retrieval saves the device's TFTP mode in m_currMode and switches it
 * to UNSECURE. It then pulls the running-config file with NmTftpClient into a local file and polls
 * until the transfer ends. Finally it restores the saved mode, then reads and deletes the local
 * file. Pushing configuration and openSession go through a CmCliVoyager login instead, and
 * m_currMode is instance state shared by retrieval and setTftpMode.
 */
package com.hp.nis.drivers.cfgmgr.voyager;

import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;
import com.hp.nis.nmtftp.NmTftpClient;
import com.hp.nis.nmtftp.NmTftpException;
import com.hp.nis.nmtftp.NmTftpStatus;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.Pdu;
import com.procurve.netmgmt.core.fsnmp.WalkTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** CfgMgr driver for HP Voyager products.
 */
public class CmVoyager extends CfgMgrDevDriverObj {

    /**
     * Brackets the helper between open and close, so the SNMP session is closed after success, an
     * IOException or a CfgMgrException. An IOException from open or the helper is rethrown as a
     * CfgMgrException whose message is the exception's toString(), while a CfgMgrException is
     * rethrown unchanged after close.
     */
    @Override
    public String getSwConfig(DevID devid, long scpOption) throws CfgMgrException {
        String res = null;

        try {
            open(devid);
            res = getSwConfigFromDevice(devid, scpOption);
        } catch (IOException ioe) {
            close();
            throw new CfgMgrException(ioe.toString());
        } catch (CfgMgrException ce) {
            close();
            throw ce;
        }

        close();
        return res;
    }

    /**
     * Picks a path by exact equality on scpOption, not by testing single bits. CFGMGR_TFTP_ONLY
     * returns the fetched config, trimmed. CFGMGR_SCP_ONLY throws when no secure handle exists.
     * The three listed combinations of SCP_ONLY with NOT_SUPPORTED and/or FAILED_OVER_TFTP always
     * fetch by TFTP and prefix a notice. Any other value matches no branch, so the method returns
     * the initial empty string.
     */
    protected String getSwConfigFromDevice(DevID devid, long scpOption) throws CfgMgrException {
        NmTftpClient tc = null;
        boolean failedSCP = false, scpSupported = true;
        IFileTransferHandle transferHandle = null;
        // Starts empty so that an unmatched scpOption falls through to the final check and returns
        // "".
        String res = new String();
        if (scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
            try {
                try {
                    // The mode read here is cached in m_currMode, and every later exit path passes
                    // it back to setTftpMode so the device ends in the mode it started in.
                    m_currMode = getLong(OID_hpSwitchIpTftpMode);
                    trace(5, "CmVoyager: getSwConfig: Accessing hpSwitchIpTftpMode: " + devid.toString() + " mode: " + m_currMode);
                } catch (IOException e) {
                    stackTrace(5, "CmVoyager: getSwConfig: Accessing hpSwitchIpTftpMode: SNMP Get Failure: " + devid.toString(), e);
                    throw new CfgMgrException("Accessing TFTP mode: SNMP Get Failure: " + e.toString(), 25);
                }
                try {
                    // setTftpMode tests the cached m_currMode, so when the device already reported
                    // UNSECURE this SNMP set is skipped, and the later restores are skipped too.
                    setTftpMode(CmVoyager.UNSECURE);
                } catch (IOException e) {
                    stackTrace(5, "CmVoyager: getSwConfig: Accessing TFTP mode (.1.3.6.1.4.1.11.2.14.11.5.1.7.1.5.6.0) SNMP Set failure " + devid.toString(), e);
                    throw new CfgMgrException("Accessing TFTP mode: SNMP Set Failure: " + e.toString(), 25);
                }
                // The remote name comes from the driver's private data under
                // RUNNING_CONFIG_FILENAME. The local path is plain concatenation with no separator
                // added: for address "host" and name "cfg" it becomes "./data/download/hostcfg".
                String remoteFilename = m_privateData.getString(null, RUNNING_CONFIG_FILENAME);
                String remoteAddress = devid.getAddress().getHostAddress();
                String localFilename = "./data/download/" + remoteAddress + remoteFilename;
                // tries stays 0 unless startTransfer returns normally. Each failure branch below
                // throws, so the polling loop only runs after a started transfer.
                int tries = 0;
                try {
                    tc = new NmTftpClient();
                    tc.startTransfer(NmTftpClient.READ, remoteAddress, remoteFilename, localFilename);
                    trace(1, "CmVoyager::startTransfer(): remoteAddress: " + remoteAddress + " remoteFilename: " + remoteFilename + " localFilename: " + localFilename);
                    // 120 polls with a 500 ms sleep after each unfinished one give the transfer
                    // roughly 60 seconds before it counts as timed out.
                    tries = 120;
                } catch (SocketException e) {
                    stackTrace(1, "CmVoyager::startTransfer() Failed: remoteAddress: " + remoteAddress + " remoteFilename: " + remoteFilename + " localFilename: " + localFilename, e);
                    try {
                        setTftpMode(m_currMode);
                    } catch (IOException te) {
                        stackTrace(5, "CmVoyager: getSwConfig: Accessing TFTP mode: SNMP Set Failure: " + devid.toString(), te);
                        throw new CfgMgrException("Accessing TFTP mode: SNMP Set Failure: " + te.toString(), 25);
                    }
                    throw new CfgMgrException("Transferring tftp file: tftp Failure: Failure = " + e.toString(), 16);
                } catch (UnknownHostException e) {
                    stackTrace(1, "CmVoyager::startTransfer() Failed: remoteAddress: " + remoteAddress + " remoteFilename: " + remoteFilename + " localFilename: " + localFilename, e);
                    try {
                        setTftpMode(m_currMode);
                    } catch (IOException te) {
                        stackTrace(5, "CmVoyager: getSwConfig: Accessing TFTP mode: SNMP Set Failure: " + devid.toString(), te);
                        throw new CfgMgrException("Accessing TFTP mode: SNMP Set Failure: " + te.toString(), 25);
                    }
                    throw new CfgMgrException("Transferring tftp file: tftp Failure: Failure = " + e.toString(), 16);
                } catch (NmTftpException e) {
                    stackTrace(1, "CmVoyager::startTransfer() Failed: remoteAddress: " + remoteAddress + " remoteFilename: " + remoteFilename + " localFilename: " + localFilename, e);
                    try {
                        setTftpMode(m_currMode);
                    } catch (IOException te) {
                        stackTrace(5, "CmVoyager: getSwConfig: Accessing TFTP mode: SNMP Set Failure: " + devid.toString(), te);
                        throw new CfgMgrException("Accessing TFTP mode: SNMP Set Failure: " + te.toString(), 25);
                    }
                    throw new CfgMgrException("Transferring tftp file: tftp Failure: Failure = " + e.toString(), 16);
                }

                // Each pass checks the status twice: COMPLETE leaves the loop with tries at 0 or
                // more, and FAILED restores the mode and throws with the client's long status
                // text. Any other status sleeps 500 ms. An exception thrown during the sleep is
                // swallowed, so an interrupt only shortens one wait. Example: completion seen on
                // the first pass leaves tries at 119.
                while (tries-- > 0) {
                    if (NmTftpStatus.COMPLETE == tc.getTransferStatus().getCode()) {
                        trace(5, "CmVoyager: getSwConfig: upload completed " + devid.toString());
                        break;
                    }
                    if (NmTftpStatus.FAILED == tc.getTransferStatus().getCode()) {
                        trace(5, "CmVoyager: getSwConfig: upload failed " + devid.toString());
                        try {
                            setTftpMode(m_currMode);
                        } catch (IOException te) {
                            stackTrace(5, "CmVoyager: getSwConfig: Accessing TFTP mode: SNMP Set Failure: " + devid.toString(), te);
                            throw new CfgMgrException("Accessing TFTP mode: SNMP Set Failure: " + te.toString(), 25);
                        }
                        throw new CfgMgrException("Transferring tftp file: tftp Failure: Failure = " + tc.getTransferStatus().getLongText(), 16);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                } //end while
                // The mode is restored after the loop and before the timeout check, so a timed-out
                // transfer still puts the device back in its saved mode. This catch takes any
                // Exception, not just IOException.
                try {
                    setTftpMode(m_currMode);
                } catch (Exception te) {
                    stackTrace(5, "CmVoyager: getSwConfig: Accessing TFTP mode: SNMP Set Failure: " + devid.toString(), te);
                    throw new CfgMgrException("Accessing TFTP mode: SNMP Set Failure: " + te.toString(), 25);
                }
                // the post-decrement leaves tries at -1 when all attempts are used up
                if (tries < 0) {
                    trace(5, "CmVoyager: getSwConfig: upload timeout " + devid.toString());
                    throw new CfgMgrException("Transferring tftp file: tftp Failure: tftp Timeout", 16);
                }

                // The file is read in 512-byte chunks. Each chunk is decoded with the platform
                // default charset and appended to res.
                res = "";
                try {
                    FileInputStream f = new FileInputStream(localFilename);
                    byte[] buffer = new byte[512];
                    int numBytes;
                    while ((numBytes = f.read(buffer)) >= 0) {
                        String s = new String(buffer, 0, numBytes);
                        res += s;
                    }
                    f.close();
                    // The local copy is removed once read, and a failed delete is only traced, not
                    // thrown.
                    File fd = new File(localFilename);
                    if (false == fd.delete()) {
                        trace(5, "CmVoyager: getSwConfig: could not close file: " + localFilename);
                    }
                } catch (FileNotFoundException e) {
                    stackTrace(5, "CmVoyager: getSwConfig: Error retrieving tftp'd file: " + localFilename, e);
                    throw new CfgMgrException("Error retrieving TFTP'd file: " + e.toString(), 18);
                } catch (IOException e) {
                    stackTrace(5, "CmVoyager: getSwConfig: Error reading tftp'd file: " + localFilename, e);
                    throw new CfgMgrException("Error reading TFTP'd file: " + e.toString(), 18);
                }

                // Keeps the text from one character before the first ";" when that ";" is past
                // position 0. Example: "ab;x" gives index 2, start 1, result "b;x". With no ";" or
                // a leading ";", the whole text is kept.
                String delimeter = ";";
                int start = 0;
                if (delimeter != null && delimeter.length() > 0) {
                    int index = res.indexOf(delimeter);
                    if (index > 0) {
                        if (res.length() >= index - 1) {
                            start = index - 1;
                        }
                    }
                }
                res = res.substring(start, res.length());
            } finally {
                if (tc != null) {
                    tc.close();
                }
            }
        } else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
            // With SCP as the only allowed transport, a missing secure transfer handle ends the
            // call with the notice as the exception message.
            transferHandle = getSecureFileTransferHandle(devid);
            if (transferHandle == null) {
                scpSupported = false;
                failedSCP = true;
                res += "SecureCopy not supported for this device.";
                throw new CfgMgrException(res);
            // TODO
            // scp the file
            }
        } else if (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED) ||
                scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP) ||
                scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) {
            // Here the secure handle only decides whether the "not supported" notice is added. The
            // config is fetched by TFTP whether or not a handle exists.
            transferHandle = getSecureFileTransferHandle(devid);

            if (transferHandle == null) {
                scpSupported = false;
                failedSCP = true;
                res += "SecureCopy not supported for this device.";
            }

            // The marker "$&$" ends the notice part, so the returned string reads notice, marker,
            // then the raw file contents appended below.
            res += " proceeding with TFTP..$&$";
            try {
                try {
                    // This block repeats the TFTP_ONLY sequence: save the mode, open TFTP, start,
                    // poll, restore, then read and delete the file.
                    m_currMode = getLong(OID_hpSwitchIpTftpMode);
                    trace(5, "CmVoyager: getSwConfig: Accessing hpSwitchIpTftpMode: " + devid.toString() + " mode: " + m_currMode);
                } catch (IOException e) {
                    stackTrace(5, "CmVoyager: getSwConfig: Accessing hpSwitchIpTftpMode: SNMP Get Failure: " + devid.toString(), e);
                    throw new CfgMgrException("Accessing TFTP mode: SNMP Get Failure: " + e.toString(), 25);
                }
                try {
                    setTftpMode(CmVoyager.UNSECURE);
                } catch (IOException e) {
                    stackTrace(5, "CmVoyager: getSwConfig: Accessing TFTP mode (.1.3.6.1.4.1.11.2.14.11.5.1.7.1.5.6.0) SNMP Set failure " + devid.toString(), e);
                    throw new CfgMgrException("Accessing TFTP mode: SNMP Set Failure: " + e.toString(), 25);
                }
                String remoteFilename = m_privateData.getString(null, RUNNING_CONFIG_FILENAME);
                String remoteAddress = devid.getAddress().getHostAddress();
                String localFilename = "./data/download/" + remoteAddress + remoteFilename;
                int tries = 0;
                try {
                    tc = new NmTftpClient();
                    tc.startTransfer(NmTftpClient.READ, remoteAddress, remoteFilename, localFilename);
                    trace(1, "CmVoyager::startTransfer(): remoteAddress: " + remoteAddress + " remoteFilename: " + remoteFilename + " localFilename: " + localFilename);
                    // As above, 120 polls of 500 ms bound the wait to roughly 60 seconds.
                    tries = 120;
                } catch (SocketException e) {
                    stackTrace(1, "CmVoyager::startTransfer() Failed: remoteAddress: " + remoteAddress + " remoteFilename: " + remoteFilename + " localFilename: " + localFilename, e);
                    try {
                        setTftpMode(m_currMode);
                    } catch (IOException te) {
                        stackTrace(5, "CmVoyager: getSwConfig: Accessing TFTP mode: SNMP Set Failure: " + devid.toString(), te);
                        throw new CfgMgrException("Accessing TFTP mode: SNMP Set Failure: " + te.toString(), 25);
                    }
                    throw new CfgMgrException("Transferring tftp file: tftp Failure: Failure = " + e.toString(), 16);
                } catch (UnknownHostException e) {
                    stackTrace(1, "CmVoyager::startTransfer() Failed: remoteAddress: " + remoteAddress + " remoteFilename: " + remoteFilename + " localFilename: " + localFilename, e);
                    try {
                        setTftpMode(m_currMode);
                    } catch (IOException te) {
                        stackTrace(5, "CmVoyager: getSwConfig: Accessing TFTP mode: SNMP Set Failure: " + devid.toString(), te);
                        throw new CfgMgrException("Accessing TFTP mode: SNMP Set Failure: " + te.toString(), 25);
                    }
                    throw new CfgMgrException("Transferring tftp file: tftp Failure: Failure = " + e.toString(), 16);
                } catch (NmTftpException e) {
                    stackTrace(1, "CmVoyager::startTransfer() Failed: remoteAddress: " + remoteAddress + " remoteFilename: " + remoteFilename + " localFilename: " + localFilename, e);
                    try {
                        setTftpMode(m_currMode);
                    } catch (IOException te) {
                        stackTrace(5, "CmVoyager: getSwConfig: Accessing TFTP mode: SNMP Set Failure: " + devid.toString(), te);
                        throw new CfgMgrException("Accessing TFTP mode: SNMP Set Failure: " + te.toString(), 25);
                    }
                    throw new CfgMgrException("Transferring tftp file: tftp Failure: Failure = " + e.toString(), 16);
                }

                // Same polling rules as the TFTP_ONLY branch: COMPLETE breaks, FAILED restores the
                // mode and throws, and anything else sleeps 500 ms.
                while (tries-- > 0) {
                    if (NmTftpStatus.COMPLETE == tc.getTransferStatus().getCode()) {
                        trace(5, "CmVoyager: getSwConfig: upload completed " + devid.toString());
                        break;
                    }
                    if (NmTftpStatus.FAILED == tc.getTransferStatus().getCode()) {
                        trace(5, "CmVoyager: getSwConfig: upload failed " + devid.toString());
                        try {
                            setTftpMode(m_currMode);
                        } catch (IOException te) {
                            stackTrace(5, "CmVoyager: getSwConfig: Accessing TFTP mode: SNMP Set Failure: " + devid.toString(), te);
                            throw new CfgMgrException("Accessing TFTP mode: SNMP Set Failure: " + te.toString(), 25);
                        }
                        throw new CfgMgrException("Transferring tftp file: tftp Failure: Failure = " + tc.getTransferStatus().getLongText(), 16);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                } //end while
                try {
                    setTftpMode(m_currMode);
                } catch (Exception te) {
                    stackTrace(5, "CmVoyager: getSwConfig: Accessing TFTP mode: SNMP Set Failure: " + devid.toString(), te);
                    throw new CfgMgrException("Accessing TFTP mode: SNMP Set Failure: " + te.toString(), 25);
                }
                // the post-decrement leaves tries at -1 when all attempts are used up
                if (tries < 0) {
                    trace(5, "CmVoyager: getSwConfig: upload timeout " + devid.toString());
                    throw new CfgMgrException("Transferring tftp file: tftp Failure: tftp Timeout", 16);
                }

                // Contents are appended after the notice and marker already in res, not written
                // over them.
                try {
                    FileInputStream f = new FileInputStream(localFilename);
                    byte[] buffer = new byte[512];
                    int numBytes;
                    while ((numBytes = f.read(buffer)) >= 0) {
                        String s = new String(buffer, 0, numBytes);
                        res += s;
                    }
                    f.close();
                    File fd = new File(localFilename);
                    if (false == fd.delete()) {
                        trace(5, "CmVoyager: getSwConfig: could not close file: " + localFilename);
                    }
                } catch (FileNotFoundException e) {
                    stackTrace(5, "CmVoyager: getSwConfig: Error retrieving tftp'd file: " + localFilename, e);
                    throw new CfgMgrException("Error retrieving TFTP'd file: " + e.toString(), 18);
                } catch (IOException e) {
                    stackTrace(5, "CmVoyager: getSwConfig: Error reading tftp'd file: " + localFilename, e);
                    throw new CfgMgrException("Error reading TFTP'd file: " + e.toString(), 18);
                }

                String delimeter = ";";
                int start = 0;
                if (delimeter != null && delimeter.length() > 0) {
                    int index = res.indexOf(delimeter);
                    if (index > 0) {
                        if (res.length() >= index - 1) {
                            start = index - 1;
                        }
                    }
                }
            } finally {
                // Closes the TFTP client on every exit from this branch once it exists.
                if (tc != null) {
                    tc.close();
                }
            }
        }
        // Throws only when res equals the notice exactly. A result carrying the marker or file
        // text is returned as it is.
        if (res.equals("SecureCopy not supported for this device.")) {
            throw new CfgMgrException(res);
        } else {
            return res;
        }
    }

    /**
     * An SNMP open failure here is turned into returned text starting with "Error Initiating Snmp"
     * instead of a thrown exception, unlike the other getters.
     */
    @Override
    public String getHwConfig(DevID devid) throws CfgMgrException {
        String res = "";
        try {
            open(devid);
            res = getHwConfigFromDevice(devid);
        } catch (IOException ioe) {
            res = "Error Initiating Snmp" + ioe.toString();
        }

        close();
        return res;
    }

    /**
     * Walks the entPhysicalName and entPhysicalDescr columns in one request and builds one line
     * per row as name, two spaces, a tab, description and a newline. A null walk returns "Timeout"
     * alone. A walk whose end message is not OK prefixes "Exception", but the rows it did return
     * are still appended.
     */
    protected String getHwConfigFromDevice(DevID devid) throws CfgMgrException {
        String res = "";
        Msg req = m_snmp.createMsg(m_ftarget);
        Pdu pdu = req.getPdu();
        pdu.addOid(OID_entPhysicalName);
        pdu.addOid(OID_entPhysicalDescr);
        String sName = "";
        String sDesc = "";

        WalkTable walk = m_snmp.walk(m_ftarget, req);
        if (walk != null && !walk.getEndMsg().isOk()) {
            stackTrace(5, "CmVoyager: getHwConfig: Accessing Entity MIB Physical Table: Failure: " + devid.toString(), new IOException(walk.getEndMsg().getErrString()));
            res += "Exception";
        }
        if (walk == null) {
            stackTrace(5, "CmVoyager: getHwConfig: Device Timeout: Failure: " + devid.toString(), null);
            res += "Timeout";
            return res;
        }
        int rows = walk.getNumRows();
        int cols = walk.getNumCols();

        // Each inner pass consumes two columns, because c advances twice. With the two requested
        // columns that means one line per row. Example: a row holding "Chassis" and "Switch" adds
        // "Chassis  \tSwitch\n".
        for (int r = 0; r < rows; r++) {
            int c = 0;
            while (c < cols) {
                walk.getOid(r, c);
                walk.getVal(r, c);

                sName = walk.getVal(r, c++).asString();
                sDesc = walk.getVal(r, c++).asString();

                res += sName + "  \t" + sDesc + "\n";
            }
        }
        return res;
    }

    /**
     * Same open, delegate and close wrapper as getSwConfig. An IOException becomes a
     * CfgMgrException carrying its toString().
     */
    @Override
    public String getOsVersion(DevID devid) throws CfgMgrException {
        String res = null;
        try {
            open(devid);
            res = getOsVersionFromDevice(devid);
        } catch (IOException ioe) {
            close();
            throw new CfgMgrException(ioe.toString());
        } catch (CfgMgrException ce) {
            close();
            throw ce;
        }

        close();

        return res;
    }

    /**
     * Reads OID_hpSwitchOsVersion as a string and returns it unchanged. An SNMP failure becomes a
     * CfgMgrException with code 25.
     */
    private String getOsVersionFromDevice(DevID devid) throws CfgMgrException {
        String res = null;
        try {
            res = getString(OID_hpSwitchOsVersion);
            trace(5, "CmVoyager: getOsVersion: Accessing hpSwitchOsVersion: " + devid.toString() + " hpSwitchOsVersion: " + res);
            return res;
        } catch (IOException e) {
            stackTrace(5, "CmVoyager: getOsVersion: Accessing hpSwitchOsVersion: Failure: " + devid.toString(), e);
            throw new CfgMgrException("Retrieving OS Version: SNMP Get Failure: " + e.toString(), 25);
        }
    }

    /**
     * Configuration is pushed through a CLI session, not SNMP. CFGMGR_TFTP_ONLY and the three SCP
     * fallback combinations log in with CmCliVoyager and return its sendConfig text. SCP_ONLY
     * throws when no secure handle exists, and any other scpOption returns "".
     */
    @Override
    public String sendConfig(DevID devid, String fileName, String hostName, long scpOption) throws CfgMgrException {
        boolean failedSCP = false, scpSupported = true;
        IFileTransferHandle transferHandle = null;
        String res = "";
        if (scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
            // The CLI driver gets this driver's tracer and private data, so it reads the same
            // per-device settings.
            CmCliVoyager cliDriver = new CmCliVoyager(devid, getTracer(), m_privateData);
            try {
                // Logout runs after both success and CfgMgrException. The rethrown exception is
                // rebuilt from the message alone.
                cliDriver.loginAuthenticate();
                res = cliDriver.sendConfig(fileName, hostName);
            } catch (CfgMgrException e) {
                cliDriver.logout();
                throw new CfgMgrException(e.getMessage());
            }
            cliDriver.logout();
        } else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
            transferHandle = getSecureFileTransferHandle(devid);
            if (transferHandle == null) {
                scpSupported = false;
                failedSCP = true;
                res += "SecureCopy not supported for this device.";
                throw new CfgMgrException(res);
            // TODO
            // scp the file
            }
        } else if (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED) ||
                scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP) ||
                scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) {
            transferHandle = getSecureFileTransferHandle(devid);

            if (transferHandle == null) {
                scpSupported = false;
                failedSCP = true;
                res += "SecureCopy not supported for this device.";
            }
            res += " proceeding with TFTP..$&$";
            CmCliVoyager cliDriver = new CmCliVoyager(devid, getTracer(), m_privateData);
            try {
                cliDriver.loginAuthenticate();
                res = cliDriver.sendConfig(fileName, hostName);
            } catch (CfgMgrException e) {
                cliDriver.logout();
                throw new CfgMgrException(e.getMessage());
            }
            cliDriver.logout();
        }

        if (res.equals("SecureCopy not supported for this device.")) {
            throw new CfgMgrException(res);
        } else {
            return res;
        }
    }

    @Override
    public boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException {
        // Delegates directly. The result is true once the device answers an SNMP sysObjectID read
        // within the timeout.
        return waitForDeviceReboot(devid, timeout);
    }

    /**
     * Sleeps INITIAL_WAIT (10 s) first, and this sleep is not counted against timeout because t1
     * is taken after it. It then calls getSysOID every TRY_PERIOD (2 s) until a call succeeds or
     * the elapsed time reaches timeout. Example: a 30000 ms timeout allows about 15 attempts after
     * the initial wait.
     */
    private boolean waitForDeviceReboot(DevID devid, long timeout) throws CfgMgrException {
        trace(7, "CmVoyager::waitForReboot devid=" + devid.toString() + " \ttimeout=" + timeout);
        try {
            Thread.sleep(INITIAL_WAIT);
        } catch (InterruptedException ie) {
        }

        int loop = 0;
        boolean bDevReady = false;
        long t1 = System.currentTimeMillis();
        long t2 = System.currentTimeMillis();
        long elapsed = t2 - t1;

        // elapsed starts at 0, so a positive timeout always gets at least one attempt. A timeout
        // of 0 or less skips the loop and returns false.
        while (!bDevReady && elapsed < timeout) {
            ++loop;
            try {
                getSysOID(devid);
                trace(5, "CmVoyager::waitForReboot returned");
                bDevReady = true;
            } catch (IOException e) {
                trace(8, "CmVoyager::waitForReboot waiting for reboot: attempt=" + loop + " Elapsed=" + elapsed);
            }

            try {
                // The sleep also runs after a successful attempt, so a ready device still costs
                // one extra TRY_PERIOD before returning.
                Thread.sleep(TRY_PERIOD);
            } catch (InterruptedException ie) {
            }
            t2 = System.currentTimeMillis();
            elapsed = t2 - t1;
        }
        trace(7, "CmVoyager::waitForReboot Complete bDevRead=" + bDevReady + " \tElapsed=" + elapsed);
        return bDevReady;
    }

    @Override
    public String extractIpAddress(String config, String oldIpAddress) {
        String addr = oldIpAddress;
        Pattern p = Pattern.compile("([Ii][Pp]_[Nn][Ww])[\\p{Space}]*[\\(][\\p{Space}]*");
        Pattern p1 = Pattern.compile("([Ii][Nn][Ii][Tt])[\\p{Space}]*=[\\p{Space}]*");
        Matcher m = p.matcher(config);
        boolean matches = m.find();
        try {
            while (matches) {
                m.start();
                int end = m.end();
                String s = config.substring(end);
                Matcher m1 = p1.matcher(s);
                // The "init =" search is not limited to the parenthesised block, so it can land in
                // text after a later "ip_nw".
                if (m1.find()) {
                    try {
                        s = s.substring(m1.end());
                        int init;
                        char[] ch = new char[1];
                        ch[0] = s.charAt(0);
                        // Only one character is parsed, so an init value of "10" reads as 1. A
                        // non-digit character or empty remainder throws and returns oldIpAddress
                        // at once.
                        init = Integer.parseInt(new String(ch));
                        if (init == 1) {
                            // we found it
                            Pattern p2 = Pattern.compile("([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");
                            Matcher m2 = p2.matcher(s);
                            if (m2.find()) {
                                addr = s.substring(m2.start(), m2.end());
                                return addr;
                            }
                        }
                    } catch (Exception ise) {
                        return addr;
                    }
                }
                matches = m.find();
            }
        } catch (Exception ex) {
            addr = oldIpAddress;
        }
        return addr;
    }
    /**
     * Starts as SECURE and is overwritten with the device's reported mode at the start of each
     * TFTP retrieval. setTftpMode reads it to decide whether to write.
     */
    private long m_currMode = CmVoyager.SECURE;
    private static final String OID_sysObjId = ".1.3.6.1.2.1.1.2.0";
    private static final int MAX_TRIES = 25;
    /**
     * Both values are in milliseconds and are used only by waitForDeviceReboot.
     */
    private static final long TRY_PERIOD = 2000;
    private static final long INITIAL_WAIT = 10000;
    private static final String OID_icf = ".1.3.6.1.4.1.11.2.14";
    private static final String OID_hpSwitchOsVersion = ".1.3.6.1.4.1.11.2.14.11.5.1.1.3.0";
    private static final String OID_hpSwitchRomVersion = ".1.3.6.1.4.1.11.2.14.11.5.1.1.4.0";
    private static final String OID_entPhysicalName = ".1.3.6.1.2.1.47.1.1.1.1.7";
    private static final String OID_entPhysicalDescr = ".1.3.6.1.2.1.47.1.1.1.1.2";
    private static final String OID_sysContact = ".1.3.6.1.2.1.1.4.0";
    /**
     * These values are written to OID_hpSwitchIpTftpMode, and retrieval requests UNSECURE before
     * TFTP.
     */
    private static final int SECURE = 1;
    private static final int UNSECURE = 2;
    private static final String OID_hpSwitchIpTftpMode = ".1.3.6.1.4.1.11.2.14.11.5.1.7.1.5.6.0";
    private static final String ENT_PHYSICAL_NAME_START = "entPhysicalNameStart";
    private static final String ENT_PHYSICAL_NAME_END = "entPhysicalNameEnd";
    private static final String ENT_PHYSICAL_DESCR_START = "entPhysicalDescrStart";
    private static final String ENT_PHYSICAL_DESCR_END = "entPhysicalDescrEnd";
    /**
     * Key into m_privateData that names the remote running-config file to fetch.
     */
    private static final String RUNNING_CONFIG_FILENAME = "runCfgFilename";

    /**
     * The guard tests the cached m_currMode, not the mode argument. When the saved mode is
     * UNSECURE, both the switch to UNSECURE and the later restore write nothing. Otherwise each
     * call writes the given mode with one SNMP set.
     */
    private void setTftpMode(long mode) throws IOException {
        if (m_currMode != CmVoyager.UNSECURE) // if tftp not open... open it.
        {
            setLong(OID_hpSwitchIpTftpMode, mode);
        }
    }

    /**
     * Same open, delegate and close wrapper as getOsVersion, reading the ROM version instead.
     */
    public String getRomVersion(DevID devid) throws CfgMgrException {
        String res = null;
        try {
            open(devid);
            res = getRomVersionFromDevice(devid);
        } catch (IOException ioe) {
            close();
            throw new CfgMgrException(ioe.toString());
        } catch (CfgMgrException ce) {
            close();
            throw ce;
        }

        close();

        return res;
    }

    /**
     * Reads OID_hpSwitchRomVersion as a string. An SNMP failure becomes a CfgMgrException with
     * code 25.
     */
    protected String getRomVersionFromDevice(DevID devid) throws CfgMgrException {
        String res = null;
        try {
            res = getString(OID_hpSwitchRomVersion);
            trace(5, "CmVoyager: getRomVersion: Accessing hpSwitchRomVersion: " + devid.toString() + " hpSwitchRomVersion: " + res);
            return res;
        } catch (IOException e) {
            stackTrace(5, "CmVoyager: getRomVersion: Accessing hpSwitchRomVersion: Failure: " + devid.toString(), e);
            throw new CfgMgrException("Retrieving Rom Version: SNMP Get Failure: " + e.toString(), 25);
        }
    }

    /**
     * Returns a CmCliVoyager that has already logged in. This method never logs it out, so ending
     * the session is left to the caller.
     */
    @Override
    public AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException {
        CmCliVoyager cliDriver = new CmCliVoyager(devid, getTracer(), m_privateData);
        cliDriver.loginAuthenticate();
        return cliDriver;
    }
}
