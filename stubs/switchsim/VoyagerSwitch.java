/*
 * The switch stand-in: plays one Voyager switch on a loopback address for the driver's jobs.
 * An SNMP agent over SNMP4J (UDP 161), a TFTP server for its running configuration (UDP 69) and
 * a telnet menu with a small CLI (TCP 23). The menu screens follow the driver's login table
 * (CmCliVoyager); the command names and the TFTP file name come from the driver's settings.
 */
package switchsim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.TreeMap;

import com.hp.jcore.util.PropertyDB;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class VoyagerSwitch implements CommandResponder {

    public static final OID TFTP_MODE = new OID("1.3.6.1.4.1.11.2.14.11.5.1.7.1.5.6.0");
    private static final long REBOOT_MILLIS = 5000;
    private static final String CLEAR = "\u001B[2J\u001B[H";
    private static final String PROMPT = "\n\rVOYAGER# ";
    private static final String MANAGER_MENU = CLEAR + "\u001B[7m Main Menu (manager) \u001B[0m\r\n"
            + "  1. Status\r\n  5. Switch Configuration...\r\n  0. Logout\r\n";
    private static final String SHOW_COMMAND = "show config";

    private final InetAddress m_address;
    private final String m_password;
    private final String m_community;
    private final PropertyDB m_settings;
    private final TreeMap<OID, Variable> m_mib = new TreeMap<>();
    private volatile byte[] m_config;
    private volatile long m_rebootUntil;
    private Snmp m_snmp;
    private TftpServer m_tftp;
    private ServerSocket m_telnet;

    public VoyagerSwitch(InetAddress address, String password, String community) throws IOException {
        m_address = address;
        m_password = password;
        m_community = community;
        m_settings = new PropertyDB(VoyagerSwitch.class.getResourceAsStream("/voyager.properties"));
        m_config = VoyagerSwitch.class.getResourceAsStream("running-config.cfg").readAllBytes();
        m_mib.put(new OID("1.3.6.1.2.1.1.2.0"), new OID("1.3.6.1.4.1.11.2.3.7.11.99"));
        m_mib.put(new OID("1.3.6.1.4.1.11.2.14.11.5.1.1.3.0"), new OctetString("V.01.02"));
        m_mib.put(new OID("1.3.6.1.4.1.11.2.14.11.5.1.1.4.0"), new OctetString("V.01.00"));
        m_mib.put(TFTP_MODE, new Integer32(1));
        String[][] entities = {{"Chassis", "Voyager 24-port switch"}, {"Power Supply", "Internal power supply"}, {"Slot A", "10/100TX module"}};
        for (int i = 0; i < entities.length; i++) {
            m_mib.put(new OID("1.3.6.1.2.1.47.1.1.1.1.7." + (i + 1)), new OctetString(entities[i][0]));
            m_mib.put(new OID("1.3.6.1.2.1.47.1.1.1.1.2." + (i + 1)), new OctetString(entities[i][1]));
        }
    }

    public void start() throws IOException {
        m_snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(m_address, 161)));
        m_snmp.addCommandResponder(this);
        m_snmp.listen();
        String runCfgFilename = m_settings.getString(null, "runCfgFilename");
        m_tftp = new TftpServer(m_address, name -> !rebooting() && name.equals(runCfgFilename) && tftpMode() == 2 ? m_config : null);
        m_tftp.start();
        m_telnet = new ServerSocket();
        m_telnet.bind(new InetSocketAddress(m_address, 23));
        Thread accept = new Thread(() -> {
            while (!m_telnet.isClosed()) {
                try {
                    Socket s = m_telnet.accept();
                    new Thread(() -> session(s)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "telnet " + m_address.getHostAddress());
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        m_snmp.close();
        m_tftp.stop();
        m_telnet.close();
    }

    public synchronized long tftpMode() {
        return m_mib.get(TFTP_MODE).toLong();
    }

    private boolean rebooting() {
        return System.currentTimeMillis() < m_rebootUntil;
    }

    // ---- SNMP agent: GET, GETNEXT and SET of hpSwitchIpTftpMode ----

    @Override
    public synchronized <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
        PDU req = event.getPDU();
        if (rebooting() || req == null || !m_community.equals(new String(event.getSecurityName(), StandardCharsets.ISO_8859_1))) {
            return;
        }
        PDU resp = (PDU) req.clone();
        resp.setType(PDU.RESPONSE);
        for (int i = 0; i < resp.size(); i++) {
            VariableBinding vb = resp.get(i);
            if (req.getType() == PDU.GET) {
                Variable v = m_mib.get(vb.getOid());
                vb.setVariable(v != null ? v : Null.noSuchObject);
            } else if (req.getType() == PDU.GETNEXT) {
                OID next = m_mib.higherKey(vb.getOid());
                vb.setOid(next != null ? next : vb.getOid());
                vb.setVariable(next != null ? m_mib.get(next) : Null.endOfMibView);
            } else if (req.getType() == PDU.SET && vb.getOid().equals(TFTP_MODE)
                    && (vb.getVariable().toLong() == 1 || vb.getVariable().toLong() == 2)) {
                m_mib.put(TFTP_MODE, new Integer32(vb.getVariable().toInt()));
            } else {
                resp = (PDU) req.clone();
                resp.setType(PDU.RESPONSE);
                resp.setErrorStatus(PDU.notWritable);
                resp.setErrorIndex(i + 1);
                break;
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), resp, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            // the manager is gone
        }
        event.setProcessed(true);
    }

    // ---- Telnet: menu screens, then the CLI ----

    private enum State { ANY_KEY, PASSWORD, OPERATOR, MANAGER, CONFIG, STATUS, CLI, CONFIRM, LOGOUT }

    private void session(Socket s) {
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            if (rebooting()) {
                return;
            }
            write(out, CLEAR + "\r\n  Voyager switch\r\n\r\n  Press any key to continue\r\n");
            State state = State.ANY_KEY;
            StringBuilder line = new StringBuilder();
            int failures = 0;
            int item = 0;
            byte[] fetched = null;
            int ch;
            // Bytes are read raw: telnet option negotiation is neither sent nor answered, unlike a
            // standard telnet server, so any negotiation bytes a client sends reach the menu state
            // machine as keystrokes.
            while ((ch = in.read()) >= 0) {
                if (ch == 0 || ch == '\n') {
                    continue;
                }
                switch (state) {
                case ANY_KEY:
                    write(out, "\r\nPassword: ");
                    state = State.PASSWORD;
                    break;
                case PASSWORD:
                    if (ch != '\r') {
                        line.append((char) ch);
                        break;
                    }
                    if (line.toString().equals(m_password)) {
                        write(out, CLEAR + "\u001B[7m Main Menu \u001B[0m\r\n  1. Status\r\n  4. Enable Manager Mode\r\n  0. Logout\r\n");
                        state = State.OPERATOR;
                    } else if (++failures == 3) {
                        write(out, "\r\nInvalid password, closing the session\r\n");
                        return;
                    } else {
                        write(out, "\r\nInvalid password\r\nPassword: ");
                    }
                    line.setLength(0);
                    break;
                case OPERATOR:
                    if (ch == '4') {
                        write(out, MANAGER_MENU);
                        state = State.MANAGER;
                    }
                    break;
                case MANAGER:
                    if (ch == '5') {
                        write(out, CLEAR + "\u001B[7m Configuration Menu \u001B[0m\r\n  1. System Information\r\n"
                                + "  2. Port Settings\r\n  3. Network Settings\r\n  4. Counters...\r\n  Select an item: ");
                        state = State.CONFIG;
                    } else if (ch == '0') {
                        write(out, "\r\nDo you want to log out [y/n]? ");
                        state = State.LOGOUT;
                    }
                    break;
                case CONFIG:
                    if (ch != '\r') {
                        item = ch;
                    } else if (item == '4') {
                        write(out, CLEAR + "\u001B[7m Counters \u001B[0m\r\n  0. Command Line (CLI)\r\n\r\n"
                                + "Provides the menu to display configuration, status, and counters.\r\n");
                        state = State.STATUS;
                    }
                    break;
                case STATUS:
                    if (ch == '0') {
                        write(out, CLEAR + PROMPT);
                        state = State.CLI;
                    }
                    break;
                case CLI:
                    if (ch == 0x15) {
                        line.setLength(0);
                    } else if (ch != '\r') {
                        line.append((char) ch);
                        out.write(ch);
                    } else {
                        String cmd = line.toString().trim();
                        line.setLength(0);
                        String tftpCmd = m_settings.getString(null, "cmdTFTPConfig") + " ";
                        if (cmd.equals("exit")) {
                            write(out, MANAGER_MENU);
                            state = State.MANAGER;
                        } else if (cmd.equals(SHOW_COMMAND)) {
                            String text = new String(m_config, StandardCharsets.ISO_8859_1).replace("\r\n", "\n").strip();
                            write(out, "\n\r" + text.replace("\n", "\n\r") + PROMPT);
                        } else if (cmd.startsWith(tftpCmd)) {
                            String[] args = cmd.substring(tftpCmd.length()).trim().split("\\s+");
                            try {
                                fetched = fetch(args[0], args[2]);
                                write(out, "\n\rDownload of CONFIG may cause reboot, continue [y/n]? ");
                                state = State.CONFIRM;
                            } catch (IOException | RuntimeException e) {
                                write(out, "\n\rERROR: " + e.getMessage() + PROMPT);
                            }
                        } else if (cmd.isEmpty() || cmd.equals(m_settings.getString(null, "page"))) {
                            write(out, PROMPT);
                        } else {
                            write(out, "\n\rInvalid input: " + cmd + PROMPT);
                        }
                    }
                    break;
                case CONFIRM:
                    if (ch == 'y') {
                        write(out, "y\n\rWriting Config to FLASH\n\r");
                        m_config = fetched;
                        m_rebootUntil = System.currentTimeMillis() + REBOOT_MILLIS;
                        return;
                    }
                    write(out, "n" + PROMPT);
                    state = State.CLI;
                    break;
                case LOGOUT:
                    if (ch == 'y') {
                        return;
                    }
                    break;
                }
            }
        } catch (IOException e) {
            // the connection is gone
        }
    }

    /** Fetches a file over TFTP from host, as the switch does for a new configuration. */
    private static byte[] fetch(String host, String fileName) throws IOException {
        TFTPClient tftp = new TFTPClient();
        tftp.setDefaultTimeout(Duration.ofSeconds(1));
        tftp.setMaxTimeouts(3);
        tftp.open();
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            tftp.receiveFile(fileName, TFTP.BINARY_MODE, data, InetAddress.getByName(host));
            return data.toByteArray();
        } finally {
            tftp.close();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** VoyagerSwitch [address [password [community]]]: 127.0.0.2, secret and public by default. */
    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.2");
        VoyagerSwitch sw = new VoyagerSwitch(address, args.length > 1 ? args[1] : "secret", args.length > 2 ? args[2] : "public");
        sw.start();
        System.out.println("Voyager switch stand-in on " + address.getHostAddress() + ": SNMP 161, TFTP 69, telnet 23");
        Thread.currentThread().join();
    }
}
