package com.hp.nis.drivers.cfgmgr.filetransfer;

import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;

/** A secure copy transfer handle.
 */
public class SCPTransfer implements IFileTransferHandle {
}
