package com.hp.nis.doloader;

/** The trace sink the configuration manager hands to its drivers.
 */
public interface TracerIF {

    void trace(int level, String message);

    void stackTrace(int level, String message, Throwable t);
}
