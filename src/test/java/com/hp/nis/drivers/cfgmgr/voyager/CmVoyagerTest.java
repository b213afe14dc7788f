package com.hp.nis.drivers.cfgmgr.voyager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import switchsim.TftpServer;
import switchsim.VoyagerSwitch;

/** Calls CmVoyager as the example does, against the switch stand-in on 127.0.0.2 and the TFTP server on 127.0.0.1. */
class CmVoyagerTest {

    /**
     * Read as ISO-8859-1 and compared whole with getSwConfig results.
     */
    private static final String CONFIG = resource("/switchsim/running-config.cfg");
    /**
     * Text the driver puts before the configuration when SCP falls back to TFTP.
     */
    private static final String FALLBACK = "SecureCopy not supported for this device. proceeding with TFTP..$&$";
    /**
     * Static, so one folder serves all tests and is the TFTP server's root.
     */
    @TempDir
    static Path tftpRoot;
    private static TftpServer tftp;
    private VoyagerSwitch sw;
    private final DevID devid = devid("127.0.0.2", "secret");
    /** An address where no switch answers. */
    private final DevID silent = devid("127.0.0.3", "secret");

    @BeforeAll
    static void startTftpServer() throws IOException {
        tftp = new TftpServer(InetAddress.getByName("127.0.0.1"), tftpRoot.toFile());
        tftp.start();
    }

    @AfterAll
    static void stopTftpServer() {
        tftp.stop();
    }

    /**
     * A new switch per test, so one test's reboot into a sent configuration cannot reach another.
     */
    @BeforeEach
    void startSwitch() throws IOException {
        sw = new VoyagerSwitch(InetAddress.getByName("127.0.0.2"), "secret", "public");
        sw.start();
    }

    @AfterEach
    void stopSwitch() throws IOException {
        sw.stop();
    }

