package com.hp.nis.cli;

import java.util.regex.Pattern;

/** Removes VT100 escape sequences (cursor moves, erases, attributes, character sets) from device output.
 */
public class Vt100Filter {

    private static final Pattern ESCAPES = Pattern.compile("\u001B(\\[[0-9;?]*[A-Za-z]|[()][A-Za-z0-9]|[=>78DEHMc])");

    public String filter(String text) {
        return ESCAPES.matcher(text).replaceAll("");
    }
}
