/*
 * Stand-in for the settings store of the outside jcore library (outside code that can't be had):
 * a java.util.Properties file, where a key of a section is written "section.key".
 */
package com.hp.jcore.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyDB {

    private final Properties m_props = new Properties();

    public PropertyDB(InputStream in) throws IOException {
        m_props.load(in);
    }

    /** The value of key in section, or at the top level when section is null; null when unset. */
    public String getString(String section, String key) {
        return m_props.getProperty(section == null ? key : section + "." + key);
    }
}
