package com.hp.nis.cli;

import com.hp.nis.doloader.CfgMgrException;

import java.util.regex.Pattern;

/** A logged-in CLI session on a device, as a driver's openSession hands it to the configuration manager.
 */
public abstract class AbstractDeviceCliSession {

    /** Sends cmd and returns its output, up to the first of patterns that the device prints. */
    public abstract String termPatternSet(String cmd, Pattern[] patterns) throws CfgMgrException;

    /** Logs out and closes the session. */
    public abstract void logout();
}
