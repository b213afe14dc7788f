package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import org.apache.commons.net.telnet.TelnetClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Telnet CLI session on a Voyager switch. The subclass fills in the login table (m_loginPattern with the
 * paired m_loginResponse), the commands after login and logout, where the prompt starts, and the filter.
 */
public abstract class AbstractCliVoyager extends AbstractDeviceCliSession {

    private static final int TELNET_PORT = 23;
    /** How long one read waits for the switch, in milliseconds; a TFTP fetch by the switch fits in it. */
    private static final int READ_TIMEOUT = 20000;
    /** The settings key of the CLI prompt, a regular expression. */
    private static final String PROMPT_KEY = "prompt";
    /** Ctrl-U: clears what stands on the command line. */
    private static final String SENTINAL_ERASE = "\u0015";

    protected DevID m_devid;
    protected PropertyDB m_privateData;
    protected String m_sentinal;
    protected String[] m_loginCmds;
    protected String[] m_logoutCmds;
    protected Pattern[] m_loginPattern;
    protected String[] m_loginResponse;
    protected String m_startOfPrompt;
    protected Vt100Filter m_filter;
    private final TracerIF m_tracer;
    private final TelnetClient m_telnet = new TelnetClient();

    protected AbstractCliVoyager(DevID devid, TracerIF tracer, PropertyDB privateData) throws CfgMgrException {
        m_devid = devid;
        m_tracer = tracer;
        m_privateData = privateData;
        m_sentinal = privateData.getString(null, PROMPT_KEY);
    }

    /** Connects and answers the login table until an empty response, then sends the login commands. */
    public void loginAuthenticate() throws CfgMgrException {
        try {
            m_telnet.setReaderThread(false);
            m_telnet.setConnectTimeout(READ_TIMEOUT);
            m_telnet.connect(m_devid.getAddress(), TELNET_PORT);
            m_telnet.setSoTimeout(READ_TIMEOUT);
        } catch (IOException e) {
            throw new CfgMgrException("Telnet connect to " + m_devid + " failed: " + e);
        }
        String response;
        do {
            String text = telnetRawRead(m_loginPattern);
            int i = firstMatch(m_loginPattern, text);
            trace(8, "AbstractCliVoyager::loginAuthenticate matched [" + m_loginPattern[i] + "]");
            response = m_loginResponse[i];
            try {
                telnetRawWrite(response);
            } catch (IOException e) {
                throw new CfgMgrException("Telnet login to " + m_devid + " failed: " + e);
            }
        } while (response.length() > 0);
        Pattern[] prompt = new Pattern[] {Pattern.compile(m_sentinal)};
        for (String key : m_loginCmds) {
            termPatternSet(m_privateData.getString(null, key), prompt);
        }
    }

    /** Index of the first pattern, in table order, that text holds; -1 when none does. */
    private static int firstMatch(Pattern[] patterns, String text) {
        for (int i = 0; i < patterns.length; i++) {
            if (patterns[i].matcher(text).find()) {
                return i;
            }
        }
        return -1;
    }

    public void telnetRawWrite(String text) throws IOException {
        OutputStream out = m_telnet.getOutputStream();
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Reads until the filtered text holds one of patterns and returns that text. */
    public String telnetRawRead(Pattern[] patterns) throws CfgMgrException {
        StringBuilder raw = new StringBuilder();
        byte[] buffer = new byte[1024];
        try {
            InputStream in = m_telnet.getInputStream();
            while (true) {
                int n = in.read(buffer);
                if (n < 0) {
                    throw new CfgMgrException("Telnet read from " + m_devid + ": connection closed or no answer; read so far [" + raw + "]");
                }
                raw.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                String text = m_filter.filter(raw.toString());
                if (firstMatch(patterns, text) >= 0) {
                    return text;
                }
            }
        } catch (IOException e) {
            throw new CfgMgrException("Telnet read from " + m_devid + " failed: " + e);
        }
    }

    /** Sends cmd and returns the lines it printed: after the echoed command, before the prompt. */
    @Override
    public String termPatternSet(String cmd, Pattern[] patterns) throws CfgMgrException {
        try {
            telnetRawWrite(getSentinalErase() + cmd + "\r");
        } catch (IOException e) {
            throw new CfgMgrException("telnetRawWrite failed" + e.getMessage());
        }
        String text = telnetRawRead(patterns);
        Matcher m = patterns[firstMatch(patterns, text)].matcher(text);
        m.find();
        int end = text.lastIndexOf(m_startOfPrompt, m.start());
        if (end < 0) {
            end = m.start();
        }
        int begin = text.indexOf(m_startOfPrompt);
        begin = (begin < 0 || begin >= end) ? end : begin + m_startOfPrompt.length();
        return text.substring(begin, end);
    }

    /** Sends the logout commands and closes; the switch may have closed the connection already. */
    @Override
    public void logout() {
        if (!m_telnet.isConnected()) {
            return;
        }
        try {
            for (String cmd : m_logoutCmds) {
                telnetRawWrite(cmd);
            }
        } catch (IOException e) {
            trace(5, "AbstractCliVoyager::logout: " + e);
        }
        try {
            m_telnet.disconnect();
        } catch (IOException e) {
            trace(5, "AbstractCliVoyager::logout disconnect: " + e);
        }
    }

    public String getSentinal() {
        return m_sentinal;
    }

    public String getSentinalErase() {
        return SENTINAL_ERASE;
    }

    public DevID getDevID() {
        return m_devid;
    }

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
