package com.hp.nis.nmtftp;

/** A TFTP transfer that could not be started.
 */
public class NmTftpException extends Exception {

    public NmTftpException(String message) {
        super(message);
    }
}
