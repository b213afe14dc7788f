package com.hp.nis.doloader;

/** A driver failure; the code tells the configuration manager what failed (0 when none is given).
 */
public class CfgMgrException extends Exception {

    private final int m_code;

    public CfgMgrException(String message) {
        this(message, 0);
    }

    public CfgMgrException(String message, int code) {
        super(message);
        m_code = code;
    }

    public int getCode() {
        return m_code;
    }
}