    private static String resource(String name) {
        try {
            // getResourceAsStream returns null for an absent name; IOException is rethrown
            // unchecked so the static field can use this.
            return new String(CmVoyagerTest.class.getResourceAsStream(name).readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DevID devid(String address, String password) {
        try {
            // A literal IP needs no lookup; the checked exception is wrapped so field initialisers
            // can call this.
            return new DevID(InetAddress.getByName(address), password, "public");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static CmVoyager driver(String settings) throws IOException {
        CmVoyager driver = new CmVoyager();
        driver.init(new TracerIF() {
            public void trace(int level, String message) {
            }

            public void stackTrace(int level, String message, Throwable t) {
            }
        }, new PropertyDB(new ByteArrayInputStream(settings.getBytes(StandardCharsets.ISO_8859_1))));
        return driver;
    }

    private static CmVoyager driver() throws IOException {
        return driver(resource("/voyager.properties"));
    }

    /** Counts the closes of the driver's SNMP session. */
    private static class ClosingDriver extends CmVoyager {
        int closes;

        @Override
        protected void close() {
            closes++;
            super.close();
        }
    }

    @Test
    void versionsComeFromTheSwitchAndFailWithCode25WhenItIsSilent() throws Exception {
        assertEquals("V.01.02", driver().getOsVersion(devid));
        assertEquals("V.01.00", driver().getRomVersion(devid));
        ClosingDriver closing = new ClosingDriver();
        // A silent device fails with code 25, and the SNMP session is closed exactly once.
        assertEquals(25, assertThrows(CfgMgrException.class, () -> closing.getOsVersion(silent)).getCode());
        assertEquals(1, closing.closes);
    }

    @Test
    void hwConfigListsEntityRowsOrException() throws Exception {
        // One line per entity row: name, two spaces, a tab, then the description.
        assertEquals("Chassis  \tVoyager 24-port switch\nPower Supply  \tInternal power supply\nSlot A  \t10/100TX module\n",
                driver().getHwConfig(devid));
        // A silent device gives the text "Exception" rather than throwing.
        assertEquals("Exception", driver().getHwConfig(silent));
    }

    @Test
    void waitForRebootGivesUpOnASilentSwitch() throws Exception {
        // With a 1000 ms limit the wait ends false instead of throwing.
        assertFalse(driver().waitForReboot(silent, 1000));
    }

    @Test
    void extractIpAddressTakesTheInitOneBlock() throws Exception {
        // The first block has init = 0 and is skipped; the second, in upper case with INIT = 1,
        // gives 127.0.0.8. Without any such block the old address comes back.
        String config = "; cfg\nip_nw(\n init = 0\n ip_addr = 127.0.0.7\n)\nIP_NW ( INIT = 1\n ip_addr = 127.0.0.8\n)\n";
        assertEquals("127.0.0.8", driver().extractIpAddress(config, "127.0.0.2"));
        assertEquals("127.0.0.2", driver().extractIpAddress("; cfg\nhostname = \"x\"\n", "127.0.0.2"));
    }

    @Test
    void swConfigOverTftpRestoresTheModeAndDeletesTheDownload() throws Exception {
        assertEquals(CONFIG, driver().getSwConfig(devid, CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
        // The switch's TFTP mode is back at 1 afterwards, and the download under ./data/download,
        // relative to the working folder, is gone.
        assertEquals(1, sw.tftpMode());
        assertFalse(new File("./data/download/127.0.0.2/running-config").exists());
    }

    @Test
    void swConfigScpBranches() throws Exception {
        // SCP alone is refused with exactly this message.
        assertEquals("SecureCopy not supported for this device.",
                assertThrows(CfgMgrException.class, () -> driver().getSwConfig(devid, CfgMgrScpConstants.CFGMGR_SCP_ONLY)).getMessage());
        // With the fail-over flag the fallback text precedes the configuration.
        assertEquals(FALLBACK + CONFIG, driver().getSwConfig(devid,
                CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP));
    }

    @Test
    void swConfigErrorCodes() throws Exception {
        // Renaming the file makes the switch refuse it: code 16, and the mode is still put back to
        // 1.
        String refused = resource("/voyager.properties").replace("runCfgFilename=/running-config", "runCfgFilename=/other");
        assertEquals(16, assertThrows(CfgMgrException.class,
                () -> driver(refused).getSwConfig(devid, CfgMgrScpConstants.CFGMGR_TFTP_ONLY)).getCode());
        assertEquals(1, sw.tftpMode());
        ClosingDriver closing = new ClosingDriver();
        assertEquals(25, assertThrows(CfgMgrException.class,
                () -> closing.getSwConfig(silent, CfgMgrScpConstants.CFGMGR_TFTP_ONLY)).getCode());
        assertEquals(1, closing.closes);
    }

    @Test
    void sendConfigRebootsTheSwitchIntoTheSentFile() throws Exception {
        // Changing the VLAN name lets the last read prove it returns the sent file, not the old
        // one.
        String sent = CONFIG.replace("DEFAULT_VLAN", "SENT_VLAN");
        Files.writeString(tftpRoot.resolve("sent.cfg"), sent, StandardCharsets.ISO_8859_1);
        // Success and failure come back as the strings "Success:" and "Failure:", not as
        // exceptions.
        assertEquals("Success:", driver().sendConfig(devid, "sent.cfg", "127.0.0.1", CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
        assertTrue(driver().waitForReboot(devid, 30000));
        assertEquals(sent, driver().getSwConfig(devid, CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
    }

    @Test
    void sendConfigOfAMissingFileFails() throws Exception {
        assertEquals("Failure:", driver().sendConfig(devid, "missing.cfg", "127.0.0.1", CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
    }

    @Test
    void wrongPasswordFailsWithoutHanging() {
        // assertTimeoutPreemptively stops the call after 15 seconds; the wrong password must throw
        // before then.
        assertTimeoutPreemptively(Duration.ofSeconds(15), () -> assertThrows(CfgMgrException.class,
                () -> driver().sendConfig(devid("127.0.0.2", "wrong"), "sent.cfg", "127.0.0.1", CfgMgrScpConstants.CFGMGR_TFTP_ONLY)));
    }

    @Test
    void openSessionRunsACommand() throws Exception {
        AbstractDeviceCliSession session = driver().openSession(devid);
        String out = session.termPatternSet("show config", new Pattern[] {Pattern.compile("VOYAGER#")});
        session.logout();
        // The output lies between the echoed command and the prompt; carriage returns are removed
        // before the comparison with the stripped configuration.
        assertEquals(CONFIG.strip(), out.replace("\r", ""));
    }
}
