/*
 * Drives a switch's menu-style console over telnet for configuration management. The constructor
 * loads login prompt patterns, matching keystroke responses, a paging command, a logout sequence
 * and a VT100 filter into inherited fields. sendConfig pushes a configuration file: it issues a
 * TFTP command, checks the reply for an error or a reboot warning, confirms with "y", then waits
 * for a flash-write message. getCliVlan runs "show ip", skips to the table separator, and returns
 * the first VLAN whose nonzero address and mask cover the device's own address, using
 * isAddressInSubnet for the byte-wise masked compare.
 */
package com.hp.nis.drivers.cfgmgr.voyager;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractCliVoyager;
import com.hp.nis.cli.Vt100Filter;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmCliVoyager extends AbstractCliVoyager
{
    //////////////////////////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////////////////////////

    // Keys into the CLI command/result mapping
    protected static final String CLI_CMD_RUNNINGCONFIG = "cmdRunningConfig";
    protected static final String CLI_RES_RUNNINGCONFIG = "resRunningConfig";
    // keys for responses during loginProc
    protected static final String STR_NOPAGE = "page";
    
    // CLI commands
    private static final String CLI_CMD_ISCONSISTENT = "cmdIsConsistent";
    private static final String CLI_RES_ISCONSISTENT = "resIsConsistent";
    private static final String CLI_CMD_STARTUPCONFIG = "cmdStartupConfig";
    private static final String CLI_RES_STARTUPCONFIG = "resStartupConfig";
    private static final String CLI_CMD_HOSTNAME = "cmdHostname";
    private static final String CLI_RES_HOSTNAME = "resHostname";
    private static final String CLI_RES_HOSTNAMEEND = "resEndHostname";
    private static final String CLI_CMD_HW_CONFIG = "cmdHwConfig";
    private static final String CLI_RES_HW_CONFIG = "resHwConfig";
    private static final String CLI_RES_HW_CONFIGEND = "resEndHwConfig";
    private static final String CLI_CMD_OS_VERSION = "cmdOsVersion";
    private static final String CLI_RES_OS_VERSION = "resOsVersion";
    private static final String CLI_RES_OS_VERSIONEND = "resEndOsVersion";
    
    /**
     * Key looked up in m_privateData by sendConfig to get the text of the TFTP transfer command.
     */
    private static final String CLI_CMD_TFTP_CONFIG = "cmdTFTPConfig";
    private static final String CLI_CMD_COMMIT = "cmdCommit";
    
    //////////////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////////////
    public CmCliVoyager(DevID devid, TracerIF t, PropertyDB privateData)
            throws CfgMgrException 
    {
        super(devid, t, privateData);
        // Called after the superclass constructor because resetPatterns reads m_devid to build the
        // password response.
        resetPatterns();
    }

    //////////////////////////////////////////////////////////////////////
    // Private Methods
    //////////////////////////////////////////////////////////////////////
    private void resetPatterns()
    {
        trace(5, "CfgMgrCli4000:: reset Patterns called:");
        
        String startOfPrompt = "Status and Counters";
        // Seven patterns listed in parallel with the seven responses below, so index 1
        // ("[Pp]assword:") lines up with the password plus carriage return. The sentinel and
        // start-of-prompt entries line up with empty responses.
        Pattern[] loginPattern = new Pattern[]
        { Pattern.compile("Press any key to continue"), 
          Pattern.compile("[Pp]assword:"),
          Pattern.compile("Enable Manager Mode"),
          
          Pattern.compile("Switch Configuration"),
          Pattern.compile("Provides the menu to display configuration, status, and counters."),
          Pattern.compile(m_sentinal),                    
          Pattern.compile(startOfPrompt)                   
        };

        String loginResponse[] = new String[]
				{ "\r",
            		m_devid.getPassword() + "\r",
            		"4",
            		"54\r",
            		"\r0", 
            		"",
            		""
				} ;
        
        // The first value only serves as the last login pattern; the value stored in
        // m_startOfPrompt is this line-break pair.
        startOfPrompt = "\n\r" ;
        
        String loginCmds[] = new String[]
                {STR_NOPAGE
                };
        String logoutCmds[] = new String[]
                {"exit\n\r00y"};
        
        m_loginCmds = loginCmds;
        m_logoutCmds = logoutCmds;
        m_loginPattern = loginPattern;
        m_loginResponse = loginResponse;
        m_startOfPrompt = startOfPrompt;
        m_filter = new Vt100Filter();

    }
    
    public String sendConfig(String fileName, String hostname) throws CfgMgrException
    {
    	trace(5, "CfgMgrCli4000::sendConfig filename=" + fileName);
    	// write the backup command
    	try
    	{
    		// The sentinel erase goes before the command, and the hostname, the literal CONFIG and
    		// the file name follow it. The trailing "\r" submits the line.
    		String cli = getSentinalErase() + m_privateData.getString(null, CLI_CMD_TFTP_CONFIG) + 
    						" " + hostname + " CONFIG " + fileName + "\r";
    		trace(5, "CfgMgrCli4000::sendConfig [" + cli + "]");
        	telnetRawWrite(cli);
    	}
    	catch (IOException e)
    	{
    		trace(5, "CfgMgrCli4000::sendConfig write Failed");
        	throw new CfgMgrException("telnetRawWrite failed" + e.getMessage(), 0);
    	}
    	
    	// handle the error patterns manually
		// wait for the result
    	Pattern[] termPattern = new Pattern[]
    	                         {Pattern.compile("ERROR"),
    	                          Pattern.compile("CONFIG may cause reboot")};
    	
    	// Reads until either the error text or the reboot warning appears.
    	String cliResult = telnetRawRead(termPattern);
    	trace(5, "CfgMgrCli4000::sendConfig result: [" + cliResult + "]");
    
    	// check the error pattern
    	Matcher m = termPattern[ 0 ].matcher(cliResult);            
        // The error pattern is tested first, so a reply holding both texts counts as a failure.
        if (m.find()) 
        {
        	return "Failure:";
        }
        
    	// check the success pattern
        m = termPattern[ 1 ].matcher(cliResult);            
        // Without the reboot warning there is no confirmation prompt to answer, so the transfer is
        // treated as failed.
        if (! m.find()) 
        {
        	return "Failure:";
        }
            
        // write a "y" to confirm
        try
    	{
        	// A single "y" with no carriage return answers the reboot confirmation.
        	telnetRawWrite("y");
    	}
    	catch (IOException e)
    	{
    		trace(5, "CfgMgrCli4000::sendConfig write 'y' Failed");
        	throw new CfgMgrException("telnetRawWrite failed" + e.getMessage(), 0);
    	}
		
    	// check the terminating pattern
    	// change the pattern list so reuse the array to verify it worked
		termPattern = new Pattern[]
		   	              {Pattern.compile("Writing Config to FLASH")};
		
		// A CfgMgrException from this read means the flash-write message never arrived. It is
		// traced and reported as "Failure:" rather than thrown, unlike the write errors above.
		try 
		{
			cliResult = telnetRawRead(termPattern);
			
			return "Success:";
		} catch(CfgMgrException e) {
			stackTrace(5, "CfgMgrCli4000::sendConfig Check TFTP server", e ) ;
			return "Failure:";
		}
    }
    
    
    private String getCliVlan() throws CfgMgrException
    {
    	// get the target ip
    	InetAddress targetAddr = getDevID().getAddress();
    	trace(8, "CmCliVoyager::getCliVlan target IP: [" + targetAddr.getHostAddress() + "]");
   	
    	// set the pattern (no specific command for this)
        Pattern[] termPatterns = new Pattern[]{Pattern.compile(getSentinal())};
        
        // get the ip info
        String resultCli = termPatternSet("show ip", termPatterns);
        // The reply is read up to the sentinel, because no command-specific end pattern exists for
        // "show ip".
        trace(8, "CmCliVoyager::getCliVlan resultCli: [" + resultCli + "]");
        
        
        boolean foundHeader = false;

        // read the lines
        for (String s : resultCli.split("\n"))
        {
            s = s.trim();
            trace(8, "CmCliVoyager::getCliVlan line: [" + s + "]");

            if (foundHeader == false)
            {
            	// Lines before this dashed separator are the table heading and are ignored.
            	if (s.startsWith("------------ + ----------"))
            	{
            		foundHeader = true;
            	}
            }
            else
            {
            	// look for the data --
            	// the rows are streatched on multiple lines so 1 line may not be complete
            	if (0 < s.length())
            	{
            		StringTokenizer st = new StringTokenizer(s);
                	int numTokens = st.countTokens();
                	trace(8, "CmCliVoyager::getCliVlan num tokens: [" + numTokens + "]");
                	
                	// Only lines with exactly six tokens are parsed: VLAN name, two skipped
                	// columns, address, mask and a last column. Rows wrapped over several lines
                	// yield other counts and are passed over.
                	if (6 == numTokens)
                	{
                		String vlan = st.nextToken();
                		st.nextToken(); // default manual
                		st.nextToken(); // management vlan
                		InetAddress addr = null;
                		InetAddress mask = null;
                		try
                		{
                			// getByName accepts literal addresses. A token that cannot be resolved
                			// skips that row through the continue below.
                			addr = InetAddress.getByName(st.nextToken());
                			mask = InetAddress.getByName(st.nextToken());
                		}
                		catch (UnknownHostException e)
                		{
                			continue;
                		}
                		
                		trace(8, "CmCliVoyager::getCliVlan check vlan: [" + vlan + " " + addr.getHostAddress() + "/" + mask.getHostAddress() + "]");
                		if (! addr.getHostAddress().equalsIgnoreCase("0.0.0.0"))
                		{
                			if (isAddressInSubnet(addr, mask, targetAddr))
                			{
                				trace(8, "CmCliVoyager::getCliVlan found [" + targetAddr.getHostAddress() + "] in vlan [" + vlan + "]");
                				// The first matching VLAN wins, even if later rows would also
                				// match.
                				return vlan;
                			}
                		}
                	}
            	}        	
            }
        }
        
        // return the default
        return "DEFAULT_VLAN";
    }
    
    private boolean isAddressInSubnet(InetAddress subnetAddr, InetAddress subnetMask, InetAddress targetAddr)
    {
    	byte[] addrBytes = subnetAddr.getAddress();
    	byte[] maskBytes = subnetMask.getAddress();
    	byte[] targetAddrBytes = targetAddr.getAddress();
    	for (int bi = 0; bi < addrBytes.length; ++bi)
    	{
    		if ((addrBytes[bi] & maskBytes[bi]) != (targetAddrBytes[bi] & maskBytes[bi]))
    			return false;
    	}
    	return true;
    }
}
