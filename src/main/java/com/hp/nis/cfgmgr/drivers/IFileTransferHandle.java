package com.hp.nis.cfgmgr.drivers;

/** A secure file transfer to or from one device, as CfgMgrDevDriverObj.getSecureFileTransferHandle gives it.
 */
public interface IFileTransferHandle {
}
