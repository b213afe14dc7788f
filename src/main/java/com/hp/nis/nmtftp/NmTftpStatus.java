package com.hp.nis.nmtftp;

/** Where a transfer stands: IN_PROGRESS, COMPLETE or FAILED, with a text that says why.
 */
public class NmTftpStatus {

    public static final int IN_PROGRESS = 1;
    public static final int COMPLETE = 4;
    public static final int FAILED = 5;

    private volatile int m_code = IN_PROGRESS;
    private volatile String m_longText = "transfer in progress";

    public int getCode() {
        return m_code;
    }

    public String getLongText() {
        return m_longText;
    }

    void set(int code, String longText) {
        m_longText = longText;
        m_code = code;
    }
}
