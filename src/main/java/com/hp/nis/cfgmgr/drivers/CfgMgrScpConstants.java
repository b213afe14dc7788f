package com.hp.nis.cfgmgr.drivers;

/** The scpOption flags of the driver calls: TFTP only, or SCP with its modifiers.
 */
public interface CfgMgrScpConstants {

    long CFGMGR_TFTP_ONLY = 1;
    long CFGMGR_SCP_ONLY = 2;
    long CFGMGR_SCP_NOT_SUPPORTED = 4;
    long CFGMGR_SCP_FAILED_OVER_TFTP = 8;
}
