/*
 * Stand-in TFTP server (read requests only) over Commons Net's TFTP packets. The switch stand-in
 * serves its running configuration with it; started alone with a folder (main), it is the
 * configuration manager's TFTP server that a switch fetches configurations from.
 */
package switchsim;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Function;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;

public class TftpServer {

    private static final int PORT = 69;
    private static final int BLOCK = 512;
    private static final int TRIES = 5;

    private final InetAddress m_address;
    /** The content served under a name, or null to refuse it. */
    private final Function<String, byte[]> m_files;
    private final TFTP m_tftp = new TFTP();

    public TftpServer(InetAddress address, Function<String, byte[]> files) {
        m_address = address;
        m_files = files;
    }

    /** Serves the files of folder by their names. */
    public TftpServer(InetAddress address, File folder) {
        this(address, name -> {
            try {
                return Files.readAllBytes(new File(folder, name).toPath());
            } catch (IOException e) {
                return null;
            }
        });
    }

    public void start() throws SocketException {
        m_tftp.open(PORT, m_address);
        Thread t = new Thread(() -> {
            while (m_tftp.isOpen()) {
                try {
                    TFTPPacket p = m_tftp.receive();
                    if (p instanceof TFTPReadRequestPacket) {
                        new Thread(() -> serve((TFTPReadRequestPacket) p)).start();
                    }
                } catch (Exception e) {
                    // closed, or a packet that is no TFTP request
                }
            }
        }, "tftp server " + m_address.getHostAddress());
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        m_tftp.close();
    }

    private void serve(TFTPReadRequestPacket req) {
        TFTP t = new TFTP();
        t.setDefaultTimeout(Duration.ofSeconds(1));
        try {
            t.open(0, m_address);
            byte[] data = m_files.apply(req.getFilename());
            if (data == null) {
                t.send(new TFTPErrorPacket(req.getAddress(), req.getPort(), TFTPErrorPacket.FILE_NOT_FOUND, "File not found: " + req.getFilename()));
                return;
            }
            int off = 0;
            int len;
            for (int block = 1; ; block++) {
                len = Math.min(BLOCK, data.length - off);
                TFTPDataPacket packet = new TFTPDataPacket(req.getAddress(), req.getPort(), block, data, off, len);
                if (!sendAcked(t, packet, block)) {
                    return;
                }
                off += len;
                if (len < BLOCK) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            t.close();
        }
    }

    private static boolean sendAcked(TFTP t, TFTPDataPacket packet, int block) throws IOException {
        for (int i = 0; i < TRIES; i++) {
            t.send(packet);
            try {
                TFTPPacket ack = t.receive();
                if (ack instanceof TFTPAckPacket && ((TFTPAckPacket) ack).getBlockNumber() == block) {
                    return true;
                }
            } catch (Exception e) {
                // timed out: send again
            }
        }
        return false;
    }

    /** TftpServer [address [folder]]: the configuration manager's TFTP server, 127.0.0.1 and the current folder by default. */
    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
        File folder = new File(args.length > 1 ? args[1] : ".");
        new TftpServer(address, folder).start();
        System.out.println("TFTP server on " + address.getHostAddress() + ":" + PORT + " serving " + folder.getAbsolutePath());
        Thread.currentThread().join();
    }
}
