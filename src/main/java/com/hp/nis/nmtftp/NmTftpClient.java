/*
 * Fetches one remote file over TFTP into a local file on a background daemon thread, so
 * startTransfer returns before any data arrives. The thread reports through the client's single
 * NmTftpStatus, which starts IN_PROGRESS and is set to COMPLETE with the byte count or to FAILED
 * with the error, and callers poll getTransferStatus to learn which. close closes the TFTP client.
 */
package com.hp.nis.nmtftp;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.Duration;

/** TFTP client that runs one transfer in the background; getTransferStatus tells how it stands.
 */
public class NmTftpClient {

    /** Mode of startTransfer: read the remote file into the local file. */
    public static final int READ = 0;
    private static final int TFTP_TIMEOUT = 2000;
    private static final int TFTP_MAX_TIMEOUTS = 3;

    private final TFTPClient m_client = new TFTPClient();
    private final NmTftpStatus m_status = new NmTftpStatus();

    public void startTransfer(int mode, String remoteAddress, String remoteFilename, String localFilename)
            throws SocketException, UnknownHostException, NmTftpException {
        // Only READ is accepted, checked before any socket opens.
        if (mode != READ) {
            throw new NmTftpException("Unsupported transfer mode " + mode);
        }
        InetAddress host = InetAddress.getByName(remoteAddress);
        File local = new File(localFilename);
        File folder = local.getAbsoluteFile().getParentFile();
        // An existing folder passes; otherwise mkdirs must create it.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new NmTftpException("Cannot create folder " + folder);
        }
        // Each wait lasts 2000 ms; after 3 timeouts receiveFile gives up and the transfer ends
        // FAILED.
        m_client.setDefaultTimeout(Duration.ofMillis(TFTP_TIMEOUT));
        m_client.setMaxTimeouts(TFTP_MAX_TIMEOUTS);
        m_client.open();
        Thread transfer = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(local)) {
                int bytes = m_client.receiveFile(remoteFilename, TFTP.BINARY_MODE, out, host);
                m_status.set(NmTftpStatus.COMPLETE, bytes + " bytes received from " + remoteAddress + ":" + remoteFilename);
            } catch (IOException e) {
                // The local file is deleted so a partial download is not left behind.
                local.delete();
                m_status.set(NmTftpStatus.FAILED, remoteAddress + ":" + remoteFilename + ": " + e.getMessage());
            }
        }, "tftp " + remoteAddress);
        // Daemon, so a stalled transfer does not keep the JVM running.
        transfer.setDaemon(true);
        transfer.start();
    }

    public NmTftpStatus getTransferStatus() {
        return m_status;
    }

    public void close() {
        m_client.close();
    }
}
