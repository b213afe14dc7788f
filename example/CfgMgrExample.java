/*
 * Example start: plays the configuration manager's part, which can't be had, for one switch. It loads
 * the driver's settings, makes the DevID, creates the driver, hands it a tracer (stderr) and the
 * settings, calls the job named on the command line and prints the result, or the exception's
 * message and code.
 *
 * CfgMgrExample <job> <address> <password> <community> [job arguments]
 *   getSwConfig <scpOption> | getHwConfig | getOsVersion | getRomVersion
 *   sendConfig <fileName> <tftpServer> <scpOption> | waitForReboot <timeout ms>
 *   extractIpAddress <configFile> | openSession <command>
 * The system property "settings" names another settings file than the driver's own.
 */
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.drivers.cfgmgr.voyager.CmVoyager;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

public class CfgMgrExample {

    public static void main(String[] args) throws Exception {
        String settings = System.getProperty("settings");
        PropertyDB db = new PropertyDB(settings == null
                ? CfgMgrExample.class.getResourceAsStream("/voyager.properties") : new FileInputStream(settings));
        DevID devid = new DevID(InetAddress.getByName(args[1]), args[2], args[3]);
        CmVoyager driver = new CmVoyager();
        driver.init(new TracerIF() {
            public void trace(int level, String message) {
                System.err.println("[" + level + "] " + message);
            }

            public void stackTrace(int level, String message, Throwable t) {
                System.err.println("[" + level + "] " + message + (t == null ? "" : ": " + t));
            }
        }, db);
        try {
            switch (args[0]) {
            case "getSwConfig":
                System.out.println(driver.getSwConfig(devid, Long.parseLong(args[4])));
                break;
            case "getHwConfig":
                System.out.println(driver.getHwConfig(devid));
                break;
            case "getOsVersion":
                System.out.println(driver.getOsVersion(devid));
                break;
            case "getRomVersion":
                System.out.println(driver.getRomVersion(devid));
                break;
            case "sendConfig":
                System.out.println(driver.sendConfig(devid, args[4], args[5], Long.parseLong(args[6])));
                break;
            case "waitForReboot":
                System.out.println(driver.waitForReboot(devid, Long.parseLong(args[4])));
                break;
            case "extractIpAddress":
                System.out.println(driver.extractIpAddress(Files.readString(Path.of(args[4])), args[1]));
                break;
            case "openSession":
                AbstractDeviceCliSession session = driver.openSession(devid);
                System.out.println(session.termPatternSet(args[4], new Pattern[] {Pattern.compile(db.getString(null, "prompt"))}));
                session.logout();
                break;
            default:
                System.out.println("unknown job " + args[0]);
                System.exit(2);
            }
        } catch (CfgMgrException e) {
            System.out.println("CfgMgrException: " + e.getMessage() + " (code " + e.getCode() + ")");
            System.exit(1);
        }
    }
}
